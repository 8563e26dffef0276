/*
 * Holds the measurements of one network request as public mutable fields that callers fill in and
 * read directly. Numeric fields start at -1 and most strings at "unknown", so an unset value can
 * be told apart from a measured zero or empty one. The STAGE constants number the timed phases 1
 * to 5.
 */
package com.alberio.apm.core.collect;

public final class CollectBean {
    public static final int STAGE_DNS = 1;
    public static final int STAGE_CONN = 2;
    public static final int STAGE_TLS = 3;
    public static final int STAGE_SEND = 4;
    public static final int STAGE_WAIT = 5;
    public String time = "unknown";
    public String destHost = "unknown";
    public String detectUrlSource = "unknown";
    public int status = -1;
    public String method = "GET";
    public String contentType = "text/xml;charset=gbk";
    public long dns = -1;
    public long conn = -1;
    public long tls = -1;
    public long sendTime = -1;
    public long waitTime = -1;
    public long recvTime = -1;
    public int contentLength = -1;
    public String remark = "";
    public Exception exception;
    public long totalTime = -1;
    public boolean isFinished = false;
    /**
     * True when the request went through a proxy.
     */
    public boolean usingProxy = false;

    /**
     * Builds a single-line summary of the request and its timings; remark, exception, totalTime,
     * isFinished and usingProxy are left out of the text.
     */
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        return sb.append("CollectBean{ detect_url_source : ").append(detectUrlSource)
                .append(", destHost : ").append(destHost)
                .append(", time : ").append(time)
                .append(", status : ").append(status)
                .append(", method : ").append(method)
                .append(", contentType : ").append(contentType)
                .append(", dns : ").append(dns)
                .append(", conn : ").append(conn)
                .append(", tls : ").append(tls)
                .append(", sendTime : ").append(sendTime)
                .append(", waitTime : ").append(waitTime)
                .append(", recvTime : ").append(recvTime)
                .append(", contentLength : ").append(contentLength)
                .append("}").toString();
    }
}
