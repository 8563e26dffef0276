package com.alberio.muf.crashcatch;

/**
 * Result of CrashHandler's start. WAIT only marks a start still running: fromCode never returns
 * it.
 */
public enum InitStatus {
    WAIT(-1),
    SUCCESS(0),
    SDK_PARA_ERROR(1),
    RUN_IN_MAIN_THREAD_ERROR(2),
    NDK_START_TIMEOUT(3);

    private final int code;

    InitStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Maps a native result to a status; a code that names no status, and -1, give
     * SDK_PARA_ERROR.
     */
    public static InitStatus fromCode(int code) {
        for (InitStatus status : values()) {
            if (status != WAIT && status.code == code) {
                return status;
            }
        }
        return SDK_PARA_ERROR;
    }
}
