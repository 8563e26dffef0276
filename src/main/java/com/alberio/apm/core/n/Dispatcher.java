package com.alberio.apm.core.n;

import com.alberio.muf.thread.NamedThreadFactory;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs enqueued calls, each on its own pool thread, and keeps the running ones so they can be
 * canceled together.
 */
public final class Dispatcher {

    private ExecutorService executorService;

    private final Deque<HttpCall.AsyncCall> runningCalls = new ArrayDeque<>();

    /**
     * Created on first use; idle threads end after 60 seconds.
     */
    private synchronized ExecutorService executorService() {
        if (executorService == null) {
            executorService = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
                    new SynchronousQueue<Runnable>(), new NamedThreadFactory("WsHttp Dispatcher"));
        }
        return executorService;
    }

    final synchronized void enqueue(HttpCall.AsyncCall call) {
        runningCalls.add(call);
        executorService().execute(call);
    }

    final synchronized void finished(HttpCall.AsyncCall call) {
        runningCalls.remove(call);
    }

    /**
     * Cancels every running call; each still reports to its listener.
     */
    public final synchronized void cancelAll() {
        for (HttpCall.AsyncCall call : runningCalls) {
            call.get().cancel();
        }
    }
}
