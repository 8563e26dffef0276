package com.alberio.apm.core.anr;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import com.alberio.apm.core.ApmLog;
import com.alberio.muf.thread.NamedThreadFactory;

import java.io.File;
import java.util.List;

/**
 * Runs the ANR watch: a watchdog thread that checks the main thread answers within
 * ANR_TIMEOUT_MS, and an AnrFileObserver on the system trace directory. A hit is confirmed
 * against the process error state and handed to AnrLogStore, which uploads it as "maa-anr".
 */
public final class AnrStateHolder {
    private static final String TAG = "AnrWatch";
    /**
     * The system's input dispatch timeout: a main thread blocked this long counts as an ANR.
     */
    private static final long ANR_TIMEOUT_MS = 5000L;
    // 等待系统把本进程标为 NOT_RESPONDING, 最多 ERROR_STATE_POLLS * ERROR_STATE_POLL_MS;
    private static final int ERROR_STATE_POLLS = 20;
    private static final long ERROR_STATE_POLL_MS = 500L;

    private static volatile AnrStateHolder instance;

    /**
     * Kept across stop and start. stop and stopWatcher set its flag; the engine clears it after
     * start.
     */
    public final WatchDog watchDog = new WatchDog();

    private Application application;
    private AnrLogStore logStore;
    private AnrFileObserver fileObserver;
    private Thread watchThread;
    private final Object anrLock = new Object();
    private String lastErrorState = "";

    public static AnrStateHolder getInstance() {
        if (instance == null) {
            synchronized (AnrStateHolder.class) {
                if (instance == null) {
                    instance = new AnrStateHolder();
                }
            }
        }
        return instance;
    }

    /**
     * Sends what an earlier process left unsent, then starts the file observer and the watchdog.
     * A second start without stop is ignored.
     */
    public synchronized void start(Application application) {
        if (application == null || watchThread != null) {
            return;
        }
        this.application = application;
        AnrLogStore store = new AnrLogStore(application);
        store.logFilePath = new File(store.storageDir, "anr/list/" + store.processName + "/list_anr.log").getPath();
        store.restoreFromBak();
        store.trimAndUpload();
        logStore = store;

        fileObserver = new AnrFileObserver();
        fileObserver.startWatching();

        watchThread = new NamedThreadFactory("AnrWatchDog").newThread(watchDog);
        watchThread.setDaemon(true);
        watchThread.start();
        ApmLog.i(TAG, "anr watch started.");
    }

    public synchronized void stop() {
        watchDog.stopped = true;
        if (watchThread != null) {
            watchThread.interrupt();
            watchThread = null;
        }
        if (fileObserver != null) {
            fileObserver.stopWatching();
            fileObserver = null;
        }
        ApmLog.i(TAG, "anr watch stopped.");
    }

    /**
     * On a crash the dying main thread must not be taken for an ANR: the watchdog keeps running
     * but reports nothing.
     */
    public void stopWatcher() {
        watchDog.stopped = true;
    }

    /**
     * e comes from the watchdog, null from the file observer. A watchdog hit is first kept as the
     * backup record, so it is sent at the next start if the ANR ends the process. Then the
     * system's error state for this process is awaited: found and not yet sent, it is recorded and
     * uploaded; otherwise a watchdog hit is recorded on its own data, and a file event is dropped
     * (the trace belonged to another process, or its ANR was already sent).
     */
    public void onAnr(AnrException e) {
        AnrLogStore store = logStore;
        Application app = application;
        if (store == null || app == null) {
            return;
        }
        synchronized (anrLock) {
            String timestamp = String.valueOf(System.currentTimeMillis());
            AnrException error = e != null ? e
                    : new AnrException("ANR trace written", Looper.getMainLooper().getThread());
            String stack = Log.getStackTraceString(error);
            if (e != null) {
                store.addRecordFromException(app, e.getMessage(), timestamp, stack, e.getMessage());
            }

            ActivityManager.ProcessErrorStateInfo info = waitForErrorState(app);
            if (info != null && !(info.shortMsg + info.longMsg).equals(lastErrorState)) {
                lastErrorState = info.shortMsg + info.longMsg;
                String state = "ANR in " + info.processName + " (pid " + info.pid + ", tag " + info.tag + ")";
                store.addRecord(app, state, timestamp, info.longMsg, stack, info.shortMsg);
            } else if (e != null) {
                store.addRecord(app, e.getMessage(), timestamp, null, stack, e.getMessage());
            }
        }
    }

    private static ActivityManager.ProcessErrorStateInfo waitForErrorState(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return null;
        }
        int pid = Process.myPid();
        for (int i = 0; i < ERROR_STATE_POLLS; i++) {
            List<ActivityManager.ProcessErrorStateInfo> states = am.getProcessesInErrorState();
            if (states != null) {
                for (ActivityManager.ProcessErrorStateInfo info : states) {
                    if (info.pid == pid && info.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING) {
                        return info;
                    }
                }
            }
            try {
                Thread.sleep(ERROR_STATE_POLL_MS);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return null;
    }

    /**
     * Posts a tick to the main thread and checks after ANR_TIMEOUT_MS that it ran. A block is
     * reported once; the next report needs the main thread to have answered in between.
     */
    public static final class WatchDog implements Runnable {
        public volatile boolean stopped = false;
        private volatile boolean ticked;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final Runnable ticker = new Runnable() {
            @Override
            public void run() {
                ticked = true;
            }
        };

        @Override
        public void run() {
            boolean reported = false;
            while (!Thread.currentThread().isInterrupted()) {
                ticked = false;
                mainHandler.post(ticker);
                try {
                    Thread.sleep(ANR_TIMEOUT_MS);
                } catch (InterruptedException e) {
                    return;
                }
                if (ticked) {
                    reported = false;
                    continue;
                }
                if (stopped || reported) {
                    continue;
                }
                reported = true;
                ApmLog.e(TAG, "main thread blocked for " + ANR_TIMEOUT_MS + " ms");
                getInstance().onAnr(new AnrException("main thread blocked for " + ANR_TIMEOUT_MS + " ms",
                        Looper.getMainLooper().getThread()));
            }
        }
    }
}
