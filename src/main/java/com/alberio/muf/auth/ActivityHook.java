/*
 * Hooks the window of each created activity so that a long touch triggers a log report.
 * onActivityCreated wraps the window callback in WindowCallbackWrapper, and the wrapper signals
 * LongPressHandler, which asks MufEngine for its user data to report logs and then prints the
 * uuid. Other lifecycle events only log or do nothing.
 */
package com.alberio.muf.auth;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import com.alberio.muf.logging.MUFLog2;

public class ActivityHook implements Application.ActivityLifecycleCallbacks{
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        MUFLog2.logDebug("onActivityCreated");

            if (activity == null) {
                return;
            }
            wrapWindow(activity);

    }

    public void wrapWindow(Activity activity) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        if (window == null) {
            return;
        }

        Window.Callback currentCallback = window.getCallback();
        // A null callback leaves nothing to delegate to, and an existing wrapper means the window
        // is already hooked, so wrapping twice is avoided.
        if (currentCallback == null || currentCallback instanceof WindowCallbackWrapper) {
            return;
        }

        try {
            // The handler is built on the calling thread's looper, so its messages run on that
            // thread; any throwable here is printed and the original callback stays in place.
            window.setCallback(new WindowCallbackWrapper(new LongPressHandler(activity.getApplicationContext()), currentCallback));
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

    }
    /**
     * used to handle long press action in App.
     */
    static class LongPressHandler extends Handler {
        Context appContext;
        LongPressHandler(Context context) {
            super(Looper.myLooper());
            appContext = context;
        }

        @Override
        public void handleMessage(Message msg) {
            // 1001 is the message what value that WindowCallbackWrapper sends when a touch is held
            // long enough.
            if (msg.what == 1001) {
                MUFLog2.logDebug("long press");
                UserData report = MufEngine.getUserData();
                // Without user data from MufEngine, nothing is reported.
                if (report != null) {
                    report.reportLogs();
                    MUFLog2.logError("ecode " + MufEngine.getUuid(appContext));
                }
            }
            super.handleMessage(msg);
        }
    }
    public void onActivityStarted(Activity activity) {
    }

    public void onActivityResumed(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {

    }

    public void onActivityStopped(Activity activity) {
        MUFLog2.logDebug("onActivityStopped");
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public void onActivityDestroyed(Activity activity) {
        MUFLog2.logDebug("onActivityDestroyed");
    }

    private AppCompatActivity getCurrentActivity() {
        return null;
    }
}
