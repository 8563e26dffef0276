/*
 * Logging contract for the three implementations; severities are ordered VERBOSE 0 to ERROR 4, so
 * a level threshold is checked with a numeric comparison.
 */
package com.alberio.apm.core.log;

/**
 *
 * Apm日志接口
 *
 */

public interface Logger {

    public static final int VERBOSE = 0;
    public static final int DEBUG = 1;
    public static final int INFO = 2;
    public static final int WARN = 3;
    public static final int ERROR = 4;

    void verbose(String tag, String msg);
    void debug(String tag, String msg);
    void info(String tag, String msg);
    void warn(String tag, String msg);
    void error(String tag, String msg);
    void errorWithException(String tag, String msg, Throwable e);

    int getLevel();
    void setLevel(int level);
}
