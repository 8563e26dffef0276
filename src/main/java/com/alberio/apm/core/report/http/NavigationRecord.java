/*
 * Builds an HTTP record for a page navigation from a navigation timing JSON object. Each phase is
 * the difference of two timestamps passed through TransactionRecord's clamping setters, and keys
 * read with optLong default to 0 when missing. Any exception is caught and printed, which leaves
 * the fields after the failure at their defaults.
 */
package com.alberio.apm.core.report.http;

import android.app.Application;

import com.alberio.apm.agent.impl.instrumentation.WsJavaScriptBridge;
import com.alberio.apm.core.config.ApmCore;
import com.alberio.apm.core.crypto.DeviceInfo2;

import org.json.JSONObject;

public final class NavigationRecord extends TransactionRecord {

    private String url2;
    private JSONObject timing;

    public NavigationRecord(WsJavaScriptBridge.WebViewState webViewState, String url2, JSONObject timing) {

        this.url2 = url2;
        this.timing = timing;
        try
        {
            setUrl(url2);

            String str = webViewState.getMethodInfo(url2);
            setMethod(str != null ? str : "GET");

            // fetchStart is the start point, falling back to navigationStart when it is 0 or
            // missing, and it also becomes the absolute timestamp.
            long l = timing.optLong("fetchStart");
            if (l == 0L) {
                l = timing.optLong("navigationStart");
            }
            this.timestamp = l;
            long DomainLookupEnd = timing.optLong("domainLookupEnd");
            long DomainLookupStart = timing.optLong("domainLookupStart");
            setDnsTime(DomainLookupEnd - DomainLookupStart);

            setRedirectTime(0L);
            long ResponseStart = timing.optLong("responseStart");
            long requestStart = timing.optLong("requestStart");
            setRequestTime(ResponseStart - requestStart);

            long ResponseStart1 = timing.optLong("responseStart");
            long ResponseEnd = timing.optLong("responseEnd");
            // Without responseStart the response phase is measured from the start point.
            // fetchStart 1000 and responseEnd 1500 give 500, while a responseStart of 1200 would
            // give 300.
            if (ResponseStart1 == 0)
            {
                setResponseTime(ResponseEnd - l);
            }
            else
            {
                setResponseTime(ResponseEnd - ResponseStart1);
            }
            long ConnectStart = timing.optLong("connectStart");
            long ConnectEnd = timing.optLong("connectEnd");
            long SecureConnectionStart = timing.optLong("secureConnectionStart");
            // When secureConnectionStart is set, the connect span is split. connectStart 100,
            // secureConnectionStart 150 and connectEnd 250 give connect 50 and SSL 100.
            if (SecureConnectionStart == 0L)
            {
                setConnectTime(ConnectEnd - ConnectStart);
                setSslTime(0L);
            }
            else
            {
                setConnectTime(SecureConnectionStart - ConnectStart);
                setSslTime(ConnectEnd - SecureConnectionStart);
            }
            setRemoteIp("");
            Application app = ApmCore.getInstance().application;

            if (app != null) {
                setNetworkType(DeviceInfo2.getNetworkName(app));
                setConnectionType(DeviceInfo2.getOperatorCode(app));
            }
            setBodySize(timing.optLong("encodedBodySize"));
            setStatusCode(200);
            this.initiatorType = "navigation";

            // Navigation records carry no start or block time, so both are set to -1.
            this.startTime = (-1L);
            this.blockTime = (-1L);

            // Duration runs from the start point to responseEnd, or is -1 when responseEnd is
            // earlier, for example when it is missing and reads as 0.
            this.duration = ResponseEnd >= l ? ResponseEnd - l : -1L;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
