/*
 * Checks once, when the class loads, whether OkHttp 2 can be used by constructing an OkHttpClient;
 * any Throwable, including a missing class, makes hasOk2 return false.
 */
package com.alberio.apm.agent.impl.instrumentation.okhttp2;

import com.squareup.okhttp.OkHttpClient;

public final class WsOkhttp2Utils {
    private static final boolean OK2_AVAILABLE;

    public static boolean hasOk2() {
        return OK2_AVAILABLE;
    }

    static {
        boolean isAvailable = true;

        try {
            new OkHttpClient();
        } catch (Throwable e) {
            isAvailable = false;
        }

        OK2_AVAILABLE = isAvailable;
    }

}
