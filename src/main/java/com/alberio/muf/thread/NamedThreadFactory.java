/*
 * Builds non-daemon, normal-priority threads named "TP-" plus prefix, a pool number and a thread
 * number. The pool number is static and shared by all factories, while the thread number is per
 * factory. For example, if the first factory is built with "MUF-CommonFixed", its threads are
 * TP-MUF-CommonFixed11, TP-MUF-CommonFixed12 and so on.
 */
package com.alberio.muf.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程池 相关类
 */
public final class NamedThreadFactory implements ThreadFactory {

	private static final AtomicInteger poolCounter = new AtomicInteger(1);

	private final AtomicInteger threadCounter = new AtomicInteger(1);

	private final ThreadGroup threadGroup;

	private final String namePrefix;

	public NamedThreadFactory(String prefixName) {
		SecurityManager securityManager = System.getSecurityManager();
		threadGroup = (securityManager != null) ? securityManager.getThreadGroup() : Thread.currentThread().getThreadGroup();
		namePrefix = "TP-" + prefixName + poolCounter.getAndIncrement();
	}

	@Override
	public final Thread newThread(Runnable runnable) {
		// A stack size of 0 leaves the choice to the runtime.
		Thread newThread = new Thread(threadGroup, runnable, this.namePrefix + threadCounter.getAndIncrement(), 0);
		// New threads inherit daemon status and priority from the creating thread, so both are
		// reset here.
		if (newThread.isDaemon())
			newThread.setDaemon(false);
		if (newThread.getPriority() != Thread.NORM_PRIORITY) {
			newThread.setPriority(Thread.NORM_PRIORITY);
		}
		return newThread;
	}
}
