/*
 * Bridges to the native muf-crash library, loaded on first use of the class. Native methods start,
 * test and end crash capture; the static Java methods pass native log lines and crash reports to
 * the CrashHandler singleton.
 */
package com.alberio.muf.crashcatch;

public class JniUtils {

    static {
        System.loadLibrary("muf-crash");
    }

    public static void reportCrash(String reason) {
        CrashHandler.getInstance().dispatchCrashReason(reason);
    }

    public static void print(String msg) {
        CrashHandler.getInstance().log(msg);
    }

    public static void prints(String[] msgs) {
        if (msgs == null) return;
        for (String msg : msgs) {
            CrashHandler.getInstance().log(msg);
        }
    }

    public static native int initCrashLib(int sdkVersion, String unwindPath);

    public static native void testCrash();

    public static native String getVersion();

    public static native String getABI();

    public static native void exitCrash();
}
