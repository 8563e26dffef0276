/*
 * Runs diagnosis runnables on a swappable executor while tracking them in the pending deque.
 * scheduleTask records a task under the runner's lock and then executes it outside the lock.
 * removeTask drops it under the same lock. executor is null until useSerialExecutor or
 * useCachedExecutor sets it.
 */
package com.alberio.apm.core.diagnosis;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ExecutorService;

final class TaskRunner {
    ExecutorService executor;
    final Deque<DiagnosisTask2.DiagnosisRunnable> pending;

    TaskRunner() {
        pending = new ArrayDeque<DiagnosisTask2.DiagnosisRunnable>();
    }

    private void scheduleTask(DiagnosisTask2.DiagnosisRunnable task) {
        synchronized (this) {
            pending.add(task);
        }

        executor.execute(task);

    }

    public final void removeTask(DiagnosisTask2.DiagnosisRunnable runnable) {
        synchronized (this) {
            pending.remove(runnable);
        }
    }

    private void useSerialExecutor() {
        executor = DiagnosisUtils.newSerialExecutor("diagnosis-serial-thread-pool");
    }

    private void useCachedExecutor() {
        executor = DiagnosisUtils.getCachePool();
    }
}
