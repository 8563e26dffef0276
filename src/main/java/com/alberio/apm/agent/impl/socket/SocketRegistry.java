/*
 * Process-wide map from request tag to SocketRecord: SocketSession registers a record when a
 * request is tagged and updates its timing fields as response data arrives, and take hands the
 * record off. Updates go through SocketUpdater, which accepts only tags that start with "wsid-".
 * It does its lookup and write under the class lock, the same lock that take holds, so a take
 * never interleaves with an update. register and removeMatching rely on ConcurrentHashMap alone.
 */
package com.alberio.apm.agent.impl.socket;

import android.text.TextUtils;

import com.alberio.apm.core.ApmLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SocketRegistry {
    private static final Map<String, SocketRecord> sockets = new ConcurrentHashMap<>();

    static void register(String requestTag, SocketRecord record) {
        sockets.put(requestTag, record);
    }

    /**
     * Matches by hashCode, so any entry whose record has the same hash is removed too; removing
     * while iterating is allowed for a ConcurrentHashMap.
     */
    private static void removeMatching(SocketRecord record) {
        for (Map.Entry<String, SocketRecord> entry : sockets.entrySet()) {
            if (record.hashCode() == entry.getValue().hashCode()) {
                sockets.remove(entry.getKey());
            }
        }
    }

    /**
     * Removes the entry and returns a clone, then resets the stored original, so a session still
     * holding the original sees reset state while the caller keeps a snapshot. If cloning fails,
     * null is returned and the entry is already gone.
     */
    public static synchronized SocketRecord take(String requestTag) {
        if (TextUtils.isEmpty(requestTag)) {
            return null;
        }
        final String LOG_TAG = "[WSAPM]";
        ApmLog.d(LOG_TAG, "ReportEngine current socket map size is " + sockets.size());
        SocketRecord socketRecord = sockets.remove(requestTag);
        if (socketRecord != null) {
            SocketRecord record = null;
            try {
                record = (SocketRecord) socketRecord.clone();
                socketRecord.reset();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return record;
        }
        return null;
    }

    static void setWaitTime(String requestTag, final long waitTime) {
        if (TextUtils.isEmpty(requestTag)) {
            return;
        }
        // Writes receivingTime, the time since the response started.
        new SocketUpdater() {
            @Override
            final void update(SocketRecord socket) {
                socket.receivingTime = waitTime;
            }
        }.apply(requestTag);
    }

    /**
     * A case-sensitive prefix check: "wsid-42" passes, "WSID-42" does not.
     */
    private static boolean isWsidTag(String requestTag) {
        boolean flag = false;
        if (requestTag.startsWith("wsid-")) {
            flag = true;
        }
        return flag;
    }

    static void setHost(String requestTag, final String host) {
        new SocketUpdater() {
            @Override
            final void update(SocketRecord socket) {
                socket.inetAddress = host;
            }
        }.apply(requestTag);
    }

    private static void setStamp(String requestTag, final long stamp) {
        new SocketUpdater() {
            @Override
            final void update(SocketRecord socket) {
                socket.setEndStamp(stamp);
            }
        }.apply(requestTag);
    }

    static void setDelay(String requestTag, final long delay) {
        new SocketUpdater() {
            @Override
            final void update(SocketRecord socket) {
                socket.waitingTime = delay;
            }
        }.apply(requestTag);
    }

    static void setSendTime(String requestTag, final long sendTime) {
        new SocketUpdater() {
            @Override
            final void update(SocketRecord socket) {
                socket.sendTime = sendTime;
            }
        }.apply(requestTag);
    }

    /**
     * Despite the method name, this writes sslTime.
     */
    static void setStartTime(String requestTag, final long readTime) {
        new SocketUpdater() {
            @Override
            final void update(SocketRecord socket) {
                socket.sslTime = readTime;
            }
        }.apply(requestTag);
    }

    /**
     * Writes connectTime.
     */
    static void setCostTime(String requestTag, final long connect) {
        new SocketUpdater() {
            @Override
            final void update(SocketRecord socket) {
                socket.connectTime = connect;
            }
        }.apply(requestTag);
    }

    /**
     * Template for one field update; the private constructor limits subclasses to the anonymous
     * ones in this class.
     */
    abstract static class SocketUpdater {
        private SocketUpdater() {
        }

        final void apply(String requestTag) {
            if (TextUtils.isEmpty(requestTag)) {
                return;
            }
            if (isWsidTag(requestTag)) {
                synchronized (SocketRegistry.class) {
                    // The get and put run under the class lock, so they cannot interleave with
                    // take removing and resetting the same entry.
                    SocketRecord socket = sockets.get(requestTag);
                    if (socket != null) {
                        update(socket);
                        sockets.put(requestTag, socket);
                    }
                }
                return;
            }
            // Non-empty tags without the prefix are only logged; the update is dropped.
            ApmLog.w("WsSocketImpl", "tag is null or not right tag");
        }

        abstract void update(SocketRecord socket);
    }
}
