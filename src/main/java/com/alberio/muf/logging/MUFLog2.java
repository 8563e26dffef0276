/*
 * Static logging entry points for framework messages, by default under the "MUF" tag. The logging
 * methods funnel into logWithLevel, which filters by the global MufConfig.logLevel. It either
 * prints to the console only or, when logEnabled or logControl is set and the engine is enabled,
 * also queues the line for a file in the log directory. The list helpers build one combined
 * message, and the Forever methods print an INFO line even when the global level would hide it;
 * logInDebug produces no output. The constructor always throws after the base constructor runs, so
 * no instance is ever returned.
 */
package com.alberio.muf.logging;

import android.text.TextUtils;
import android.util.Log;

import com.alberio.muf.MUFKit;
import com.alberio.muf.MUFLogLevel;
import com.alberio.muf.auth.MufConfig;
import com.alberio.muf.auth.MufEngine;

import java.util.List;

/**
 * MUF内部使用的日志模块
 */
public class MUFLog2 extends BaseLogger {
    /**
     * The base constructor's checks and registration run before the throw, so a kit class passed
     * here that passes those checks is recorded in the file map.
     */
    public MUFLog2(Class<? extends MUFKit> kitTag, MUFLogLevel curLevel) throws Exception {
        super(kitTag, curLevel);
        throw new Exception("cannot be instantiated");
    }


    public static void logVerbose(String msg) {
        logAndWrite(msg, MUFLogLevel.VERBOSE);
    }

    public static void logInfo(String info) {
        logAndWrite(info, MUFLogLevel.INFO);
    }

    /**
     * Uses the given tag instead of "MUF"; filtering and routing are the same.
     */
    public static void logInfoWithTag(String TAG,String info) {
        logWithLevel(TAG,info, MUFLogLevel.INFO);
    }

    /**
     * @param text 需要打印的内容
     * @param list 附加的列表
     */
    public static void logInfoList(String text, List<?> list) {
        // Logs nothing when the text is empty or the list is null or empty. Example: text "files"
        // with [a, b] becomes "files :\n|___a\n|___b".
        if (!TextUtils.isEmpty(text) && list != null && list.size() > 0) {
            StringBuilder builder = new StringBuilder(text + " :");
            for (Object object : list) {
                builder.append("\n|___").append(object);
            }
            logAndWrite(builder.toString(), MUFLogLevel.INFO);
        }
    }

    /*******************************************************************************************************
     ************************************************* DEBUG B *********************************************/
    public static void logDebug(String debug) {
        logAndWrite(debug, MUFLogLevel.DEBUG);
    }

    public static void logDebug(String TAG,String debug) {
        logWithLevel(TAG,debug, MUFLogLevel.DEBUG);
    }

    /**
     * @param text 需要打印的内容
     * @param list 附加的列表
     */
    public static void logDebug(String TAG,String text, List<?> list) {
        if (!TextUtils.isEmpty(text) && list != null && list.size() > 0) {
            StringBuilder builder = new StringBuilder(text + " :");
            for (Object object : list) {
                builder.append("\n|___").append(object);
            }
            logWithLevel(TAG,builder.toString(), MUFLogLevel.DEBUG);
        }
    }
    /**
     * Delegates with the "MUF" tag, so it behaves like the tagged list overload.
     */
    public static void logDebug(String text, List<?> list) {
        logDebug("MUF",text,list);
    }
    /**
     * Logs the throwable's full stack trace text at DEBUG under "MUF".
     */
    public static void logDebug(Throwable throwable) {
        logAndWrite(Log.getStackTraceString(throwable), MUFLogLevel.DEBUG);
    }
    /*******************************************************************************************************
     ************************************************* DEBUG E *********************************************/
    /*******************************************************************************************************
     ************************************************* WARNING B *******************************************/
    public static void logWarning(String warning) {
        logAndWrite(warning, MUFLogLevel.WARN);
    }
    public static void logWarningWithTag(String TAG,String info) {
        logWithLevel(TAG,info, MUFLogLevel.WARN);
    }
    public static void logWarningStackTrace(Throwable throwable) {
        logAndWrite(Log.getStackTraceString(throwable), MUFLogLevel.WARN);
    }

    /**
     * @param text 需要打印的内容
     * @param list 附加的列表
     */
    public static void logWarningList(String text, List<?> list) {
        if (!TextUtils.isEmpty(text) && list != null && list.size() > 0) {
            StringBuilder builder = new StringBuilder(text + " :");
            for (Object object : list) {
                builder.append("\n|___").append(object);
            }
            logAndWrite(builder.toString(), MUFLogLevel.WARN);
        }
    }
    /*******************************************************************************************************
     ************************************************* WARNING E *******************************************/
    /*******************************************************************************************************
     ************************************************* ERROR B *********************************************/
    public static void logError(String error) {
        logAndWrite(error, MUFLogLevel.ERROR);
    }
    public static void logErrorWithTag(String TAG,String error) {
        logWithLevel(TAG,error, MUFLogLevel.ERROR);
    }


    public static void logErrorStackTrace(Throwable throwable) {
        logAndWrite(Log.getStackTraceString(throwable), MUFLogLevel.ERROR);
    }

    /**
     * @param text 需要打印的内容
     * @param list 附加的列表
     */
    public static void logErrorListWithTag(String TAG,String text, List<?> list) {
        if (!TextUtils.isEmpty(text) && list != null && list.size() > 0) {
            StringBuilder builder = new StringBuilder(text + " :");
            for (Object object : list) {
                builder.append("\n|___").append(object);
            }
            logWithLevel(TAG,builder.toString(), MUFLogLevel.ERROR);
        }
    }
    /**
     * @param text 需要打印的内容
     * @param list 附加的列表
     */
    public static void logErrorList(String text, List<?> list) {
        logErrorListWithTag("MUF",text,list);
    }
    /*******************************************************************************************************
     ************************************************* ERROR E *********************************************/
    /*******************************************************************************************************
     ************************************************* FOREVER B *******************************************/
    public static void logInfoForever(String text) {
        logInfoForeverWithTag("MUF",text);
    }

    public static void logInfoForeverWithTag(String TAG,String text){
        // The tag gets a ".Forever" suffix, so "MUF" becomes "MUF.Forever".
        String foreverTag =TAG +  ".Forever";
        // When the global level is above INFO, the normal path would drop the message, so it goes
        // straight to the console and is never written to a file. Otherwise it takes the usual
        // INFO path, which may also write it.
        if(MufConfig.logLevel.get().value() > MUFLogLevel.INFO.value()){
            realLog(foreverTag,text,MUFLogLevel.INFO);
        }else{
            logInfoWithTag(foreverTag,text);
        }
    }
    /*******************************************************************************************************
     ************************************************* FOREVER E *******************************************/
    /*******************************************************************************************************
     ************************************************* IN SDK B ********************************************/
    public static void logInDebug(String TAG,String text) {
        // 不做任何输出
    }

    /**
     * @param text 需要打印的内容
     * @param list 附加的列表
     */
    public static void logInDebug(String TAG,String text, List<?> list) {
        // 不做任何输出
    }
    /**
     * Both untagged overloads lead to the tagged ones, which produce no output.
     */
    public static void logInDebug(String text){
        logInDebug("MUF",text);
    }
    public static void logInDebug(String text, List<?> list){
        logInDebug("MUF",text,list);
    }

    /*******************************************************************************************************
     ************************************************* IN SDK E ********************************************/

    private static void logWithLevel(String TAG,String msg, MUFLogLevel logLevel) {
        // File writing depends only on the global flags, not on any logger instance.
        boolean writeToSD = false;
        if (MufConfig.logEnabled.get() || MufConfig.logControl.get()) {
            writeToSD = true;
        }
        // A message below the global threshold is dropped; there is no per-tag level here.
        MUFLogLevel targetLevel = MufConfig.logLevel.get();
        if (targetLevel.value() > logLevel.value()) {
            return;
        }
        // When the engine is not enabled, the message is still printed to the console but not
        // written to a file.
        if (writeToSD && MufEngine.isEnable()) {
            log(TAG,msg, logLevel, null, true, true);
        } else {
            realLog(TAG,msg, logLevel);
        }
    }
    /**
     * Untagged single-message and list helpers use this to log under "MUF".
     */
    private static void logAndWrite(String msg, MUFLogLevel logLevel) {
        logWithLevel("MUF",msg,logLevel);
    }

}
