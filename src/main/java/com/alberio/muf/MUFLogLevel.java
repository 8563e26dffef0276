package com.alberio.muf;

/**
 * 日志级别。
 *
 */
public enum MUFLogLevel {
    /**
     * 对应 Log.v, detail level.
     */
    VERBOSE(0),

    /**
     * 对应 Log.d, debug level.
     */
    DEBUG(1),

    /**
     * 对应 Log.i, info level.
     */
    INFO(2),

    /**
     * 对应 Log.w, warning level.
     */
    WARN(3),

    /**
     * 对应 Log.e, error level.
     */
    ERROR(4);

    /**
     * Values run 0 to 4, from most verbose to least verbose.
     */
    private int value = -1;

    private MUFLogLevel(int val) {
        this.value = val;
    }

    public final int value() {
        return this.value;
    }

    /**
     * Inverse of value(). Any number outside 0..4 maps to WARN, so valueOf(7) returns WARN rather
     * than failing. The inherited valueOf(String) is still available.
     */
    public static MUFLogLevel valueOf(int v) {
        switch (v) {
            case 0:
                return MUFLogLevel.VERBOSE;
            case 1:
                return MUFLogLevel.DEBUG;
            case 2:
                return MUFLogLevel.INFO;
            case 3:
                return MUFLogLevel.WARN;
            case 4:
                return MUFLogLevel.ERROR;
            default:
                return MUFLogLevel.WARN;
        }
    }

}
