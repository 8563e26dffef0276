/*
 * Per-connection state that counts bytes through a TrafficCounter, with this object set as the
 * counter's listener, and tracks HTTP request ids through the listener callbacks. onRequestTag
 * creates one SocketRecord per id. onDataRead stamps that record's timing and size and pushes the
 * values to SocketRegistry under the record's tag. Connect timing written here by
 * ReflectiveSocketImpl is copied into the first record tagged on the session. Writes to the
 * records map hold its lock, but reads do not.
 */
package com.alberio.apm.agent.impl.socket;

import android.os.Build;
import android.text.TextUtils;
import android.util.ArraySet;
import android.util.Log;

import com.alberio.apm.agent.impl.traffic.TrafficCounter;
import com.alberio.apm.core.ApmLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class SocketSession
        implements TrafficCounter.TrafficListener, SocketEventListener, Cloneable {
    /**
     * -1 means not measured yet; clearAll sets it to -1 after reset has zeroed it.
     */
    long connectTime = -1L;
    long connectEndStamp = -1L;
    long readTime;
    String address;
    String host;
    /**
     * One-byte scratch buffers reused for single-byte reads and writes, so these calls allocate
     * nothing.
     */
    final byte[] writeBuffer = new byte[1];
    final byte[] readBuffer = new byte[1];

    private void setHost(String host) {
        this.host = host;
    }

    private String getHost() {
        return host;
    }

    private void setConnectTime(long connectTime) {
        this.connectTime = connectTime;
    }

    private long getConnectTime() {
        return connectTime;
    }

    private void setReadTime(long readTime) {
        this.readTime = readTime;
    }

    private long getReadTime() {
        return readTime;
    }

    private void setAddress(String address) {
        this.address = address;
    }

    private String getAddress() {
        return address;
    }

    /**
     * Clears only the timing; address, host, the records and the tag survive.
     */
    private void reset() {
        connectTime = 0L;
        readTime = 0L;
        lastWriteStamp = -1L;
        requestStamp = -1L;
        connectEndStamp = -1L;
    }

    private void setConnectEnd(long connectEndStamp) {
        this.connectEndStamp = connectEndStamp;
    }

    public final String toString() {
        return "\nconnnect = " + connectTime + "\n";
    }

    /**
     * Order matters: reset zeroes connectTime, and the line after it sets it back to -1.
     */
    private void clearAll() {
        reset();
        address = null;
        connectTime = -1L;
    }

    /**
     * Stamps the current time as the end of each record whose id was announced since the last
     * write.
     */
    final void refreshRecords() {
        for (Integer requestId : requestIds) {
            SocketRecord record = records.get(requestId);
            if (record != null) {
                record.setEndStamp(System.currentTimeMillis());
            }
        }
    }

    private static void logDebug(String msg) {
        Log.e("WsSocketImpl", "printLog: " + msg);
    }

    /**
     * readCount is increased by countWrite, not by reads; comparing it with lastRequestCount shows
     * whether writes happened since the id set was last restarted.
     */
    private int lastRequestCount;
    private int readCount;
    private TrafficCounter counter = new TrafficCounter();
    private long requestStamp = -1L;
    private long lastWriteStamp = -1L;
    private boolean readPending = false;
    private String httpRequestTag;
    private final HashMap<Integer, SocketRecord> records = new HashMap<>();
    /**
     * Ids announced since the most recent write; onRequestStart restarts the set after new writes.
     */
    private final Set<Integer> requestIds;

    SocketSession() {
        // ArraySet is only available from API 23 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestIds = new ArraySet<>();
        } else {
            requestIds = new HashSet<>();
        }
        counter.listener = this;
        // clearAll runs after the listener is set so the timing fields start from their "unset"
        // values.
        clearAll();
    }

    public final void countWrite(byte[] data, int offset, int byteCount) {
        readCount += 1;
        counter.onWrite(data, offset, byteCount);
    }

    private void recordWriteByte(int oneByte) {
        if (oneByte == -1) {
            return;
        }

        // The mask keeps the low 8 bits of the int returned by a single-byte call.
        writeBuffer[0] = (byte) (oneByte & 0xFF);
        countWrite(writeBuffer, 0, 1);
    }

    public final void countRead(byte[] data, int byteCount) {
        counter.onRead(data, byteCount);
    }

    private void recordReadByte(int oneByte) {
        if (oneByte == -1) {
            return;
        }

        readBuffer[0] = (byte) (oneByte & 0xFF);
        countRead(readBuffer, 1);
    }

    /**
     * readTime becomes the gap from connect end to request start, for example 1400 − 1250 = 150
     * ms; it is skipped while no connect end has been recorded.
     */
    final void markRequestStart() {
        requestStamp = System.currentTimeMillis();
        readPending = false;
        if (connectEndStamp > 0L) {
            readTime = (requestStamp - connectEndStamp);
        }
    }

    @Override
    public final void onStart() {}

    @Override
    public final void onRequestStart(int httpRequestId) {
        // Id 0 is ignored here, as in the other callbacks.
        if (httpRequestId == 0) {
            return;
        }
        SocketRecord record = records.get(httpRequestId);
        if (record != null) {
            long now = System.currentTimeMillis();
            // Only the first start is kept, so repeated starts for one id don't move it.
            if (record.requestStartStamp == -1L) {
                record.requestStartStamp = now;
            }
        }
        // Example: readCount 5 with lastRequestCount 3 clears the set and stores 5, so the set
        // holds only the ids that followed the latest writes.
        if (lastRequestCount != readCount) {
            requestIds.clear();
            lastRequestCount = readCount;
        }
        requestIds.add(httpRequestId);
    }

    @Override
    public final void onFinish() {
        reset();
    }

    @Override
    public final void onDataRead(int httpRequestId, int frameType, int flags, int length) {
        if (httpRequestId == 0) {
            return;
        }

        SocketRecord record = records.get(httpRequestId);
        if (record != null) {
            long readStamp = System.currentTimeMillis();
            long lastWriteStamp = record.lastWriteStamp;
            // A read stamped before the last write is logged and not counted.
            if (readStamp < lastWriteStamp) {
                ApmLog.e("WsSocketImpl", readStamp + "(readStamp) < " + lastWriteStamp + "(lastWriteStamp)");
            } else {
                // The first read fixes firstReadStamp and takes the last write as the end of the
                // request.
                if (record.firstReadStamp == -1L) {
                    record.firstReadStamp = readStamp;
                    record.requestEndStamp = record.lastWriteStamp;
                }
                record.lastReadStamp = readStamp;
                record.lastActiveStamp = readStamp;
                if (length > 0) {
                    record.bytesReceived += length;
                }
                // Only tagged records push values to the registry, which in turn ignores tags
                // without the "wsid-" prefix.
                if (record.tagged) {
                    if (!record.startTimeReported) {
                        SocketRegistry.setStartTime(record.requestTag, record.sslTime);
                        record.startTimeReported = true;
                    }
                    SocketRegistry.setCostTime(record.requestTag, record.connectTime);
                    SocketRegistry.setHost(record.requestTag, record.inetAddress);
                    // Runs once per record at the first response data; for example, a last write
                    // at 2000 and a first read at 2120 give waitingTime 120 and responseStartStamp
                    // 2120.
                    if (!record.responseStarted) {
                        record.updateSendTime();
                        SocketRegistry.setSendTime(record.requestTag, record.sendTime);

                        record.responseStarted = true;
                        if (record.requestEndStamp == -1L) {
                            record.requestEndStamp = record.lastWriteStamp;
                        }
                        long fistDelay = readStamp - record.requestEndStamp;
                        record.waitingTime = fistDelay;
                        record.responseStartStamp = readStamp;
                        SocketRegistry.setDelay(record.requestTag, fistDelay);
                    }
                    // Receiving time runs from the response start; a read at 2300 gives 180, and
                    // max clamps any negative value to 0.
                    long waitTime = Math.max(readStamp - record.responseStartStamp, 0L);
                    record.receivingTime = waitTime;
                    SocketRegistry.setWaitTime(record.requestTag, waitTime);
                }
            }
        }
        // For a positive id, the record is dropped when a frame of type 0 or 1 arrives with flag
        // bit 0x1 set; negative ids such as -1 are kept.
        if ((httpRequestId > 0) && ((flags & 0x1) != 0) && ((frameType == 0) || (frameType == 1))) {
            synchronized (records) {
                records.remove(httpRequestId);
            }
        }
    }

    @Override
    public final void onRequestTag(String httpRequestTag, int httpRequestId) {
        if (httpRequestId == 0) {
            return;
        }
        if ("request_id_not_found" == httpRequestTag) {
            ApmLog.w("WsSocketImpl", "wsHttpRequestId not found.");

            return;
        }

        // Only the first record created on this session copies connectTime and readTime (the
        // latter as sslTime), so later requests on the connection carry no connect cost.
        SocketRecord record = (SocketRecord) records.get(Integer.valueOf(httpRequestId));
        if (record == null) {
            record = new SocketRecord();
            synchronized (records) {
                records.put(Integer.valueOf(httpRequestId), record);
            }
            if (this.httpRequestTag == null) {
                this.httpRequestTag = httpRequestTag;

                record.connectTime = connectTime;
                record.sslTime = readTime;
            }
        } else if (httpRequestId == -1) {
            record = new SocketRecord();
            synchronized (records) {
                records.put(Integer.valueOf(httpRequestId), record);
            }
        }
        // Address and host are refreshed on every call, even for an existing record.
        record.inetAddress = address;
        record.host = host;
        // With this tag the record stays untagged, so onDataRead pushes nothing for it.
        if ("request_id_error" == httpRequestTag) {
            ApmLog.e("WsSocketImpl", "parse socket data error, may be cause http collect error.");
            return;
        }
        // A record is tagged once, and later tags are ignored; an empty tag still marks it tagged
        // but registers nothing, so its updates never reach the registry.
        if (!record.tagged) {
            record.tagged = true;
            record.completed = false;
            if (!TextUtils.isEmpty(httpRequestTag)) {
                record.requestTag = httpRequestTag;
                SocketRecord.lastRequestTag = httpRequestTag;
                SocketRegistry.register(httpRequestTag, record);
            } else {
                ApmLog.w("WsSocketImpl", "request tag is null");
            }
        }
    }

    @Override
    public final void onError() {}

    /**
     * Object.clone is shallow: the clone shares the records map, the id set and the counter with
     * the original.
     */
    @Override
    protected final Object clone() throws CloneNotSupportedException {
        return (SocketSession) super.clone();
    }
}
