/*
 * Holds the measurements of one HTTP transaction and renders them as a tab-separated line under
 * the HTTP report type; NavigationRecord, ResourceRecord and ErrorReporter fill it. The public
 * setters normalize input: empty method, URL, network and connection strings become unknown, and
 * an empty remote IP becomes an empty string. Times pass through clampTime, a negative body size
 * becomes -1 and a status of 0 becomes -1. Most fields are public and are also written directly,
 * and those writes skip this normalization.
 */
package com.alberio.apm.core.report.http;

import android.text.TextUtils;

import com.alberio.apm.core.report.MufKitReporter;
import com.alberio.apm.core.report.ReportData;

import java.util.Locale;

public class TransactionRecord implements ReportData {

    /**
     * Epoch milliseconds. It is -1 until a builder sets it, and it prints as -0.001 if never set.
     */
    public long timestamp = -1;
    /**
     * Private, so it changes only through setMethod and is never null. remoteIp, networkType and
     * connectionType are likewise private and change only through their setters.
     */
    private String method = "unknown";
    public String url = "unknown";
    /**
     * Phase times share -1 as the no-value marker, which clampTime also produces for negative
     * input.
     */
    public long dnsTime = -1;
    public long connectTime = -1;
    public long redirectTime = -1;
    public long requestTime = -1;
    public long responseTime = -1;
    public long sslTime = -1;
    private String remoteIp = "";
    private String networkType = "unknown";
    private String connectionType = "unknown";
    public long bodySize = -1;
    /**
     * -1 marks no status, and setStatusCode turns 0 into this marker too.
     */
    public int statusCode = -1;

    public String extraInfo = "";
    public String initiatorType = "unknown";
    /**
     * pageUrl defaults to empty while referrer defaults to unknown, and ErrorReporter overwrites
     * both with the values its caller passed.
     */
    public String pageUrl = "";
    /**
     * startTime and blockTime stay -1 when unknown, and NavigationRecord sets both to -1
     * explicitly.
     */
    public long startTime = -1;
    public long blockTime = -1;
    public String referrer = "unknown";
    /**
     * Has no initializer, so it is 0 rather than -1 until a builder sets it.
     */
    public long duration;
    public String sessionId;
    public String localIp;
    public String contentType;
    public boolean cached;
    /**
     * resultCode has no public setter and stays -1 unless written directly.
     */
    public int resultCode = -1;
    // Set by the agent's transactions (WsTransactionState); web records keep these defaults.
    public long sendTime = -1;
    public String payload = "";
    public long reqStamp = -1;
    public long resStamp = -1;
    public String reqTag;
    public String resTag;
    public boolean isWebSocket;
    public int deviceCode = -1;

    private long getTimestamp() {
        return this.timestamp;
    }

    private void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    private String getMethod() {
        return this.method;
    }

    /**
     * Null or empty becomes unknown. Any other value, including whitespace, is kept.
     */
    public final void setMethod(String method) {
        if (TextUtils.isEmpty(method)) {
            method = "unknown";
        }
        this.method = method;
    }

    private String getUrl() {
        return this.url;
    }

    /**
     * Same rule as setMethod: null or empty becomes unknown.
     */
    public final void setUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            url = "unknown";
        }
        this.url = url;
    }

    private long getDnsTime() {
        return this.dnsTime;
    }

    /**
     * Negative times become -1, values up to 1,800,000 are kept, and larger values are stored
     * negated. -5 gives -1, 1,800,000 stays, and 2,000,000 gives -2,000,000, so a negative other
     * than -1 in the output marks a value over the limit.
     */
    private static long clampTime(long time) {
        if (time < 0) {
            time = -1;
        }
        return 1800000 < time ? -time : time;
    }

    /**
     * Every public time setter, this one included, stores its value through clampTime.
     */
    public final void setDnsTime(long dnsTime) {
        this.dnsTime = clampTime(dnsTime);
    }

    private long getConnectTime() {
        return this.connectTime;
    }

    public final void setConnectTime(long connectTime) {
        this.connectTime = clampTime(connectTime);
    }

    private long getRedirectTime() {
        return this.redirectTime;
    }

    public final void setRedirectTime(long redirectTime) {
        this.redirectTime = clampTime(redirectTime);
    }

    private long getRequestTime() {
        return this.requestTime;
    }

    public final void setRequestTime(long requestTime) {
        this.requestTime = clampTime(requestTime);
    }

    private long getResponseTime() {
        return this.responseTime;
    }

    public final void setResponseTime(long responseTime) {
        this.responseTime = clampTime(responseTime);
    }

    /**
     * sendTime follows the same clamp, though its public field can also be written directly.
     */
    public final void setSendTime(long sendTime) {
        this.sendTime = clampTime(sendTime);
    }

    private long getSslTime() {
        return this.sslTime;
    }

    public final void setSslTime(long sslTime) {
        this.sslTime = clampTime(sslTime);
    }

    private String getRemoteIp() {
        return this.remoteIp;
    }

    /**
     * Unlike the other string setters, empty maps to an empty string, which prints as an empty
     * quoted column.
     */
    public final void setRemoteIp(String remoteIp) {
        if (TextUtils.isEmpty(remoteIp)) {
            remoteIp = "";
        }
        this.remoteIp = remoteIp;
    }

    private String getNetworkType() {
        return this.networkType;
    }

    /**
     * Null or empty becomes unknown, so a record built without a network name still prints a
     * value.
     */
    public final void setNetworkType(String networkType) {
        if (TextUtils.isEmpty(networkType)) {
            networkType = "unknown";
        }
        this.networkType = networkType;
    }

    private String getConnectionType() {
        return this.connectionType;
    }

    public final void setConnectionType(String connectionType) {
        if (TextUtils.isEmpty(connectionType)) {
            connectionType = "unknown";
        }
        this.connectionType = connectionType;
    }

    private long getBodySize() {
        return this.bodySize;
    }

    /**
     * Negative sizes become -1. 0, as ErrorReporter sets for failures, is kept.
     */
    public final void setBodySize(long bodySize) {
        if (bodySize < 0) {
            bodySize = -1;
        }
        this.bodySize = bodySize;
    }

    private int getStatusCode() {
        return this.statusCode;
    }

    /**
     * Only 0 is rewritten, so negative codes such as -2 are kept. ErrorReporter passes its codes
     * through mapErrorCode before they reach this setter.
     */
    public final void setStatusCode(int statusCode) {

        if (statusCode == 0) {
            statusCode = -1;
        }
        this.statusCode = statusCode;
    }

    private static void noOp1() {
    }
    private static void noOp2() {
    }

    private static void noOp3() {
    }

    private String getExtraInfo() {
        return this.extraInfo;
    }

    private void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    private String getInitiatorType() {
        return this.initiatorType;
    }

    private void setInitiatorType(String initiatorType) {
        this.initiatorType = initiatorType;
    }

    private String getPageUrl() {
        return this.pageUrl;
    }

    private void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    private long getStartTime() {
        return this.startTime;
    }

    private void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    private long getBlockTime() {
        return this.blockTime;
    }

    private void setBlockTime(long blockTime) {
        this.blockTime = blockTime;
    }

    private String getReferrer() {
        return this.referrer;
    }

    private void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    private void setDuration(long duration) {
        this.duration = duration;
    }

    private long getDuration() {
        return this.duration;
    }

    private String getSessionId() {
        return this.sessionId;
    }

    private void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    private String getLocalIp() {
        return this.localIp;
    }

    private void setLocalIp(String localIp) {
        this.localIp = localIp;
    }

    private String getContentType() {
        return this.contentType;
    }

    private void setContentType(String contentType) {
        this.contentType = contentType;
    }

    private void setCached(boolean cached) {
        this.cached = cached;
    }

    private boolean isCached() {
        return this.cached;
    }

    private void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * Column order here is the record format, so adding, removing or moving a field shifts every
     * later column. Null sessionId, contentType, localIp, payload, reqTag and resTag print as
     * empty. Other string fields are appended as they are, so a public field set to null prints
     * "null".
     */
    @Override
    public final String toReportString() {
        StringBuilder builder = new StringBuilder();
        // The timestamp prints as seconds with three decimals under Locale.US, so 1234567 becomes
        // 1234.567 with a '.' on any device locale. isWebSocket prints as 1 or 0.
        builder.append(String.format(Locale.US, "%.3f", ((double) this.timestamp) / 1000.0d)).append("\t").append(this.statusCode).append("\t")
                .append("\"").append(this.method).append("\"").append("\t")
                .append("\"").append(this.url).append("\"").append("\t")
                .append(this.dnsTime).append("\t")
                .append(this.connectTime).append("\t")
                .append(this.redirectTime).append("\t")
                .append(this.requestTime).append("\t")
                .append(this.responseTime).append("\t")
                .append(this.sslTime).append("\t")
                .append("\"").append(this.remoteIp).append("\"").append("\t")
                .append("\"").append(this.networkType).append("\"").append("\t")
                .append("\"").append(this.connectionType).append("\"").append("\t")
                .append(this.bodySize).append("\t")
                .append("\"").append(this.initiatorType).append("\"").append("\t")
                .append("\"").append(this.pageUrl).append("\"")
                .append("\t").append(this.startTime).append("\t")
                .append(this.blockTime).append("\t")
                .append("\"").append(this.referrer).append("\"")
                .append("\t").append(this.duration).append("\t")
                .append("\"").append(this.sessionId != null ? this.sessionId : "").append("\"").append("\t")
                .append("\"").append(this.extraInfo).append("\"")
                .append("\t").append("\"").append(this.contentType != null ? this.contentType : "").append("\"")
                .append("\t").append("\"").append(this.localIp != null ? this.localIp : "").append("\"")
                .append("\t").append(this.resultCode)
                .append("\t").append(this.sendTime)
                .append("\t").append("\"").append(this.payload != null ? this.payload : "").append("\"")
                .append("\t").append(this.reqStamp)
                .append("\t").append(this.resStamp)
                .append("\t").append("\"").append(this.reqTag != null ? this.reqTag : "").append("\"")
                .append("\t").append("\"").append(this.resTag != null ? this.resTag : "").append("\"")
                .append("\t").append(this.isWebSocket ? 1 : 0)
                .append("\t").append(this.deviceCode);

        return builder.toString();
    }

    /**
     * Marks these records as HTTP for the reporter, and because the method is final this holds for
     * the navigation and resource subclasses too.
     */
    @Override
    public final MufKitReporter.ReportType getReportType() {
        return MufKitReporter.ReportType.HTTP;
    }
}
