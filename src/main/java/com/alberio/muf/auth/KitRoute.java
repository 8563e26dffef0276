/*
 * Describes one kit's routing target, holding its class and route path. It lazily creates one
 * single-thread executor per sender key, so messages from the same sender run in order on their
 * own thread.
 */
package com.alberio.muf.auth;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alberio.muf.MUFKit;
import com.alberio.muf.logging.MUFLog2;
import com.alberio.muf.thread.NamedThreadFactory;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class KitRoute {

    private Class kitClass;

    private String path;

    /**
     * Keyed by sender; each executor has one thread and an unbounded queue.
     */
    private ConcurrentMap<String, ExecutorService> threadPools;

    public static KitRoute create(@NonNull Class<? extends MUFKit> pClass, @NonNull String path) {
        return new KitRoute(pClass, path);
    }

    private KitRoute(@NonNull Class<? extends MUFKit> pClass, @NonNull String path) {
        this.kitClass = pClass;
        this.path = path;
        this.threadPools = new ConcurrentHashMap<>();
    }

    public final Class getKitClass() {
        return kitClass;
    }

    public final String getPath() {
        return path;
    }

    /**
     * Returns null for an empty key. When two threads race, putIfAbsent keeps the first stored
     * executor and the other thread shuts down its own unused one, so each key maps to exactly one
     * executor.
     */
    public final ExecutorService getThreadPool(@NonNull String url) {
        if (TextUtils.isEmpty(url)) {
            MUFLog2.logError("getThreadPool error, kitName is empty.");
            return null;
        }

        if (threadPools.containsKey(url)) {
            return threadPools.get(url);
        }

        ThreadFactory factory = new NamedThreadFactory(this.kitClass.getSimpleName() + "To" + url);
        ExecutorService service = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), factory);
        ExecutorService existing = threadPools.putIfAbsent(url, service);
        if (existing != null) {
            service.shutdown();
            return existing;
        }

        return service;
    }

}
