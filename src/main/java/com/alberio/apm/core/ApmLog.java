package com.alberio.apm.core;

import android.util.Log;

import com.alberio.apm.core.log.LogcatLogger;
import com.alberio.apm.core.log.Logger;
import com.alberio.apm.core.log.MufLogger;
import com.alberio.apm.core.log.NullLogger;
import com.alberio.muf.exception.KitNotRegisterException;

/**
 * Log manage class.
 */
public final class ApmLog {

    private static Logger logger = new LogcatLogger();
    /**
     * Kept apart from the logger so the level survives a backend swap in initLog.
     */
    private static int level = Log.VERBOSE;

    /**
     * The backend is replaced only when the type changes; the stored level is reapplied either
     * way. ANDROID and any unlisted type use logcat.
     */
    public static void initLog(WsApm.ApmLogType logType) throws KitNotRegisterException {
        switch (logType) {
            case MUF:
                if (!(logger instanceof MufLogger)) {
                    logger = new MufLogger();
                }
                break;
            case NONE:
                if (!(logger instanceof NullLogger)) {
                    logger = new NullLogger();
                }
                break;
            default:
                if (!(logger instanceof LogcatLogger)) {
                    logger = new LogcatLogger();
                }
        }
        logger.setLevel(level - Log.VERBOSE);
    }

    /**
     * Verbose log.
     *
     * @param tag The print tag.
     * @param log The key info.
     */
    public static void v(final String tag, final String log) {
        logger.verbose(tag, log);
    }

    /**
     * Debug log.
     *
     * @param tag The print tag.
     * @param log The key info.
     */
    public static void d(final String tag, final String log) {
        logger.debug(tag, log);
    }

    /**
     * Info log.
     *
     * @param tag The print tag.
     * @param log The key info.
     */
    public static void i(final String tag, final String log) {
        logger.info(tag, log);
    }

    /**
     * Warn log.
     *
     * @param tag The print tag.
     * @param log The key info.
     */
    public static void w(final String tag, final String log) {
        logger.warn(tag, log);
    }

    /**
     * Error log.
     *
     * @param tag The print tag.
     * @param log The key info.
     */
    public static void e(final String tag, final String log) {
        logger.error(tag, log);
    }

    /**
     * Error log.
     *
     * @param tag The print tag.
     * @param log The key info.
     * @param throwable The Throwable instance.
     */
    public static void e(final String tag, final String log, final Throwable throwable) {
        logger.errorWithException(tag, log, throwable);
    }

    /**
     * print goes through the configured logger only at VERBOSE and when logging is not NONE.
     * Otherwise it writes straight to logcat at info, so neither NONE nor a higher level silences
     * it.
     */
    public static void print(final String tag, final String log) {
        if (level <= Log.VERBOSE && !(logger instanceof NullLogger)) {
            logger.info(tag, log);
        } else {
            Log.i(tag, log);
        }
    }

    public static int getLevel() {
        return level;
    }

    /**
     * Set log level manually .
     *
     * @param logLevel {@link android.util.Log Level}: VERBOSE < DEBUG < INFO < WARN < ERROR.
     */
    public static void setLevel(int logLevel) {
        // The level is stored first so that a logger created later by initLog gets the same level.
        level = logLevel;
        // Loggers filter on Logger.VERBOSE..ERROR (0-4), the same order shifted down by 2.
        logger.setLevel(logLevel - Log.VERBOSE);
    }
}
