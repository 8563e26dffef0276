package com.alberio.apm.agent.impl.socket;

/**
 * Socket-level timings of one request, filled in by SocketSession and SocketRegistry and read by
 * WsTransactionState. Times are in milliseconds; -1 means not measured.
 */
public final class SocketRecord implements Cloneable {
    /**
     * Tag of the request registered last, on any connection.
     */
    static String lastRequestTag;

    /**
     * TCP connect time of the connection, given only to the first request on it.
     */
    public long connectTime = -1L;
    /**
     * TLS handshake time of the connection (the session's readTime), given only to the first
     * request on it. 0 when the connection has none.
     */
    public long sslTime;
    /**
     * From the request's first write to its last write before the response.
     */
    public long sendTime = -1L;
    /**
     * From the last write of the request to the first response frame.
     */
    public long waitingTime = -1L;
    /**
     * From the first response frame to the latest one.
     */
    public long receivingTime = -1L;
    public long bytesReceived;
    /**
     * Numeric address of the remote end.
     */
    public String inetAddress;
    String host;
    String requestTag;

    boolean tagged;
    boolean completed;
    boolean startTimeReported;
    boolean responseStarted;

    long requestStartStamp = -1L;
    long requestEndStamp = -1L;
    long lastWriteStamp = -1L;
    long firstReadStamp = -1L;
    long lastReadStamp = -1L;
    long responseStartStamp = -1L;
    long lastActiveStamp = -1L;

    /**
     * Stamps a write that ended at stamp.
     */
    void setEndStamp(long stamp) {
        lastWriteStamp = stamp;
        lastActiveStamp = stamp;
    }

    /**
     * sendTime is the span from the request's start to the end of its last write, once both are
     * known. For example, started at 1000 and last written at 1030 gives 30.
     */
    void updateSendTime() {
        if (requestStartStamp > 0L && requestEndStamp >= requestStartStamp) {
            sendTime = requestEndStamp - requestStartStamp;
        }
    }

    /**
     * Puts every value back to that of a new record and marks the record handed over
     * (completed). SocketRegistry.take calls it after cloning, so the taker keeps the values.
     */
    public void reset() {
        connectTime = -1L;
        sslTime = 0L;
        sendTime = -1L;
        waitingTime = -1L;
        receivingTime = -1L;
        bytesReceived = 0L;
        inetAddress = null;
        host = null;
        requestTag = null;
        tagged = false;
        completed = true;
        startTimeReported = false;
        responseStarted = false;
        requestStartStamp = -1L;
        requestEndStamp = -1L;
        lastWriteStamp = -1L;
        firstReadStamp = -1L;
        lastReadStamp = -1L;
        responseStartStamp = -1L;
        lastActiveStamp = -1L;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
