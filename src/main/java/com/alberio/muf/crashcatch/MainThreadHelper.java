/*
 * Posts work to the main thread's Looper and tells whether the caller is already on that thread.
 */
package com.alberio.muf.crashcatch;

import android.os.Handler;
import android.os.Looper;

class MainThreadHelper {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    static boolean postToMainThread(final Runnable r) {
        // Returns false if the Runnable could not be queued.
        return mainHandler.postDelayed(r, 10);
    }

    static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }
}
