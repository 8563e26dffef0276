/*
 * Runs APM background work on one shared thread pool and one single-thread timer. Immediate work
 * goes straight to the pool through submit or execute. Work scheduled with schedule is wrapped, so
 * the timer thread only hands it to the pool when the delay expires, while fixed-rate work runs on
 * the timer thread itself. The pool drops tasks it cannot accept and logs a warning. After each
 * task it logs and prints any failure, including one captured inside a Future.
 */
package com.alberio.apm.core.async;

import com.alberio.apm.core.ApmLog;
import com.alberio.muf.thread.NamedThreadFactory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ScheduledRunner {
    private static final int corePoolSize = 2;
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * Twice the processor count, so at least 2. createExecutor needs that floor because it fixes
     * the core size at 2, and ThreadPoolExecutor rejects a maximum below the core size.
     */
    private static final int maxPoolSize = cpuCount * 2;
    private static final int keepAliveMillis = 30;
    /**
     * Shared by every pool that createExecutor builds, so thread names keep counting up across
     * pools, e.g. ApmAsync-1, ApmAsync-2.
     */
    private static final AtomicInteger threadIndex = new AtomicInteger(1);
    /**
     * Adapter used by schedule: the timer thread runs it, and it only forwards the real task to
     * the pool, so a slow task cannot hold up other timer entries.
     */
    static final class PoolRunnable implements Runnable {

        Runnable task;

        PoolRunnable(Runnable r) {
            this.task = r;
        }

        @Override
        public final void run() {
            executor.execute(task);
        }
    }

    /**
     * Threads beyond the two core ones start only when the 128-slot queue is full, and idle extra
     * threads exit after 30 ms. With the queue full and all threads busy, new tasks go to the
     * rejection handler and are dropped.
     */
    private static ExecutorService executor = createExecutor(maxPoolSize, 30, TimeUnit.MILLISECONDS,(BlockingQueue) new LinkedBlockingQueue(128));
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("Timer"));

    public static Future submit(Runnable task) {
        return executor.submit(task);
    }

    public static void execute(Runnable task) {
        executor.execute(task);
    }

    /**
     * A null task yields null instead of a future. Otherwise the returned future tracks the
     * forwarding step, so it completes once the task is handed to the pool, not when the task
     * finishes.
     */
    private static ScheduledFuture schedule(Runnable task, long delayMillis, TimeUnit unit) {
        if (task == null)
            return null;
        return scheduler.schedule(new PoolRunnable(task), delayMillis, unit);
    }

    /**
     * Unlike schedule, the task runs on the single timer thread, so a long run delays every other
     * timer entry. Both times are measured in unit, whatever the parameter names say.
     */
    public static ScheduledFuture scheduleAtFixedRate(Runnable task, long initialDelayMillis, long periodMillis, TimeUnit unit) {
        if (task == null)
            return null;
        return scheduler.scheduleAtFixedRate(task, initialDelayMillis, periodMillis, unit);
    }

    private static ThreadPoolExecutor createExecutor(int count, TimeUnit unit) {
        return createExecutor(count, 30L, unit, new LinkedBlockingQueue(128));
    }
    public static ThreadPoolExecutor createExecutor(int count, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        RejectedExecutionHandler handler = new RejectedExecutionHandler() {
            @Override
            public final void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                ApmLog.w("[WSAPM]", "ApmAsync error: request task too many to handle it, drop it.");
            }
        };

        ThreadFactory threadFactory = new ThreadFactory() {
            @Override
            public final Thread newThread(Runnable r) {
                return new Thread(r, "ApmAsync-" + threadIndex.getAndIncrement());
            }
        };
        // The core size is always 2 here, whatever count is.
        return new ThreadPoolExecutor(2, count, keepAliveTime, unit, workQueue, threadFactory, handler) {
            @Override
            protected final void afterExecute(Runnable r, Throwable t) {
                Throwable exception = t;
                // Tasks from submit are FutureTasks that catch their own exceptions, so t is null
                // for them. Calling get() on the finished task returns at once and surfaces the
                // captured failure or cancellation.
                if (t == null && r instanceof Future) {
                    try {
                        ((Future) r).get();
                    } catch (CancellationException ce) {
                        exception = ce;
                    } catch (ExecutionException ee) {
                        exception = ee.getCause();
                    } catch (InterruptedException ie) {
                        // Restores the worker thread's interrupt flag instead of swallowing it.
                        Thread.currentThread().interrupt();
                    }
                }

                if (exception != null) {
                    ApmLog.e("[WSAPM]", "ApmAsync error: ", exception);
                    exception.printStackTrace();
                }

            }
        };
    }
}
