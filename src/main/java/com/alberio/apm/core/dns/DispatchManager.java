/*
 * Keeps the native layer's dispatch configuration in step with the network. start creates an
 * IpDispatchRefresher, wires refreshCallback into it and registers the singleton as a connection
 * listener. Each connection change stops the refresher and clears the native config with an empty
 * list, then reschedules the refresher's task unless there is no connection. Every config list the
 * refresher reports goes through applyDispatchConfig, which flattens it with buildAccString and
 * passes the string to AccNativeApi.updateDispatchInfo. A non-null refresher serves as the started
 * state, and start, stop and the connection callback all hold the instance lock.
 */
package com.alberio.apm.core.dns;

import android.content.Context;

import com.alberio.apm.core.ApmLog;
import com.alberio.apm.core.config2.IpDispatchRefresher;
import com.alberio.apm.core.config2.AppConfig.BypassConfig;
import com.alberio.apm.core.network.ConnectionMonitor;
import com.alberio.apm.core.network.ConnectionType;
import com.alberio.apm.core.async.ScheduledRunner;
import com.alberio.apm.core.jni.AccNativeApi;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 调度配置管理器，随网络变化刷新调度配置并同步到 native 层
 */
public final class DispatchManager implements ConnectionMonitor.ConnectionListener {

    private static final String TAG = "[WSAPM]-DispatchManager";
    /**
     * Single shared instance; the private constructor leaves getInstance as the only way to reach
     * it.
     */
    private static final DispatchManager INSTANCE = new DispatchManager();
    private boolean started;
    private int periodMinutes;
    private IpDispatchRefresher refresher;
    private Context context;

    private DispatchManager() { }

    public static DispatchManager getInstance() {
        return INSTANCE;
    }

    /**
     * start the manager, ignored if already started.
     */
    public synchronized void start(Context context, int periodMinutes) {
        if (isStarted()) {
            return;
        }
        // Only the period and context are stored here; scheduling happens in
        // onConnectionTypeChanged, not in start.
        this.periodMinutes = periodMinutes;
        this.context = context;
        refresher = new IpDispatchRefresher(context);
        // Refresh results reach applyDispatchConfig through this callback.
        refresher.listener = refreshCallback;
        // register connection listener
        ConnectionMonitor.getInstance(context).addListener(this);
    }

    /**
     * stop the manager, ignored if not started.
     */
    public synchronized void stop() {
        if (!isStarted()) {
            return;
        }
        // Unregistering first stops connection callbacks from rescheduling the refresher, and
        // clearing refresher afterwards makes isStarted false so start can run again.
        ConnectionMonitor.getInstance(context).removeListener(this);
        refresher.stop();
        refresher = null;
    }

    @Override
    public synchronized void onConnectionTypeChanged(ConnectionType connectionType, long l) {
        // restart the refresher according to network change.
        if (refresher == null) {
            return;
        }
        ApmLog.i(TAG, "onConnectionTypeChanged： " + connectionType);
        // Any running schedule is stopped and the native config is cleared before a new schedule
        // is considered; buildAccString turns the empty list into an empty string, which is still
        // sent.
        refresher.stop();
        applyDispatchConfig(Collections.<BypassConfig>emptyList());
        // NOTE: without network the refresher stays stopped.
        if (connectionType != ConnectionType.CONNECTION_NONE) {
            int period = periodMinutes;
            // A non-positive period is rejected here, when rescheduling, rather than in start.
            if (period <= 0) {
                throw new IllegalArgumentException("period must greater than period.");
            }
            // running, firstLoad and the future are set on the refresher directly, the future
            // under its lock; with periodMinutes 10 the task first runs after 5 seconds and then
            // every 600 seconds.
            if (!refresher.running) {
                refresher.running = true;
                refresher.firstLoad = true;
                refresher.lock.lock();
                try {
                    refresher.refreshFuture = ScheduledRunner.scheduleAtFixedRate(refresher.refreshTask, 5L, period * 60, TimeUnit.SECONDS);
                    ApmLog.i("[WSAPM]-IpDispatchRefresher", "scheduled task start success, interval: " + period);
                } finally {
                    refresher.lock.unlock();
                }
            }
        }
    }

    private static void applyDispatchConfig(List<BypassConfig> bypassConfigs) {
        final String accStr = buildAccString(bypassConfigs);
        // A null list gives a null string and nothing reaches native; an empty list gives an empty
        // string, which does.
        if (accStr == null) {
            return;
        }
        ApmLog.i(TAG, "apply dispatch config to native acc string: " + accStr);
        // update to native
        final int code = AccNativeApi.updateDispatchInfo(accStr);
        // A negative code from native is only logged; nothing is retried.
        if (code < 0) {
            ApmLog.e(TAG, "apply dispatch config to native acc error: " + accStr);
        }
    }

    // refresh callback for IpDispatchRefresher
    private IpDispatchRefresher.Listener refreshCallback = new IpDispatchRefresher.Listener() {
        @Override
        public final void onDispatchConfigs(List<BypassConfig> bypassConfigs) {
            ApmLog.i(TAG, "onRefreshSuccess, "+ (bypassConfigs == null ? "null" : ("config size: " + bypassConfigs.size())));
            applyDispatchConfig(bypassConfigs);
        }

        @Override
        public final void onError(String msg) {
            ApmLog.e(TAG, "refresh DispatchCfg error: " + msg);
        }
    };

    private boolean isStarted() {
        return refresher != null;
    }

    private static String buildAccString(List<BypassConfig> configs) {
        if (configs == null) {
            return null;
        }
        if (configs.isEmpty()) {
            return "";
        }
        final StringBuilder buf = new StringBuilder();
        // first is false only until the first config is written, so '|' goes between configs and
        // never before the first.
        boolean first = false;
        for (BypassConfig config : configs) {
            if (first) {
                buf.append("|");
            } else {
                first = true;
            }
            buf.append(config.domain).append(";");
            // A null or empty IP array leaves just the domain and ';' for that config.
            if (config.bypassIps == null || config.bypassIps.length <= 0) {
                continue;
            }
            boolean first2 = false;
            for (String ip : config.bypassIps) {
                if (first2) {
                    buf.append(",");
                } else {
                    first2 = true;
                }
                buf.append(ip);
            }
        }
        return buf.toString();
    }
}
