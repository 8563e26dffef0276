/*
 * Installs a process-wide crash handler. init registers a listener, replaces the default
 * uncaught-exception handler once, and can also start a native crash library; Java exceptions,
 * native crash messages and log lines are then handed to every registered listener as tasks on a
 * thread pool. The singleton keeps initFlags, so a repeated init mostly just adds listeners.
 * Native setup blocks the caller while it polls initStatus. A Java crash ends by passing control
 * to the previous default handler or by killing the process. Native reports arrive through
 * JniUtils and end in a delayed native exit.
 */
package com.alberio.muf.crashcatch;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("unused")
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";

    private final static int FLAG_JAVA_INIT = 0x01;
    private final static int FLAG_NDK_INIT = 0x02;

    private static final int INIT_TIMEOUT_MS = 4000;
    private static final int SLEEP_STEP_MS = 10;

    private static int signalCode = -1;

    private static final CrashHandler instance = new CrashHandler();

    private final List<CrashListener> listeners = Collections.synchronizedList(new ArrayList<CrashListener>());

    /**
     * Volatile because on API 21/22 a Runnable on the main thread writes this field while the init
     * thread polls it in the wait loop.
     */
    private volatile InitStatus initStatus = InitStatus.WAIT;

    /**
     * Bitmask of FLAG_JAVA_INIT and FLAG_NDK_INIT. A bit is set before its setup runs, so a failed
     * native start is not retried by later calls.
     */
    private int initFlags = 0;
    private Thread.UncaughtExceptionHandler defaultHandler;
    private ThreadPoolExecutor executor;

    private CrashHandler() {
    }

    /**
     * Returns the InitStatus code. A null executor makes initInternal build its own pool.
     */
    public static int init(final Context context, final CrashListener listener, boolean enableNative, ThreadPoolExecutor executor) {
        return getInstance().initInternal(context, listener, enableNative, executor).getCode();
    }

    public static int init(final Context context, final CrashListener listener, boolean enableNative) {
        return getInstance().initInternal(context, listener, enableNative, null).getCode();
    }

    /**
     * The short form always enables native capture.
     */
    public static int init(Context context, final CrashListener listener) {
        return init(context, listener, true);
    }

    /**
     * Returns true only when the listener was registered and has been removed; a null listener
     * gives false.
     */
    public static boolean removeListener(CrashListener listener) {
        boolean removed = false;
        if (instance == null || listener == null) return false;

        if (instance.listeners.contains(listener)) {
            synchronized (instance.listeners) {
                removed = instance.listeners.remove(listener);
            }
        }
        return removed;
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    public static int getSignalCode() {
        return signalCode;
    }

    private boolean isHandled(Throwable ex) {
        if (ex == null) return false;
        return false;
    }

    /**
     * The listener is added before the already-initialised check, so repeat calls still register
     * new listeners. A null context returns SDK_PARA_ERROR before anything else changes.
     */
    InitStatus initInternal(Context context, CrashListener listener, Boolean enableNative, ThreadPoolExecutor executor) {
        log("CrashHandler::init in " + Thread.currentThread().getName());
        if (context == null) return InitStatus.SDK_PARA_ERROR;
        // The executor is replaced on every call, including repeat calls.
        if (executor == null) {
            // With an unbounded queue, extra threads are only created when the queue is full, so
            // tasks on this pool run one at a time in the order they were submitted.
            this.executor = new ThreadPoolExecutor(1, 4, 60, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    new NamedThreadFactory("CrashHandlerFix"));
        } else {
            this.executor = executor;
        }
        if (listener != null) {
            Log.d(TAG, listener.getClass().getName());
        }
        if (listener != null && !listeners.contains(listener)) {
            log("add crash callback");
            synchronized (listeners) {
                listeners.add(listener);
            }
        }

        // Java listener

        if ((initFlags & FLAG_JAVA_INIT) > 0 && (initFlags & FLAG_NDK_INIT) > 0) {
            log("CrashHandler::init success , not first.");
            return InitStatus.SUCCESS;
        }

        // The current default handler is saved so uncaughtException can pass crashes on to it.
        if ((initFlags & FLAG_JAVA_INIT) == 0) {
            initFlags |= FLAG_JAVA_INIT;
            log("CrashHandler::init 1 / 3 -> start JavaListener");
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }

        // A call with enableNative false can return SUCCESS at the end. A later call with true
        // still performs the native setup, because FLAG_NDK_INIT is still clear.
        if (enableNative) {
            if ((initFlags & FLAG_NDK_INIT) == 0) {
                initFlags |= FLAG_NDK_INIT;
                logNativeInfo();

                int sdk = Build.VERSION.SDK_INT;
                // Reset before each native start so the polling loop below has a known starting
                // state.
                initStatus = InitStatus.WAIT;

                final String libPath = context
                        .getApplicationContext()
                        .getApplicationInfo()
                        .nativeLibraryDir + "/libmuf-unwind.so";

                // On API 21/22 the native library must be initialised on the main thread
                if (sdk == 22 || sdk == 21) {
                    if (!MainThreadHelper.isMainThread()) {
                        // If the post fails, the status becomes RUN_IN_MAIN_THREAD_ERROR and the
                        // wait loop is skipped.
                        boolean success = MainThreadHelper.postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                initStatus = InitStatus.fromCode(JniUtils.initCrashLib(Build.VERSION.SDK_INT, libPath));
                                Log.d(TAG, "CrashHandler::init result " + initStatus.getCode());
                            }
                        });
                        if (!success) {
                            Log.e(TAG, "CrashHandler post failed.");
                            initStatus = InitStatus.RUN_IN_MAIN_THREAD_ERROR;
                        }
                    } else {
                        // Already on the main thread, so the native call runs directly and sets
                        // the status synchronously.
                        initStatus = InitStatus.fromCode(JniUtils.initCrashLib(sdk, libPath));
                    }
                } else {
                    initStatus = InitStatus.fromCode(JniUtils.initCrashLib(sdk, libPath));
                }

                // Polls every 10 ms. total passes 4000 at 4010, after 401 completed sleeps, so the
                // caller waits about 4 s at most before NDK_START_TIMEOUT.
                int total = 0;
                while (initStatus == InitStatus.WAIT) {
                    try {
                        Thread.sleep(SLEEP_STEP_MS);
                        total += SLEEP_STEP_MS;
                        if (total > INIT_TIMEOUT_MS) {
                            initStatus = InitStatus.NDK_START_TIMEOUT;
                            log("CrashHandler::start timeout.");
                        }
                    } catch (InterruptedException e) {
                        // An interrupted sleep does not end the wait, and total is not advanced
                        // for that pass.
                        e.printStackTrace();
                    }
                }

                log("CrashHandler::init 3 / 3 -> start end");

                log("CrashHandler::init " + (initStatus == InitStatus.SUCCESS ? "success." : "fail."));
                // Returns the native result, so a failed native start reports failure even though
                // the Java handler is installed.
                return initStatus;
            }
        }

        log("CrashHandler::init success end.");
        return InitStatus.SUCCESS;
    }

    void logNativeInfo() {
        log("CrashHandler::init 2 / 3 -> start NDKListener");
        log("CrashHandler::abi " + JniUtils.getABI());
        log("CrashHandler::version " + JniUtils.getVersion());
    }

    @Override
    public void uncaughtException(final Thread t, final Throwable e) {
        // A null throwable is ignored: no listener and no previous handler is called.
        if (e == null) return;

        Log.d(TAG, "cause " + e.getCause());
        dispatchCrash(t, e);

        // isHandled returns false for every input, so the branch depends only on whether a
        // previous default handler existed.
        if (!isHandled(e) && defaultHandler != null) {
            try {
                // 让监听器有足够的时间将异常数据回调
                Thread.sleep(3000);
                defaultHandler.uncaughtException(t, e);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        } else {
            try {
                // 让监听器有足够的时间将异常数据回调
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
                log("crash error : " + ie);
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }

    /**
     * Relies on init having set executor; this handler is only installed by init, which sets
     * executor first.
     */
    void dispatchCrash(final Thread t, final Throwable e) {
        e.printStackTrace();

        // Each listener gets its own deep copy, so no listener sees changes made by another. If
        // copying fails (deepCopy returns null or throws), the original is passed instead.
        if (listeners.size() > 0) {

            // Iterating a synchronizedList requires holding its lock by hand, or a concurrent add
            // or remove could break the loop.
            synchronized (listeners) {
                for (final CrashListener listener : listeners) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Throwable copy = Cloner.deepCopy(e);
                                listener.onUncaughtException(t, copy != null ? copy : e);
                            } catch (Exception e2) {
                                listener.onUncaughtException(t, e);
                                e2.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * With no listeners the message goes to logcat. Otherwise it goes only to the listeners,
     * asynchronously, and not to logcat.
     */
    public void log(final String msg) {

        // 外部日志
        if (listeners.size() == 0) {
            Log.d(TAG, msg);
            return;
        }

        // If the executor refuses a task, the exception ends the loop and the remaining listeners
        // miss this message.
        try {
            synchronized (listeners) {
                for (final CrashListener listener : listeners) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLog(msg);
                        }
                    });
                }
            }
        } catch (Throwable throwable) {
            // logging failures are ignored
        }
    }

    /**
     * Reached from native code through JniUtils.reportCrash. The delayed exit is scheduled even
     * when no listener is registered.
     */
    void dispatchCrashReason(final String msg) {

        if (listeners.size() > 0) {

            synchronized (listeners) {
                for (final CrashListener listener : listeners) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            listener.onNativeCrash(msg);
                        }
                    });
                }
            }
        }

        exitAfterDelay();
    }

    void exitAfterDelay() {
        // On the default single-worker pool, this task runs after the listener tasks already
        // queued, then waits 3 s more.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // 让监听器有足够的时间将异常数据回调
                    Thread.sleep(3000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                } finally {
                    // In finally, so the native exit runs even if the sleep is interrupted.
                    JniUtils.exitCrash();
                }
            }
        });
    }
}
