package com.alberio.apm.cub;

import android.app.Application;
import android.content.Context;

import com.alberio.apm.agent.impl.instrumentation.cub.WsAppMonitor;

/**
 * The test host's Application as the build plugin rewrites it: the WsAppMonitor Begin/End hooks
 * around attachBaseContext and onCreate.
 */
public class CubApp extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        WsAppMonitor.applicationAttachBaseContextBegin(this, getClass().getName(), base);
        super.attachBaseContext(base);
        WsAppMonitor.applicationAttachBaseContextEnd(this);
    }

    @Override
    public void onCreate() {
        WsAppMonitor.applicationOnCreateBegin(this, getClass().getName());
        super.onCreate();
        WsAppMonitor.applicationOnCreateEnd(this);
    }
}
