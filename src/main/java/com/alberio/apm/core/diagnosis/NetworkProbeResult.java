/*
 * Holds one probe's HTTP outcome: target, status and per-phase timings, where -1 means not
 * measured. An instance starts from fixed defaults, can be copied from a CollectBean, and is
 * written to and read from JSON using short keys (dns, conn, send, wait, recv, tls) that differ
 * from the field names.
 */
package com.alberio.apm.core.diagnosis;

import com.alberio.apm.core.collect.CollectBean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 采集的单条探测结果数据.
 */
public final class NetworkProbeResult implements JsonConvertible {
    private static final String UNKNOWN = "unknown";
    /**
     * Codes for acc; the report only tests for 1, which marks the host as an accelerated-service
     * IP, and acc itself starts at -1, which is none of these.
     */
    public static final int ACC_DIRECT = 0;
    public static final int ACC_ACCELERATED = 1;
    public static final int ACC_UNKNOWN = 2;

    public String url = UNKNOWN;
    public String destHost = UNKNOWN;
    public String time = UNKNOWN;
    public int status = -1;
    public String method = "GET";
    public String contentType = "text/xml;charset=gbk";
    public long dnsTime = -1;
    public long connTime = -1;
    public long sendTime = -1;
    public long waitTime = -1;
    public long recvTime = -1;
    public int contentLength = -1;
    public long tlsTime = -1;
    public String failReason = "";

    /**
     * 原始数据
     */
    private CollectBean source;

    /**
     * 加速服务标识, 1 表示目标为加速服务IP
     */
    public int acc = -1;

    public NetworkProbeResult() {
    }

    /**
     * 由采集数据转换为结果对象
     */
    public NetworkProbeResult(CollectBean collectBean) {
        source = collectBean;
        // copyFrom does not touch acc, so it stays -1 until set separately.
        copyFrom(collectBean);
    }

    private void copyFrom(CollectBean collectBean) {
        this.url = collectBean.detectUrlSource;
        this.destHost = collectBean.destHost;
        this.time = collectBean.time;
        this.status = collectBean.status;
        this.method = collectBean.method;
        this.contentType = collectBean.contentType;
        this.dnsTime = collectBean.dns;
        this.connTime = collectBean.conn;
        this.sendTime = collectBean.sendTime;
        this.waitTime = collectBean.waitTime;
        this.recvTime = collectBean.recvTime;
        this.contentLength = collectBean.contentLength;
        this.tlsTime = collectBean.tls;
        this.failReason = collectBean.remark;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jo = new JSONObject();

        // These keys must match the ones fromJson reads.
        jo.put("url", url);
        jo.put("destHost", destHost);
        jo.put("time", time);
        jo.put("status", status);
        jo.put("method", method);
        jo.put("contentType", contentType);
        jo.put("dns", dnsTime);
        jo.put("conn", connTime);
        jo.put("send", sendTime);
        jo.put("wait", waitTime);
        jo.put("recv", recvTime);
        jo.put("contentLength", contentLength);
        jo.put("tls", tlsTime);
        jo.put("failReason", failReason);
        jo.put("acc", acc);
        return jo;
    }

    @Override
    public void fromJson(JSONObject from) {
        url = from.optString("url", UNKNOWN);
        destHost = from.optString("destHost", UNKNOWN);
        time = from.optString("time", UNKNOWN);
        status = from.optInt("status", -1);
        method = from.optString("method", "GET");
        // A missing contentType key gives "unknown", not the "text/xml;charset=gbk" that a new
        // instance starts with.
        contentType = from.optString("contentType", "unknown");
        // Timing keys are read with optInt and widened to long; a missing key gives -1, the
        // not-measured marker.
        dnsTime = from.optInt("dns", -1);
        connTime = from.optInt("conn", -1);
        sendTime = from.optInt("send", -1);
        waitTime = from.optInt("wait", -1);
        recvTime = from.optInt("recv", -1);
        contentLength = from.optInt("contentLength", -1);
        tlsTime = from.optInt("tls", -1);
        failReason = from.optString("failReason", "");
        acc = from.optInt("acc", -1);
    }
}
