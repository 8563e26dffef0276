/*
 * Thin wrappers over android.util.Log that use either the fixed tag "WsCub" or a tag given by the
 * caller. Verbose, debug, info and warn output prints only while WsCub.isDebug is true; the error
 * methods always log.
 */
package com.alberio.apm.core.trace;

import android.util.Log;

import com.alberio.apm.core.WsCub;

public final class Logger {
    public static final String TAG = "WsCub";

    private static void verbose(String msg) {
        if (WsCub.isDebug) {
            Log.v(TAG, msg);
        }
    }

    /**
     * Tagged variants take the caller's tag instead of "WsCub", under the same debug gate.
     */
    public static void verboseTagged(String tag, String msg) {
        if (WsCub.isDebug) {
            Log.v(tag, msg);
        }
    }


    public static void debug(String msg) {
        if (WsCub.isDebug) {
            Log.d(TAG, msg);
        }
    }

    public static void debugTagged(String tag, String msg) {
        if (WsCub.isDebug) {
            Log.d(tag, msg);
        }
    }

    public static void info(String msg) {
        if (WsCub.isDebug) {
            Log.i(TAG, msg);
        }
    }

    public static void infoTagged(String tag, String msg) {
        if (WsCub.isDebug) {
            Log.i(tag, msg);
        }
    }

    private static void warn(String msg) {
        if (WsCub.isDebug) {
            Log.w(TAG, msg);
        }
    }

    private static void warnTagged(String tag, String msg) {
        if (WsCub.isDebug) {
            Log.w(tag, msg);
        }
    }

    /**
     * The throwable is passed to Log.w so that its stack trace prints with the message.
     */
    public static void warnWithThrowable(String msg, Throwable t) {
        if (WsCub.isDebug) {
            Log.w(TAG, msg, t);
        }
    }

    /**
     * Errors skip the WsCub.isDebug check and print whatever its value.
     */
    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void errorTagged(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void errorWithThrowable(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
