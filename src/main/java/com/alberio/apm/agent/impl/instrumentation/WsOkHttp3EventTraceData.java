/*
 * Collects timestamps for the phases of one HTTP call through setters and derives each phase's
 * duration lazily on first read. DNS and SSL are measured from their own start and end. Connect is
 * the connect span minus SSL, and send, waiting and receiving run back to back from connectEnd
 * through sendEnd and waitingEnd to receivingEnd. urlConn is fixed at construction.
 */
package com.alberio.apm.agent.impl.instrumentation;

public final class WsOkHttp3EventTraceData {
    private long dnsDuration;
    private long sslDuration;
    private long connDuration;
    private long sendDuration;
    private long waitingDuration;
    private long receivingDuration;
    private long dnsStart;
    private long dnsEnd;
    private long connectStart;
    private long connectEnd;
    private long sslStart;
    private long sslEnd;
    private long sendStart;
    private long sendEnd;
    private String host;
    private long waitingEnd;
    private long receivingEnd;
    private boolean urlConn;

    public WsOkHttp3EventTraceData() {}

    public WsOkHttp3EventTraceData(boolean urlConn) {
        this.urlConn = urlConn;
    }

    /**
     * Only a cached 0 triggers recomputation; any nonzero result, including -1, is kept for later
     * calls.
     */
    public final long dns() {
        if (this.dnsDuration == 0L) {
            this.dnsDuration = durationBetween(this.dnsEnd, this.dnsStart);
        }

        return this.dnsDuration;
    }

    public final long ssl() {
        if (this.sslDuration == 0L) {
            this.sslDuration = durationBetween(this.sslEnd, this.sslStart);
        }

        return this.sslDuration;
    }

    /**
     * SSL runs inside the connect span, so it is subtracted. For example, connect 100 to 400 with
     * SSL 200 to 350 gives 300 - 150 = 150.
     */
    public final long conn() {
        if (this.connDuration == 0L) {
            this.connDuration = durationBetween(this.connectEnd, this.connectStart);
            if (this.connDuration > 0L && ssl() > 0L) {
                this.connDuration -= ssl();
            }
        }

        return this.connDuration;
    }

    /**
     * Measured from connectEnd, not sendStart, so any gap between connecting and sending counts as
     * send time.
     */
    public final long send() {
        if (this.sendDuration == 0L) {
            this.sendDuration = durationBetween(this.sendEnd, this.connectEnd);
        }

        return this.sendDuration;
    }

    public final long waiting() {
        if (this.waitingDuration == 0L) {
            this.waitingDuration = durationBetween(this.waitingEnd, this.sendEnd);
        }

        return this.waitingDuration;
    }

    public final long receiving() {
        if (this.receivingDuration == 0L) {
            this.receivingDuration = durationBetween(this.receivingEnd, this.waitingEnd);
        }

        return this.receivingDuration;
    }

    public final void setDnsStart(long dnsStart) {
        this.dnsStart = dnsStart;
    }

    public final long getDnsStart() {
        return this.dnsStart;
    }

    public final void setDnsEnd(long dnsEnd) {
        this.dnsEnd = dnsEnd;
    }

    public final long getDnsEnd() {
        return this.dnsEnd;
    }

    public final void setConnectStart(long connectStart) {
        this.connectStart = connectStart;
    }

    public final long getConnectStart() {
        return this.connectStart;
    }

    public final void setConnectEnd(long connectEnd) {
        this.connectEnd = connectEnd;
    }

    public final void setSslStart(long sslStart) {
        this.sslStart = sslStart;
    }

    public final void setSslEnd(long sslEnd) {
        this.sslEnd = sslEnd;
    }

    public final void setSendStart(long sendStart) {
        this.sendStart = sendStart;
    }

    public final void setSendEnd(long sendEnd) {
        this.sendEnd = sendEnd;
    }

    public final void setHost(String host) {
        this.host = host;
    }

    public final String getHost() {
        return this.host;
    }

    public final void setWaitingEnd(long waitingEnd) {
        this.waitingEnd = waitingEnd;
    }

    public final void setReceivingEnd(long receivingEnd) {
        this.receivingEnd = receivingEnd;
    }

    public final boolean isUrlConn() {
        return this.urlConn;
    }

    /**
     * Returns -1 when start was never set (0 or less) or end precedes start, e.g. start 500 and
     * end 450. Equal values give 0.
     */
    private static long durationBetween(long end, long start) {
        return start > 0L && end >= start ? end - start : -1L;
    }
}
