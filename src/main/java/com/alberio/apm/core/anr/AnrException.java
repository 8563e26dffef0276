package com.alberio.apm.core.anr;

/**
 * Carries the main thread's stack at the moment an ANR was seen, so the record shows where the
 * main thread was stuck.
 */
public final class AnrException extends Exception {

    AnrException(String message, Thread mainThread) {
        super(message);
        setStackTrace(mainThread.getStackTrace());
    }
}
