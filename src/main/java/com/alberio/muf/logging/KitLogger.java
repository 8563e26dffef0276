/*
 * Per-kit logger that filters messages by level and passes them to BaseLogger.log, using the kit's
 * simple class name as the tag. When the global logEnabled or logControl flag is set, file writing
 * is forced and the global level replaces the logger's own.
 */
package com.alberio.muf.logging;

import android.util.Log;

import com.alberio.muf.MUFKit;
import com.alberio.muf.MUFLogLevel;
import com.alberio.muf.auth.MufConfig;
import com.alberio.muf.auth.PathManager;
import com.alberio.muf.exception.KitNotRegisterException;
import com.alberio.muf.exception.RepeatCallException;

public abstract class KitLogger extends BaseLogger {

    private String tag = "";
    protected MUFLogLevel curLevel;
    Class<? extends MUFKit> kitClazz;

    /**
     * The base constructor validates and registers the kit first; if it throws, no logger exists
     * and these fields are never set.
     */
    public KitLogger(Class<? extends MUFKit> kitClazz, MUFLogLevel level) throws KitNotRegisterException, RepeatCallException {
        super(kitClazz, level);
        this.kitClazz = kitClazz;
        this.tag = kitClazz.getSimpleName();
        this.logRootDirectory = PathManager.getKitDir();
        this.curLevel = level;
    }
    /**
     * 获取当前Logger配置的日志输出级别
     */
    protected MUFLogLevel getLevel() {
        return curLevel;
    }

    /**
     * 修改当前Logger所属Kit的日志输出级别
     */
    public void setLevel(MUFLogLevel logLevel) {
        curLevel = logLevel;
    }

    /**
     * 打印V级别日志
     *
     * @param msg 日志内容
     */
    protected void logVerbose(String msg) {
        logAndWrite(msg, MUFLogLevel.VERBOSE);
    }

    /**
     * 日志info级别
     *
     * @param msg 日志内容
     */
    protected void logInfo(String msg) {
        logAndWrite(msg, MUFLogLevel.INFO);
    }

    /**
     * 打印日志,等级Debug
     *
     * @param string log to be print to console
     */
    protected void logDebug(String string) {
        logAndWrite(string, MUFLogLevel.DEBUG);
    }

    /**
     * 打印警告日志,W等级
     *
     * @param msg 日志内容
     */
    protected void logWarning(String msg) {
        logAndWrite(msg, MUFLogLevel.WARN);
    }

    /**
     * 打印错误日志,E等级
     *
     * @param msg 日志内容
     */
    protected void logError(String msg) {
        logAndWrite(msg, MUFLogLevel.ERROR);
    }

    /**
     * 输出打印日志并且输出入文件
     *
     * @param msg           打印日志信息
     * @param logLevel 日志等级
     */
    private void logAndWrite(String msg, MUFLogLevel logLevel) {
        // A logger whose base setup did not succeed reports under the "MUF" tag and drops the
        // message.
        if (!isInitSuccess()) {
            Log.e("MUF", "this logger init error!!!!");
            return;
        }
        boolean writeToSD = isWriteLog;
        //日志打印级别
        MUFLogLevel targetLevel = curLevel;
        if (MufConfig.logEnabled.get() || MufConfig.logControl.get()) {
            writeToSD = true;
            targetLevel = MufConfig.logLevel.get();
        }
        // A message is dropped when the chosen level's value is higher than the message level's
        // value, so only messages at or above the threshold pass.
        if (targetLevel.value() > logLevel.value()) {
            return;
        }
        log(tag, msg, logLevel, this, isPrintLog, writeToSD);
    }
}
