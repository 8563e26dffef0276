/*
 * Stand-in for the native library libmuf-crash behind com.alberio.muf.crashcatch.JniUtils: a
 * Robolectric shadow of its native methods (GUIDE.md section 3). It installs no signal handler;
 * testCrash() reports a native crash reason the way the library's handler calls back into Java.
 */
package com.alberio.stubs;

import com.alberio.muf.crashcatch.JniUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JniUtils.class)
public class ShadowJniUtils {

    @Implementation
    protected static int initCrashLib(int sdkVersion, String unwindPath) {
        return 0;
    }

    @Implementation
    protected static void testCrash() {
        JniUtils.reportCrash("signal 11 (SIGSEGV), code 1 (SEGV_MAPERR), fault addr 0x0 in JniUtils.testCrash");
    }

    @Implementation
    protected static String getVersion() {
        return "stand-in";
    }

    @Implementation
    protected static String getABI() {
        return System.getProperty("os.arch").contains("aarch64") ? "arm64-v8a" : "x86_64";
    }

    @Implementation
    protected static void exitCrash() {
    }
}
