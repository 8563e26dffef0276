/*
 * Holds a lazily built singleton with two pools, each created on first use under the instance's
 * lock. execute feeds a common pool with two core threads. executeLog feeds a single-thread pool,
 * so log tasks run one at a time in submission order, and their failures are logged after each
 * run. runOnMainThread runs a task at once on the main thread and otherwise posts it to the main
 * looper.
 */
package com.alberio.muf.thread;

import android.os.Handler;
import android.os.Looper;

import com.alberio.muf.logging.MUFLog2;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程管理类
 */
public final class ThreadManager {

	private static volatile ThreadManager instance;

	private ThreadPoolExecutor logExecutor;

	public ThreadPoolExecutor commonExecutor;

	private static final int cpuCount = Runtime.getRuntime().availableProcessors();

	private static final int corePoolSize = 2;

	private static final int maxPoolSize = cpuCount * 2;

	private static final int keepAliveSeconds = 30;

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	private ThreadManager() {
	}

	/**
	 * Double-checked locking relies on instance being volatile, so no thread sees a partly built
	 * object.
	 */
	public static ThreadManager getInstance() {
		if (instance == null) {
			synchronized (ThreadManager.class) {
				if (instance == null) {
					instance = new ThreadManager();
				}
			}
		}
		return instance;
	}

	public final synchronized void execute(Runnable runnable) {
		if (commonExecutor == null) {
			RejectedExecutionHandler rejectedExecutionHandler = new RejectedExecutionHandler() {
				@Override
				public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
					MUFLog2.logWarning("CommonThread error: request task too many to handle it, drop it.");
				}
			};
			// With an unbounded queue, ThreadPoolExecutor starts threads beyond the two core ones
			// only when the queue is full, so tasks wait behind two threads. The rejection handler
			// fires only for tasks sent after the pool is shut down.
			commonExecutor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSeconds, TimeUnit.SECONDS, new LinkedBlockingQueue(), new NamedThreadFactory("MUF-CommonFixed"), rejectedExecutionHandler);
		}
		commonExecutor.execute(runnable);
	}

	public final synchronized void executeLog(final Runnable runnable) {
		if (logExecutor == null) {
			logExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(), new NamedThreadFactory("MUF-LogSingle")) {
				@Override
				protected void afterExecute(Runnable r, Throwable t) {
					Throwable th = t;
					// A FutureTask keeps its failure inside the future rather than passing it as
					// t, so get is called to pull out the cause or the cancellation.
					if (th == null && r instanceof Future) {
						try {
							((Future) r).get();
						} catch (CancellationException canE) {
							th = canE;
						} catch (ExecutionException e) {
							th = e.getCause();
						} catch (InterruptedException ie) {
							// Restores the interrupt flag.
							Thread.currentThread().interrupt(); // ignore/reset
						}
					}
					if (th != null) {
						MUFLog2.logErrorStackTrace(th);
						th.printStackTrace();
					}
				}
			};
		}
		logExecutor.execute(runnable);
	}

	public static void runOnMainThread(Runnable paramRunnable) {
		if (isMainThread()) {
			// On the main thread the task finishes before this method returns; from any other
			// thread it runs later, once the main looper reaches it.
			paramRunnable.run();
		} else {
			mainHandler.post(paramRunnable);
		}
	}

	public static boolean isMainThread() {
		return (Looper.getMainLooper() == Looper.myLooper());
	}
}
