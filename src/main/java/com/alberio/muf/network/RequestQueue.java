/*
 * Keeps one process-wide list of running HttpRequest2 objects: enqueue records a request and hands
 * its performRequest to ThreadManager, dequeue drops it when it finishes or is cancelled, and
 * cancelAll cancels whatever remains.
 */
package com.alberio.muf.network;

import com.alberio.muf.logging.MUFLog2;
import com.alberio.muf.thread.ThreadManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class RequestQueue {
    private static final String TAG = "MUF.Net";
    private final List requests = Collections.synchronizedList(new ArrayList<>());
    private static volatile RequestQueue instance = null;

    public static RequestQueue getInstance() {
        // Double-checked locking; the volatile field makes the fully built instance visible to
        // other threads.
        if (null == instance) {
            synchronized (RequestQueue.class) {
                if (null == instance) {
                    instance = new RequestQueue();
                }
            }
        }
        return instance;
    }

    final void enqueue(final HttpRequest2 request) {
        if (request == null) {
            return;
        }
        synchronized (requests) {
            requests.add(request);
            ThreadManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    request.performRequest();
                }
            });
        }
    }

    final void dequeue(HttpRequest2 request) {
        if (request == null) {
            return;
        }
        synchronized (requests) {
            requests.remove(request);
        }
    }

    public final void cancelAll() {
        // The size is read before taking the lock and is used only for the log.
        MUFLog2.logDebug(TAG, "cancelAllRequest size : " + requests.size());
        synchronized (requests) {
            Iterator iterator = requests.iterator();
            while (iterator.hasNext()) {
                HttpRequest2 req = (HttpRequest2) iterator.next();
                // Removing through the iterator first means the dequeue inside cancel finds
                // nothing, so the list is not changed behind the iterator.
                iterator.remove();
                req.cancel();
            }
        }
    }
}
