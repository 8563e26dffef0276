/*
 * Builds HTTP records for resource timing entries. The no-argument constructor instead gives an
 * empty record that ErrorReporter fills for load failures. Entry times are relative to the page's
 * timeOrigin, so the absolute timestamp is timeOrigin plus the entry start. Phases go through
 * TransactionRecord's clamping setters, and any exception is caught and printed, which leaves
 * later fields at their defaults.
 */
package com.alberio.apm.core.report.http;

import android.app.Application;
import android.text.TextUtils;

import com.alberio.apm.agent.impl.instrumentation.WsJavaScriptBridge;
import com.alberio.apm.core.config.ApmCore;
import com.alberio.apm.core.crypto.DeviceInfo2;

import java.util.Arrays;

import org.json.JSONObject;

public final class ResourceRecord extends TransactionRecord
{
    private static final String[] initiatorTypes = new String[] { "link", "script", "img", "iframe", "css", "xmlhttprequest", "fetch", "unknown" };
    private JSONObject timing;

    /**
     * Leaves timing null, so every field keeps TransactionRecord's defaults until the caller sets
     * it.
     */
    public ResourceRecord()
    {
    }

    public ResourceRecord(WsJavaScriptBridge.WebViewState webViewState, JSONObject timing, long timeOrigin)
    {
        this.timing = timing;
        try
        {
            Application app = ApmCore.getInstance().application;
            long start = this.timing.optLong("fetchStart");
            if (start == 0L){
                start = this.timing.optLong("startTime");
            }
            // With timeOrigin 1,000,000 and fetchStart 250 the timestamp is 1,000,250. A 0
            // fetchStart falls back to startTime.
            this.timestamp = (timeOrigin + start);
            setUrl(this.timing.optString("name", "unknown"));
            String methodInfo = webViewState.getMethodInfo(this.url);
            setMethod(methodInfo != null ? methodInfo : "GET");
            long l1 = this.timing.optLong("domainLookupEnd");
            long l2 = this.timing.optLong("domainLookupStart");
            setDnsTime(l1 - l2);
            setRedirectTime(0L);
            long responseStart = this.timing.optLong("responseStart");
            l2 = this.timing.optLong("requestStart");
            setRequestTime(responseStart - l2);
            // A missing responseEnd reads as -1 and selects the first case, which uses duration (0
            // if missing, -1 if negative). Otherwise the span starts at responseStart, or at the
            // entry start when responseStart is 0, so start 250, responseStart 300 and responseEnd
            // 400 give 100.
            long responseEnd = this.timing.optLong("responseEnd", -1L);
            if (responseEnd < 0L) {
                l1 = this.timing.optLong("duration");
                if (l1 < 0L) {
                    l1 = -1L;
                }
                setResponseTime(l1);
            }
            else if (responseStart != 0)
            {
                setResponseTime(responseEnd - responseStart);
            }
            else
            {
                setResponseTime(responseEnd - start);
            }
            l1 = this.timing.optLong("connectStart");
            l2 = this.timing.optLong("connectEnd");
            long l3 = this.timing.optLong("secureConnectionStart");
            // A non-zero secureConnectionStart splits the connect span into TCP and SSL parts, as
            // in NavigationRecord.
            if (l3 == 0L)
            {
                setConnectTime(l2 - l1);
                setSslTime(0L);
            }
            else
            {
                setConnectTime(l3 - l1);
                setSslTime(l2 - l3);
            }
            setRemoteIp("");
            if (app != null)
            {
                setNetworkType(DeviceInfo2.getNetworkName(app));
                setConnectionType(DeviceInfo2.getOperatorCode(app));
            }
            setBodySize(this.timing.optLong("encodedBodySize"));
            setStatusCode(200);
            applyInitiatorType(this.timing.optString("initiatorType", "unknown"));
            this.startTime = this.timing.optLong("startTime", -1L);
            // This duration read defaults to -1, unlike the 0 used for the response time above.
            // Without a duration value, it falls back to responseEnd minus start, or to -1 when
            // responseEnd is missing or earlier.
            l1 = this.timing.optLong("duration", -1L);
            if (l1 < 0L) {
                this.duration = responseEnd >= start ? responseEnd - start : -1L;
            }
            else
            {
                this.duration = l1;
            }
            computeBlockTime();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // Known types are kept (xhr and fetch both become "xhr"), anything else becomes "other"
    private void applyInitiatorType(String type)
    {
        // An empty or null type becomes unknown, which is listed and so survives the check below.
        if (TextUtils.isEmpty(type)) {
            type = "unknown";
        }
        // Membership is tested against the listed names, so only a full listed name passes.
        if (!Arrays.asList(initiatorTypes).contains(type)) {
            type = "other";
        }
        // Only xmlhttprequest and fetch turn into xhr. An input already spelled xhr is not listed
        // and becomes other, and matching is case-sensitive, so IMG also becomes other.
        if (("xmlhttprequest".equals(type)) || ("fetch".equals(type))) {
            type = "xhr";
        }
        this.initiatorType = type;
    }

    /**
     * Block time is the part of requestStart not spent redirecting, in DNS or connecting.
     * requestStart 120, redirectStart 0, DNS 10 to 30 and connect 30 to 80 give 120 - 0 - 20 - 50
     * = 50.
     */
    private void computeBlockTime() {

        if (this.timing == null) {
            return;
        } else {
            // ----- begin gather timing data from JSONObject -----
            long requestStart= this.timing.optLong("requestStart", 0L);
            long redirectStart= this.timing.optLong("redirectStart", 0L);
            long domainLookupStart= this.timing.optLong("domainLookupStart", 0L);
            long domainLookupEnd = this.timing.optLong("domainLookupEnd", 0L);
            long connectStart = this.timing.optLong("connectStart", 0L);
            long connectEnd  = this.timing.optLong("connectEnd", 0L);
            // ----- end gather timing data from JSONObject -----
            if (requestStart > -1L) {
                //requestStart - redirectStart - ((domainLookupEnd - domainLookupStart) + (connectEnd - connectStart))
                long blockTime = requestStart - redirectStart
                    - (domainLookupEnd-domainLookupStart)
                    - (connectEnd - connectStart);
                // A negative result is stored as -1, and a negative requestStart skips this step
                // and keeps the -1 default.
                this.blockTime = (blockTime < 0L ? -1L : blockTime);
            }
        }
    }
}
