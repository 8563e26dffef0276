/*
 * Counts started activities to work out whether the app is in the foreground, and publishes the
 * answer in the static appState that PageTracker reads. It also wraps each created activity's
 * window callback so that touches pass through WindowCallbackWrapper. The other callbacks only
 * log. Before any start, appState reads 0, which is STATE_FOREGROUND.
 */
package com.alberio.apm.core.trace;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.Window;

/**
 * 根据 Application.ActivityLifecycleCallbacks 获取 Activity 生命周期消息
 */
public final class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {
    /**
     * 进入前台
     */
    public static final int STATE_FOREGROUND = 0;
    /**
     * 进入后台
     */
    public static final int STATE_BACKGROUND = 1;
    /**
     * 应用是否在前台
     */
    public static int appState;
    /**
     * 记录应用生命周期中输出 Activity 的次数
     */
    private int startedCount = 0;

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Logger.debug("onActivityCreated");
        if (activity == null) {
            return;
        }
        Window win = activity.getWindow();
        Window.Callback callback = win.getCallback();
        // The window's existing callback becomes the delegate, so the activity still receives
        // every event.
        win.setCallback(new WindowCallbackWrapper(callback));
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        Logger.debug("onActivityStarted");
        //当startedCount=0时表示从后台进入了前台
        if (startedCount++ == 0) {
            // Example: with one activity started, starting a second moves the count from 1 to 2
            // and leaves appState alone. Only a start while the count is 0 sets foreground.
            appState = STATE_FOREGROUND;
        }
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        Logger.debug("onActivityResumed");
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        Logger.debug("onActivityPaused");
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        Logger.debug("onActivityStopped");
        // 当startedCount减为0时表示进入了后台
        if (--startedCount == 0) {
            // When the app switches activities, the new one starts before the old one stops, so
            // the count stays above 0 and appState stays foreground.
            appState = STATE_BACKGROUND;
        }
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Logger.debug("onActivitySaveInstanceState");
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        Logger.debug("onActivityDestroyed");
    }
}
