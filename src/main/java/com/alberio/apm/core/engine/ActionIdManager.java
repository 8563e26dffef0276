package com.alberio.apm.core.engine;

import android.content.Context;

import com.alberio.apm.core.ActionData;
import com.alberio.apm.core.ApmLog;
import com.alberio.apm.core.Cubable;
import com.alberio.apm.core.PageData;
import com.alberio.apm.core.StartupData;
import com.alberio.apm.core.WsCub;
import com.alberio.apm.core.async.ScheduledRunner;
import com.alberio.apm.core.network.ConnectionMonitor;
import com.alberio.apm.core.network.ConnectionType;
import com.alberio.apm.core.report.ReportData;
import com.alberio.apm.core.report.data.CubReportData;
import com.alberio.apm.core.report.data.StartupReportData;
import com.alberio.apm.core.trace.Collector;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Buffers action and page events and reports them together every intervalSeconds. Startup data is
 * handed to the reporter at once.
 */
public final class ActionIdManager
        implements Cubable, ConnectionMonitor.ConnectionListener {
    public static final String TAG = "[WSAPM]-CubEngine";
    private static final ActionIdManager INSTANCE =
            new ActionIdManager();

    private long intervalSeconds = 60;

    private boolean started;

    private Context context;
    private Future scheduledTask;

    private final Object lock = new Object();

    private CubReportData pendingData;

    public static ActionIdManager getInstance() {
        return INSTANCE;
    }

    /**
     * start cub engine to collect data.
     * 1.start to collect cub data
     * 2.schedule a periodic task to report the collected data
     */
    public final synchronized void start(Context context, boolean cubClosed) {
        // A second start is ignored, even with a different cubClosed. A null context leaves
        // the engine unstarted, so a later call can still start it.
        if (started) {
            return;
        }

        if (context == null) {
            return;
        }

        started = true;
        // Only the application context is kept, so this singleton does not hold an activity.
        this.context = context.getApplicationContext();

        WsCub.getInstance().start(context, this);

        Collector.setSwitch(context, cubClosed);

        // With an initial delay of 0, the first flush runs immediately, then every 60 seconds by
        // default.
        scheduledTask = ScheduledRunner.scheduleAtFixedRate(
                reportTask, 0, intervalSeconds, TimeUnit.SECONDS);
        ConnectionMonitor.getInstance(this.context).addListener(this);
    }

    /**
     * report the pending action and page data now
     */
    public final void runReport() {
        // Runs on the caller's thread, not on the scheduler.
        reportTask.run();
    }

    private final Runnable reportTask = new Runnable() {
        @Override
        public final void run() {
            flushPending();
        }
    };

    public final synchronized void stop() {
        if (!started) {
            return;
        }

        started = false;

        WsCub.getInstance().stop(this);
        if (scheduledTask != null) {
            // cancel(false) lets a flush already running finish. The runReport below sends
            // whatever is left.
            scheduledTask.cancel(false);
            scheduledTask = null;
        }

        // flush the pending data to server
        runReport();
    }

    public static String getLastActionId() {
        return WsCub.getInstance().getLastActionId();
    }

    /**
     * Sequence of the requests seen in this process; init creates it on first use.
     */
    private static AtomicInteger requestSequence;

    public static synchronized void init() {
        if (requestSequence == null) {
            requestSequence = new AtomicInteger(0);
        }
    }

    /**
     * The next request number: 1, 2, 3, ... Call init first.
     */
    public static int nextId() {
        return requestSequence.incrementAndGet();
    }

    /**
     * The app is crashing: the pending action and page data is reported now, on this thread,
     * before the process ends.
     */
    public final void onCrash() {
        if (!started) {
            return;
        }
        runReport();
    }

    //----------------------------------- call back-----------------------------------

    /**
     * will call this method if user click or touch
     *
     * @param data action data
     */
    @Override
    public final void onAction(ActionData data) {
        if (data == null) {
            return;
        }

        synchronized (lock) {
            // The buffer is created lazily and dropped after each flush.
            if (pendingData == null) {
                pendingData = new CubReportData();
            }

            pendingData.actions.add(data.toString());
        }

        ApmLog.v(TAG, "onAction: " + data);
    }

    @Override
    public final void onPageChange(PageData data) {
        if (data == null) {
            return;
        }

        synchronized (lock) {
            if (pendingData == null) {
                pendingData = new CubReportData();
            }

            pendingData.pages.add(data.toString());
        }

        ApmLog.v(TAG, "onPageChange: " + data);
    }

    @Override
    public final void onStartup(StartupData data) {
        if (data == null) {
            return;
        }

        ApmDataReporter.getInstance().reportBatchAsync(
                new StartupReportData(data, context));

        ApmLog.v(TAG, "onStartup: " + data);
    }

    public static int getStartupState() {
        return WsCub.STARTUP_STATE.get();
    }

    /**
     * flush action data or page data to server
     */
    private void flushPending() {
        synchronized (lock) {
            if (pendingData == null) {
                return;
            }

            // A buffer with no actions and no pages is kept rather than reported.
            if (pendingData.actions.isEmpty() && pendingData.pages.isEmpty()) {
                return;
            }

            ApmDataReporter.getInstance().reportWithSession(
                    null, new ReportData[]{pendingData});

            // The buffer is cleared under the lock after it is handed over, so events arriving
            // meanwhile go into a new buffer.
            pendingData = null;
        }
    }

    /**
     * will call this method if network change
     *
     * @param type new connection type
     * @param time time of the change
     */
    @Override
    public final void onConnectionTypeChanged(ConnectionType type, long time) {
        // This only makes sure a buffer exists; it adds no data to it.
        synchronized (lock) {
            if (pendingData == null) {
                pendingData = new CubReportData();
            }
        }

        ApmLog.e(TAG, "onNetChange: " + type);
    }

}
