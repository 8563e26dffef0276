/*
 * Reproduces an app activity after the build plugin has rewritten it, so every lifecycle step
 * reports to WsAppMonitor. Each override calls the Begin hook with the runtime class name before
 * super and the End hook after it, so the measured span covers the framework's own work. Because
 * getClass() is used, subclasses report under their own names, such as CubActivity$Second.
 */
package com.alberio.apm.cub;

import android.app.Activity;
import android.os.Bundle;

import com.alberio.apm.agent.impl.instrumentation.cub.WsAppMonitor;

/** An app Activity as the build plugin rewrites it: WsAppMonitor Begin/End around each lifecycle method. */
public class CubActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        WsAppMonitor.activityOnCreateBegin(this, getClass().getName(), savedInstanceState);
        super.onCreate(savedInstanceState);
        WsAppMonitor.activityOnCreateEnd(this);
    }

    @Override
    protected void onRestart() {
        WsAppMonitor.activityOnRestartBegin(this, getClass().getName());
        super.onRestart();
        WsAppMonitor.activityOnRestartEnd(this);
    }

    @Override
    protected void onStart() {
        WsAppMonitor.activityOnStartBegin(this, getClass().getName());
        super.onStart();
        WsAppMonitor.activityOnStartEnd(this);
    }

    @Override
    protected void onResume() {
        WsAppMonitor.activityOnResumeBegin(this, getClass().getName());
        super.onResume();
        WsAppMonitor.activityOnResumeEnd(this);
    }

    @Override
    protected void onPause() {
        WsAppMonitor.activityOnPauseBegin(this, getClass().getName());
        super.onPause();
        WsAppMonitor.activityOnPauseEnd(this);
    }

    @Override
    protected void onStop() {
        WsAppMonitor.activityOnStopBegin(this, getClass().getName());
        super.onStop();
        WsAppMonitor.activityOnStopEnd(this);
    }

    @Override
    protected void onDestroy() {
        WsAppMonitor.activityOnDestroyBegin(this, getClass().getName());
        super.onDestroy();
        WsAppMonitor.activityOnDestroyEnd(this);
    }

    /** A second page of the app. */
    public static class Second extends CubActivity {
    }
}
