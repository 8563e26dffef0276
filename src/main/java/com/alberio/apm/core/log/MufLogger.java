/*
 * Routes log calls to a MUFLog created for the WSAPMKit kit and prefixes each message with its tag
 * in brackets. The MUFLog is held in a static field shared by all instances and is created by the
 * first constructor call. Each instance keeps its own level, starting at INFO, and drops calls
 * below it. Messages are passed whole, with no splitting or null checks.
 */
package com.alberio.apm.core.log;

import android.util.Log;

import com.alberio.apm.core.mufkit.WSAPMKit;
import com.alberio.muf.MUFEngine;
import com.alberio.muf.MUFLog;
import com.alberio.muf.exception.KitNotRegisterException;
import com.alberio.muf.exception.RepeatCallException;

public final class MufLogger implements Logger {

    // MUF allows one MUFLog per kit: a MufLogger made after the first (MUF -> ANDROID -> MUF)
    // writes through the same one.
    private static MUFLog logger;
    private int level = Logger.INFO;

    /**
     * A KitNotRegisterException is written to Logcat and rethrown to the caller. A
     * RepeatCallException is only printed, and construction goes on.
     */
    public MufLogger() throws KitNotRegisterException {
        try {
            if (logger == null) {
                logger = new MUFLog(WSAPMKit.class, MUFEngine.getLogLevel());
            }
            // This runs on every construction, whatever the level, so each new instance writes one
            // info entry.
            logger.logInfo("ApmLog initialized...");
        } catch (KitNotRegisterException e) {
            Log.e("ApmLog", "MufLog init failed : " + e.getMessage());
            e.printStackTrace();
            throw e;
        } catch (RepeatCallException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void verbose(String tag, String msg) {
        if (level > Logger.VERBOSE) return;

        logger.logVerbose("[" + tag + "] " + msg);
    }

    @Override
    public final void debug(String tag, String msg) {
        if (level > Logger.DEBUG) return;

        logger.logDebug("[" + tag + "] " + msg);
    }

    @Override
    public final void info(String tag, String msg) {
        if (level > Logger.INFO) return;

        logger.logInfo("[" + tag + "] " + msg);
    }

    @Override
    public final void warn(String tag, String msg) {
        if (level > Logger.WARN) return;

        logger.logWarning("[" + tag + "] " + msg);
    }

    @Override
    public final void error(String tag, String msg) {
        if (level > Logger.ERROR) return;

        logger.logError("[" + tag + "] " + msg);
    }

    @Override
    public final void errorWithException(String tag, String msg, Throwable e) {
        if (level > Logger.ERROR) return;

        if (e != null) {
            // Log.getStackTraceString turns the full stack trace of e into text, so it goes out in
            // this one error entry.
            logger.logError("[" + tag + "] " + msg + ", Exception : " + Log.getStackTraceString(e));
        } else {
            logger.logError("[" + tag + "] " + msg);
        }
    }

    @Override
    public final int getLevel() {
        return level;
    }

    @Override
    public final void setLevel(int level) {
        // The level is per instance, so other instances sharing the same MUFLog keep their own
        // thresholds.
        this.level = level;
    }
}
