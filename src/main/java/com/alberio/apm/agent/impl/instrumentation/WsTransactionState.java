/*
 * Tracks one HTTP or web socket transaction from creation until it becomes a TransactionRecord.
 * Callers fill in URL, timings, sizes, tags and status through setters, and a three-step State
 * gates which setters still take effect: setBytesSent moves it to SENT and the first end() moves
 * it to COMPLETE. Conversion builds the record from the fields once and caches it. On every
 * conversion it then overlays timings from the SocketRegistry entry keyed by reqTag, from the
 * attached WsOkHttp3EventTraceData and, for proxied requests, from ConnectionStats. For status
 * codes 100 to 299, negative timings are then raised to zero.
 */
package com.alberio.apm.agent.impl.instrumentation;

import android.app.Application;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.alberio.apm.agent.impl.socket.SocketRecord;
import com.alberio.apm.agent.impl.socket.SocketRegistry;
import com.alberio.apm.core.ApmLog;
import com.alberio.apm.core.engine.ActionIdManager;
import com.alberio.apm.core.config.ApmCore;
import com.alberio.apm.core.crypto.DeviceInfo;
import com.alberio.apm.core.crypto.DeviceInfo2;
import com.alberio.apm.core.loader.ConnectionStats;
import com.alberio.apm.core.report.http.TransactionRecord;

/**
 * One instance per transaction. The constructor stamps the start time, and the cached
 * transactionData links later setErrorType calls to the record that was already built.
 */
public final class WsTransactionState {
    /// ==================================
    //                                   |
    //        Start Of Basic Fields      |
    //                                   |
    /// ==================================

    String httpMethod;
    private String url;
    /**
     * A value of 0 means no HTTP status was recorded. In that case the report falls back to
     * errorCode.
     */
    private int statusCode = 0;
    /**
     * isErrorCodeSet does not count 0 or 905 as errors. A 905 paired with a 2xx status replaces
     * that status in the report.
     */
    private int errorCode = 0;
    private String errorType = "";
    private long bytesSent = 0;
    /**
     * Stays -1 until setBytesReceived is called and is reported as the body size. When httpType is
     * "JavaWS" and this size is at most 0, a positive socket byte count replaces it.
     */
    private long bytesReceived = -1;
    /**
     * Stamped in the constructor and replaceable through resetStartTimeStamp. It becomes the
     * record timestamp and the base of duration.
     */
    private long startTime = 0;
    private long endTime = 0;
    private String appData;
    private String carrier;
    private String wanType;
    /**
     * The state only moves forward. setBytesSent sets SENT only while not complete, and end sets
     * COMPLETE.
     */
    State state = State.READY;
    /**
     * Copied into the record when it is built, and again on every conversion, so a later
     * setContentType still reaches the cached record.
     */
    private String contentType = "unknown";

    /// ==================================
    //                                   |
    //        Start Of extension Fields  |
    //                                   |
    /// ==================================

    // ssl 耗时
    private long sslTime;
    // connect 耗时
    private long connectTime = -1L;
    // 最后一次发送的时间戳,也就是发送结束的时间戳
    private long lastWriteTimeStamp;

    /**
     * Compared with lastWriteTimeStamp and lastReadTimeStamp to derive request and response times.
     * A value of 0 counts as not recorded.
     */
    private long firstReadTimeStamp ;
    private long lastReadTimeStamp ;


    /**
     * -1 means not measured. Trace data or proxy statistics overwrite it, and for 2xx responses it
     * is clamped to 0.
     */
    private long dnsTime = -1L;

    /**
     * Becomes the record's remote IP. For proxied requests it is replaced by the ConnectionStats
     * address, and the field keeps that value afterwards.
     */
    private String destHost = "";

    private String encodingType;

    /**
     * Reported as the record's referrer. Trace data may switch it to "urlconn", and proxied
     * requests get a "-" suffix appended.
     */
    private String httpType = "unknown";

    // 是否采集 flag
    private boolean enableCollect;

    // 是否是 web socket
    private boolean isWebSocket;

    // 报告的数据是否是通过代理的
    private boolean proxy = false;

    private String actionId;

    /**
     * Assigned from ActionIdManager.nextId() in the constructor, so the -1 default is never
     * observable after construction.
     */
    private int deviceCode = -1;

    // 请求tag
    private String reqTag;

    /**
     * Copied into the record together with reqTag. reqTag is also the key used to look up socket
     * measurements in SocketRegistry.
     */
    private String resTag;

    /**
     * Host part of the URL as given, parsed before any web socket rewrite. It is recomputed on
     * each conversion.
     */
    private String hostName;

    /**
     * When set, socket registry measurements are skipped during conversion, although the registry
     * entry is still taken.
     */
    private boolean forwardHttpsInAndroid9 = false;

    /**
     * Optional event trace. When present, its values overwrite the socket measurements for every
     * timing it reports.
     */
    private WsOkHttp3EventTraceData data;

    private String inetAllAddress;

    /**
     * Built by the first successful conversion and reused afterwards. Later conversions only
     * re-apply the overlays, and setErrorType after completion writes directly into it.
     */
    private TransactionRecord transactionData;


    public final WsOkHttp3EventTraceData getData() {
        return this.data;
    }


    public final void setData(WsOkHttp3EventTraceData data) {
        this.data = data;
    }


    /**
     * The url must be non-null because startsWith is called on it. The flag is set only on API
     * levels above O for URLs starting with "https". Once set, it is never cleared.
     */
    public final void setForwardHttpsInAndroid9(final String url) {

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O && url.startsWith("https")) {
            forwardHttpsInAndroid9 = true;
        }
    }


    public final boolean isEnableCollect() {
        return enableCollect;
    }


    public final void setEnableCollect(boolean collect) {
        this.enableCollect = collect;
    }


    public final String getHostName() {
        return hostName;
    }


    public final String getEncodingType() {
        return encodingType;
    }


    private void setEncodingType(String contentEncoding) {
        this.encodingType = contentEncoding;
    }


    public final String getDestHost() {
        return destHost;
    }


    public final void setDestHost(String destHost) {
        this.destHost = destHost;
    }



    /**
     * ActionIdManager.init() runs before nextId(), so each transaction gets its deviceCode from an
     * initialised manager.
     */
    public WsTransactionState() {
        startTime = System.currentTimeMillis();
        ActionIdManager.init();
        deviceCode = ActionIdManager.nextId();
    }


    /**
     * Only takes effect if called before the first conversion, because timestamp and duration are
     * written into the record only when it is first built.
     */
    public final void resetStartTimeStamp(long startTime) {
        this.startTime = startTime;
    }



    public final long getDnsTime() {
        return dnsTime;
    }


    public final void setDnsTime(final long dnsTime) {
        this.dnsTime = dnsTime;
    }


    public final String getInetAllAddress() {
        return inetAllAddress;
    }


    public final void setInetAllAddress(final String inetAllAddress) {
        this.inetAllAddress = inetAllAddress;
    }


    public final String getReqTag() {
        return reqTag;
    }


    public final void setReqTag(final String reqTag) {
        this.reqTag = reqTag;
    }


    public final String getResTag() {
        return resTag;
    }


    public final void setResTag(final String resTag) {
        this.resTag = resTag;
    }


    public final long getConnect() {
        return connectTime;
    }


    public final void setConnect(final long connect) {
        this.connectTime = connect;
    }


    public final long getLastWriteTimeStamp() {
        return lastWriteTimeStamp;
    }


    public final void setLastWriteTimeStamp(final long lastWriteTimeStamp) {
        this.lastWriteTimeStamp = lastWriteTimeStamp;
    }


    public final long getSsl() {
        return sslTime;
    }


    /**
     * Adds to the current value rather than replacing it, so several handshake phases sum up. A
     * later setUrl with an https URL resets the sum to -1, which discards what was accumulated.
     */
    public final void setSsl(final long ssl) {
        this.sslTime = this.sslTime + ssl;
    }


    public final long getFistReadTimeStamp() {
        return firstReadTimeStamp;
    }


    public final void setFistReadTimeStamp(final long firstReadStamp) {
        this.firstReadTimeStamp = firstReadStamp;
    }


    public final void setLastReadTimeStamp(final long lastReadStamp) {
        this.lastReadTimeStamp = lastReadStamp;
    }



    /**
     * Accepted only while READY. Once the request is SENT the call is logged and ignored. The
     * value becomes the record's connection type.
     */
    final void setCarrier(String carrier) {
        if (isSent()) {
            ApmLog.w("[WSAPM]", "setCarrier(...) called on WsTransactionState in " + state.toString() + " state");
        } else {
            this.carrier = carrier;
        }
    }


    /**
     * Accepted only while READY. The value becomes the record's network type, which otherwise
     * falls back to DeviceInfo2.getWanType.
     */
    final void setWanType(String wanType) {
        if (isSent()) {
            ApmLog.w("[WSAPM]", "setWanType(...) called on WsTransactionState in " + state.toString() + " state");
        } else {
            this.wanType = wanType;
        }
    }

    /**
     * Accepted until COMPLETE. In the shown code the value only appears in toString.
     */
    public final void setAppData(String appData) {
        if (isComplete()) {
            ApmLog.w("[WSAPM]", "setAppData(...) called on WsTransactionState in " + state.toString() + " state");
        } else {
            this.appData = appData;
        }
    }

    /**
     * A null url is ignored, leaving the previous URL and host unchanged. setIsWebSocket must come
     * first, because the web socket rewrite is decided here.
     */
    public final void setUrl(final String url) {
        if (url == null) {
            return;
        }
        this.url = url;
        // The check matches "https" anywhere in the URL, not just in the scheme. The -1 marks SSL
        // time as pending so that setSsl sums from there.
        if(this.url.contains("https")){
            this.sslTime = -1L;
        }
        // The host is taken from the URL before the web socket rewrite, so hostName reflects the
        // caller's URL.
        this.hostName = Uri.parse(url).getHost();

        // web socket 的 url 需要进行处理
        if (url != null && this.isWebSocket) {
            this.url = DeviceInfo.toWebSocketUrl(url);
        }

    }

    /**
     * The first assignment stores the value in every state. The state check only decides whether a
     * warning is logged.
     */
    private void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
        if (isSent()) {
            ApmLog.w("[WSAPM]", "setHttpMethod(...) called on WsTransactionState in " + state.toString() + " state");
        } else {
            this.httpMethod = httpMethod;
        }
    }

    public final String getUrl() {
        return url;
    }

    private String getHttpMethod() {
        return httpMethod;
    }

    /**
     * Returns true if the request has been sent.
     *
     * @return true if the request has been sent, false otherwise
     */
    public final boolean isSent() {
        // Relies on the declaration order of State, so SENT and COMPLETE both count as sent.
        return state.ordinal() >= State.SENT.ordinal();
    }

    /**
     * Returns true if the transaction is completed, either successfully or unsuccessfully.
     *
     * @return true if the request has completed, false otherwise
     */
    public final boolean isComplete() {
        return state.ordinal() >= State.COMPLETE.ordinal();
    }

    /**
     * Ignored with a warning once COMPLETE, because the cached record would not pick the change
     * up.
     */
    final void setStatusCode(int statusCode) {
        if (isComplete()) {
            ApmLog.w("[WSAPM]", "setStatusCode(...) called on WsTransactionState in " + state.toString() + " state");
        } else {
            this.statusCode = statusCode;
        }
    }

    public final int getStatusCode() {
        return statusCode;
    }

    /**
     * Ignored with a warning once COMPLETE. Before that, any code other than 0 or 905 makes
     * isErrorOrFailure true.
     */
    public final void setErrorCode(int errorCode) {
        if (isComplete()) {
            ApmLog.w("[WSAPM]", "setErrorCode(...) called on WsTransactionState in " + state.toString() + " state");
        } else {
            this.errorCode = errorCode;
        }
    }

    /**
     * After completion the text goes straight into the cached record's extraInfo, if one was
     * built, and the errorType field itself stays unchanged.
     */
    public final void setErrorType(String errorType) {
        if (isComplete()) {
            if (null != transactionData) {
                transactionData.extraInfo = errorType;
            }
            // Logs the field, which still holds the value set before completion, not the argument.
            ApmLog.w("[WSAPM]", "setErrorType :  " + this.errorType);
        } else {
            this.errorType = errorType;
        }
    }

    public final int getErrorCode() {
        return errorCode;
    }

    /**
     * This is the only call that moves the state to SENT. After it, setCarrier, setWanType and
     * setHttpMethod start logging warnings.
     */
    public final void setBytesSent(long bytesSent) {
        if (isComplete()) {
            ApmLog.w("[WSAPM]", "setBytesSent(...) called on WsTransactionState in " + state.toString() + " state");
        } else {
            this.bytesSent = bytesSent;
            this.state = State.SENT;
        }
    }

    /**
     * Accepted until COMPLETE. Both setBytesSent and this setter are frozen by end().
     */
    public final void setBytesReceived(long bytesReceived) {
        if (isComplete()) {
            ApmLog.w("[WSAPM]", "setBytesReceived(...) called on WsTransactionState in " + state.toString() + " state");
        } else {
            this.bytesReceived = bytesReceived;
        }
    }

    public final long getBytesReceived() {
        return bytesReceived;
    }

    public final void setHttpType(String httpType) {
        this.httpType = httpType;
    }


    public final void setIsProxy(boolean p) {
        this.proxy = p;
    }

    public final boolean isProxy() {
        return this.proxy;
    }




    /**
     * The first call stamps endTime and marks the transaction COMPLETE. With collection disabled,
     * it takes the socket entry for reqTag so the registry does not keep it, and returns null. Any
     * later call skips that branch and goes straight to conversion, whatever enableCollect holds.
     */
    public final TransactionRecord end() {
        if (!isComplete()) {
            this.state = State.COMPLETE;
            this.endTime = System.currentTimeMillis();
            if (!enableCollect) {
                SocketRegistry.take(reqTag);
                return null;
            }
        }
        //转为TransactionData
        return toTransactionData();
    }

    /**
     * transaction state转成transaction data.
     *
     * @return 返回Transaction data
     */
    private TransactionRecord toTransactionData() {
        // Only a warning; conversion still proceeds for an incomplete transaction.
        if (!isComplete()) {
            ApmLog.w("[WSAPM]", "toTransactionData() called on incomplete WsTransactionState");
        }

        // Without a URL nothing is cached, so a later call after setUrl can still build the
        // record.
        if (url == null) {
            ApmLog.e("[WSAPM]", "Attempted to convert a WsTransactionState instance with no URL into a TransactionData");
            return null;
        }

        // Base values are written once. Everything after this block is re-applied on each call and
        // overwrites these base values.
        if (transactionData == null) {
            // 准备数据
            transactionData = new TransactionRecord();
            // Because this happens only once, changes to startTime after the first build do not
            // reach the record.
            transactionData.timestamp = startTime;
            transactionData.setMethod(httpMethod == null ? "unknown" : httpMethod);
            transactionData.setUrl(url);
            transactionData.setDnsTime(dnsTime);
            transactionData.setConnectTime(connectTime);
            // The base values have no send time. Only socket data or trace data can supply one,
            // and otherwise a 2xx clamp turns it into 0.
            transactionData.setSendTime(-1L);
            // Example: lastWrite 1000 and firstRead 1150 give a request time of 150. If either
            // stamp is missing or out of order, the value becomes -1.
            if (firstReadTimeStamp > 0 && lastWriteTimeStamp > 0 && firstReadTimeStamp > lastWriteTimeStamp) {
                transactionData.setRequestTime(firstReadTimeStamp - lastWriteTimeStamp);
            } else {
                transactionData.setRequestTime(-1L);
            }

            // Example: firstRead 1150 and lastRead 1400 give a response time of 250.
            if (firstReadTimeStamp > 0 && lastReadTimeStamp > 0 && lastReadTimeStamp > firstReadTimeStamp) {
                transactionData.setResponseTime(lastReadTimeStamp - firstReadTimeStamp);
            } else {
                transactionData.setResponseTime(-1L);
            }
            transactionData.setSslTime(sslTime);
            transactionData.setRemoteIp(destHost);
            // The explicitly set wanType and carrier take priority. Without an Application the
            // fallback is the string "unknown".
            Application app = ApmCore.getInstance().application;
            transactionData.setNetworkType(wanType != null ? wanType : app != null ? DeviceInfo2.getWanType(app) : "unknown");
            transactionData.setConnectionType(carrier != null ? carrier : app != null ? DeviceInfo2.getCarrier(app) : "unknown");
            transactionData.setBodySize(bytesReceived);
            // Example: status 200 with errorCode 905 reports 905. Status 0 with errorCode 12
            // reports 12, and status 404 reports 404.
            if (statusCode >= 200 && statusCode < 300 && errorCode == 905) {
                transactionData.setStatusCode(905);
            } else {
                transactionData.setStatusCode(statusCode != 0 ? statusCode : errorCode);
            }
            transactionData.contentType = contentType;
            transactionData.payload = "";
            transactionData.reqStamp = -1L;
            transactionData.resStamp = -1L;
            transactionData.referrer = httpType;
            // Stays 0 when endTime is not after startTime, for example when conversion runs before
            // end stamped endTime.
            transactionData.duration = endTime > startTime ? endTime - startTime : 0;
            transactionData.sessionId = actionId;
            transactionData.extraInfo = errorType;
            // 定义 web socket中的标识
            transactionData.resTag = resTag;
            transactionData.reqTag = reqTag;
            transactionData.isWebSocket = isWebSocket;
            transactionData.deviceCode = deviceCode;

        }

        // The overlays run in a fixed order: socket registry values, then trace data, then proxy
        // ConnectionStats. Each later source overwrites the earlier ones for the fields it sets.
        if (!TextUtils.isEmpty(url)) {
            // Re-parsed because the URL may have been rewritten for web sockets since setUrl.
            this.hostName = Uri.parse(url).getHost();

            // Each conversion fetches the entry for reqTag afresh. A null result or the forward
            // flag leaves the base timings in place.
            SocketRecord socketData = SocketRegistry.take(reqTag);
            if (null == socketData || forwardHttpsInAndroid9) {
                //没有拿取到数据
                ApmLog.i("[WSAPM]", "has no socket data or request is 302");
            } else {
                if (socketData.connectTime >= 0) {
                    transactionData.setConnectTime(socketData.connectTime);
                }

                if (socketData.receivingTime >= 0) {
                    transactionData.setResponseTime(socketData.receivingTime);
                }

                if (socketData.waitingTime >= 0) {
                    transactionData.setRequestTime(socketData.waitingTime);
                }

                if (socketData.sendTime >= 0) {
                    transactionData.setSendTime(socketData.sendTime);
                }

                // Body size is taken from the socket only for "JavaWS", and only when nothing
                // positive was recorded.
                if ((httpType.equals("JavaWS")) && (transactionData.bodySize <= 0 && socketData.bytesReceived > 0)) {
                    transactionData.setBodySize(socketData.bytesReceived);
                }

                if (!TextUtils.isEmpty(socketData.inetAddress)) {
                    transactionData.setRemoteIp(socketData.inetAddress);
                }

                // SSL time must be strictly positive to override, unlike the other socket timings,
                // which accept 0.
                if (socketData.sslTime > 0) {
                    transactionData.setSslTime(socketData.sslTime);
                }
            }
        }

        if (null != data) {
            // A completed transaction with no receiving time gets its receiving end stamped now,
            // so the response time can be computed.
            if (isComplete() && data.receiving() <= 0) {
                data.setReceivingEnd(System.currentTimeMillis());
            }
            // These trace values replace socket and base values even when they are negative. Only
            // the response time is guarded by a non-negative check.
            transactionData.setDnsTime(data.dns());
            transactionData.setSslTime(data.ssl());
            transactionData.setConnectTime(data.conn());
            transactionData.setSendTime(data.send());
            transactionData.setRequestTime(data.waiting());
            if (data.receiving() >= 0) {
                transactionData.setResponseTime(data.receiving());
            }
            transactionData.setRemoteIp(data.getHost());

            // Changes the field as well as the record, so the proxy suffix below is built on
            // "urlconn".
            if (data.isUrlConn()) {
                this.httpType = "urlconn";
                transactionData.referrer = "urlconn";
            }
        }

        if (null != transactionData) {
            ApmLog.d("[WSAPM]", "report [HTTP] : HostName " + this.hostName + " p " + this.proxy);

            // Read after the trace overlay so that it includes any switch to "urlconn".
            String httpTypeStr = httpType;

            if (proxy && !TextUtils.isEmpty(url)) {

                ConnectionStats urlInfo;
                if ((urlInfo = ConnectionStats.parse(url)) != null) {
                    // Proxy statistics replace DNS and connect times with firstTimestamp and
                    // lastTimestamp respectively.
                    transactionData.setDnsTime(urlInfo.firstTimestamp);
                    transactionData.setConnectTime(urlInfo.lastTimestamp);
                    // A proxy status above 900 replaces the reported status. If the own status is
                    // 502 and the proxy status is above 600, only the remark is copied. An empty
                    // remark or "-" is never copied.
                    if (urlInfo.status > 900) {
                        transactionData.setStatusCode(urlInfo.status);
                        if (!TextUtils.isEmpty(urlInfo.remark) && !"-".equals(urlInfo.remark)) {
                            transactionData.extraInfo = urlInfo.remark;
                        }
                    } else if (statusCode == 502 && urlInfo.status > 600) {
                        if (!TextUtils.isEmpty(urlInfo.remark) && !"-".equals(urlInfo.remark)) {
                            transactionData.extraInfo = urlInfo.remark;
                        }
                    }

                    // Overwrites the field itself, so the proxy address persists into later
                    // conversions.
                    destHost = urlInfo.address;

                    transactionData.setRemoteIp(destHost);

                    // A proxied request gets httpType plus "-" plus the proxy suffix. If no
                    // ConnectionStats matches the URL, a bare trailing "-" still marks it as proxied.
                    if (httpTypeStr != null) {
                        httpTypeStr = httpTypeStr + "-" + urlInfo.route;
                    } else {
                        httpTypeStr = "-" + urlInfo.route;
                    }

                } else {
                    // Example: with no matching stats, an httpType of "okhttp3" becomes
                    // "okhttp3-".
                    httpTypeStr = httpTypeStr != null
                            ? httpTypeStr + "-" : "-";
                }
            }
            // Only successful or informational statuses get negative timings zeroed. A 404 keeps
            // its -1 markers.
            if (transactionData.statusCode >= 100 && transactionData.statusCode < 300) {
                if (transactionData.dnsTime < 0) {
                    transactionData.setDnsTime(0L);
                }
                if (transactionData.connectTime < 0) {
                    transactionData.setConnectTime(0L);
                }
                if (transactionData.sendTime < 0) {
                    transactionData.setSendTime(0L);
                }
                if (transactionData.requestTime < 0) {
                    transactionData.setRequestTime(0L);
                }
                if (transactionData.responseTime < 0) {
                    transactionData.setResponseTime(0L);
                }
                if (transactionData.sslTime < 0) {
                    transactionData.setSslTime(0L);
                }
            }

            // Assigned on every call, so the latest contentType and httpTypeStr win even for a
            // cached record.
            transactionData.contentType = contentType;
            transactionData.referrer = httpTypeStr;
        }


        return transactionData;
    }

    /**
     * Performs the same socket overlay as the conversion. transactionData must already be built,
     * because it is written to unconditionally.
     */
    private void applySocketData(SocketRecord socketData) {

        if (null == socketData || forwardHttpsInAndroid9) {
            //没有拿取到数据
            ApmLog.i("[WSAPM]", "has no socket data or request is 302");
        } else {
            if (socketData.connectTime >= 0) {
                transactionData.setConnectTime(socketData.connectTime);
            }

            if (socketData.receivingTime >= 0) {
                transactionData.setResponseTime(socketData.receivingTime);
            }

            if (socketData.waitingTime >= 0) {
                transactionData.setRequestTime(socketData.waitingTime);
            }

            if (socketData.sendTime >= 0) {
                transactionData.setSendTime(socketData.sendTime);
            }

            if ((httpType.equals("JavaWS")) && (transactionData.bodySize <= 0 && socketData.bytesReceived > 0)) {
                transactionData.setBodySize(socketData.bytesReceived);
            }

            if (!TextUtils.isEmpty(socketData.inetAddress)) {
                transactionData.setRemoteIp(socketData.inetAddress);
            }

            if (socketData.sslTime > 0) {
                transactionData.setSslTime(socketData.sslTime);
            }
        }

    }

    /**
     * Performs the same trace overlay as the conversion. transactionData must be non-null whenever
     * data is present.
     */
    private void applyTraceData() {
        if (null != data) {
            if (isComplete() && data.receiving() <= 0) {
                data.setReceivingEnd(System.currentTimeMillis());
            }
            transactionData.setDnsTime(data.dns());
            transactionData.setSslTime(data.ssl());
            transactionData.setConnectTime(data.conn());
            transactionData.setSendTime(data.send());
            transactionData.setRequestTime(data.waiting());
            if (data.receiving() >= 0) {
                transactionData.setResponseTime(data.receiving());
            }
            transactionData.setRemoteIp(data.getHost());

            if (data.isUrlConn()) {
                this.httpType = "urlconn";
                transactionData.referrer = "urlconn";
            }
        }
    }

    /**
     * Performs the same proxy overlay, 2xx clamping and final referrer assignment as the
     * conversion. It does nothing when no record has been built.
     */
    private void reportHttpLog() {
        if (null != transactionData) {
            ApmLog.d("[WSAPM]", "report [HTTP] : HostName " + this.hostName + " p " + this.proxy);

            String httpTypeStr = httpType;

            if (proxy && !TextUtils.isEmpty(url)) {

                ConnectionStats urlInfo;
                if ((urlInfo = ConnectionStats.parse(url)) != null) {
                    transactionData.setDnsTime(urlInfo.firstTimestamp);
                    transactionData.setConnectTime(urlInfo.lastTimestamp);
                    if (urlInfo.status > 900) {
                        transactionData.setStatusCode(urlInfo.status);
                        if (!TextUtils.isEmpty(urlInfo.remark) && !"-".equals(urlInfo.remark)) {
                            transactionData.extraInfo = urlInfo.remark;
                        }
                    } else if (statusCode == 502 && urlInfo.status > 600) {
                        if (!TextUtils.isEmpty(urlInfo.remark) && !"-".equals(urlInfo.remark)) {
                            transactionData.extraInfo = urlInfo.remark;
                        }
                    }

                    destHost = urlInfo.address;

                    transactionData.setRemoteIp(destHost);

                    if (httpTypeStr != null) {
                        httpTypeStr = httpTypeStr + "-" + urlInfo.route;
                    } else {
                        httpTypeStr = "-" + urlInfo.route;
                    }

                } else {
                    httpTypeStr = httpTypeStr != null
                            ? httpTypeStr + "-" : "-";
                }
            }
            if (transactionData.statusCode >= 100 && transactionData.statusCode < 300) {
                if (transactionData.dnsTime < 0) {
                    transactionData.setDnsTime(0L);
                }
                if (transactionData.connectTime < 0) {
                    transactionData.setConnectTime(0L);
                }
                if (transactionData.sendTime < 0) {
                    transactionData.setSendTime(0L);
                }
                if (transactionData.requestTime < 0) {
                    transactionData.setRequestTime(0L);
                }
                if (transactionData.responseTime < 0) {
                    transactionData.setResponseTime(0L);
                }
                if (transactionData.sslTime < 0) {
                    transactionData.setSslTime(0L);
                }
            }

            transactionData.contentType = contentType;
            transactionData.referrer = httpTypeStr;
        }
    }

    /**
     * Re-parses the host from the given url and applies the socket overlay. An empty or null url
     * returns before the registry is touched.
     */
    private void applyUrlSocketData(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        this.hostName = Uri.parse(url).getHost();

        SocketRecord socketData = SocketRegistry.take(reqTag);
        if (null == socketData || forwardHttpsInAndroid9) {
            //没有拿取到数据
            ApmLog.i("[WSAPM]", "has no socket data or request is 302");
        } else {
            if (socketData.connectTime >= 0) {
                transactionData.setConnectTime(socketData.connectTime);
            }

            if (socketData.receivingTime >= 0) {
                transactionData.setResponseTime(socketData.receivingTime);
            }

            if (socketData.waitingTime >= 0) {
                transactionData.setRequestTime(socketData.waitingTime);
            }

            if (socketData.sendTime >= 0) {
                transactionData.setSendTime(socketData.sendTime);
            }

            if ((httpType.equals("JavaWS")) && (transactionData.bodySize <= 0 && socketData.bytesReceived > 0)) {
                transactionData.setBodySize(socketData.bytesReceived);
            }

            if (!TextUtils.isEmpty(socketData.inetAddress)) {
                transactionData.setRemoteIp(socketData.inetAddress);
            }

            if (socketData.sslTime > 0) {
                transactionData.setSslTime(socketData.sslTime);
            }
        }

    }

    public final String getContentType() {
        return contentType;
    }


    public final void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Example: status 302 with errorCode 0 is not a failure. Status 101, status 500, or errorCode
     * 12 each count as one.
     */
    public final boolean isErrorOrFailure() {
        return hasErrorStatus() || hasErrorCode();
    }

    public final String getActionId() {
        return actionId;
    }

    public final void setActionId(String actionId) {
        this.actionId = actionId;
    }

    /**
     * 设置是否是 web socket.
     */
    public final void setIsWebSocket(boolean socket) {
        this.isWebSocket = socket;
    }

    private boolean hasErrorCode() {
        return isErrorCodeSet(errorCode);
    }


    private boolean hasErrorStatus() {
        return isStatusFailed(statusCode);
    }

    /**
     * Example: 905 returns false and 7 returns true.
     */
    private static boolean isErrorCodeSet(int code) {
        // 0 和 905 不算错误码
        return (code != 0 && code != 905);
    }

    /**
     * Codes from 200 to 399 pass, and 0 means not set. Negative codes and codes from 1 to 199
     * count as failed.
     */
    private static boolean isStatusFailed(int code) {
        return code >= 400 || (code < 200 && code != 0);
    }

    @Override
    public final String toString() {
        // Lists only the basic fields. Timings, tags and the cached record are not included.
        return "WsTransactionState{" +
                "url='" + url + '\'' +
                ", httpMethod='" + httpMethod + '\'' +
                ", statusCode=" + statusCode +
                ", errorCode=" + errorCode +
                ", bytesSent=" + bytesSent +
                ", bytesReceived=" + bytesReceived +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", appData='" + appData + '\'' +
                ", carrier='" + carrier + '\'' +
                ", wanType='" + wanType + '\'' +
                ", state=" + state +
                ", contentType='" + contentType +
                '}';
    }

    /**
     * The declaration order defines the progression that isSent and isComplete compare by ordinal,
     * so reordering the constants changes their results.
     */
    enum State {
        READY,
        SENT,
        COMPLETE
    }

}
