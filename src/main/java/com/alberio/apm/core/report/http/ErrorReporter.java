/*
 * Turns WebView load failures and page timing data into report records. Each failure entry point
 * builds a resource-level record through reportResourceError. When the failing URL is the main
 * frame, it also builds a page-level record through reportError, whose data submitRecord then
 * reports or caches. Resource records pass only when either snapshot switch is on or the collect
 * engine accepts the URL, and while the pre-start snapshot switch is on they are cached in
 * AgentState instead of reported. JavaScript timing and resource batches are parsed on
 * ScheduledRunner rather than on the calling thread.
 */
package com.alberio.apm.core.report.http;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.alberio.apm.agent.impl.instrumentation.WsHttpCollectEngine;
import com.alberio.apm.agent.impl.instrumentation.WsJavaScriptBridge;
import com.alberio.apm.agent.impl.instrumentation.WsWebViewInstrumentation;
import com.alberio.apm.core.ApmLog;
import com.alberio.apm.core.async.ScheduledRunner;
import com.alberio.apm.core.config.ApmCore;
import com.alberio.apm.core.crypto.DeviceInfo;
import com.alberio.apm.core.crypto.DeviceInfo2;
import com.alberio.apm.core.engine.ActionIdManager;
import com.alberio.apm.core.engine.AgentState;
import com.alberio.apm.core.engine.ApmDataReporter;
import com.alberio.apm.core.webtiming.WebPageCollectData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ErrorReporter {

    /**
     * Handles a failure that arrives with a URL and method but no request object. On API levels
     * below 21 the given method is replaced by unknown before it reaches the record.
     */
    private static void reportLoadError(String mainFrameUrl, WebView webView, int errorCode, String url, String method, String pageUrl, String referrer) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            method = "unknown";
        }
        getBridge(webView);
        reportResourceError(webView.getContext(), url, method, errorCode, pageUrl, referrer);
        // Main-frame status comes from exact string equality with mainFrameUrl, so url must be
        // non-null. webView must also be non-null for getContext above, even though getBridge
        // accepts null.
        if (url.equals(mainFrameUrl))
        {
            reportError(url, errorCode, pageUrl);
        }
    }

    /**
     * Same flow as reportLoadError, but the method, error code and main-frame flag come from the
     * request and error objects, and the error getters need API 23.
     */
    @RequiresApi(api = 23)
    private static void reportRequestError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError, String pageUrl, String referrer)
    {
        String url = webResourceRequest.getUrl().toString();
        getBridge(webView);
        reportResourceError(webView.getContext(), url, webResourceRequest.getMethod(), webResourceError.getErrorCode(), pageUrl, referrer);
        if (webResourceRequest.isForMainFrame())
        {
            reportError(url, webResourceError.getErrorCode(), pageUrl);
        }
    }

    /**
     * The HTTP status is used as the error code. mapErrorCode only rewrites the listed negative
     * codes, so a status such as 404 is reported as 404 in the resource record and, for the main
     * frame, in the page record.
     */
    @RequiresApi(api = 21)
    private static void reportHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse, String pageUrl, String referrer)
    {
        String url = webResourceRequest.getUrl().toString();
        getBridge(webView);
        reportResourceError(webView.getContext(), url, webResourceRequest.getMethod(), webResourceResponse.getStatusCode(), pageUrl, referrer);
        if (webResourceRequest.isForMainFrame())
        {
            reportError(url, webResourceResponse.getStatusCode(), pageUrl);
        }
    }

    /**
     * Uses the fixed code 907, which mapErrorCode returns unchanged, for both the resource record
     * and the main-frame record.
     */
    private static void reportInterceptError(String mainFrameUrl, WebView webView, String url, String method, String pageUrl, String referrer)
    {
        getBridge(webView);
        reportResourceError(webView.getContext(), url, method, 907, pageUrl, referrer);
        if (url.equals(mainFrameUrl)) {
            reportError(url, 907, pageUrl);
        }
    }

    private static void reportJsTiming(final WsJavaScriptBridge.WebViewState webViewState, final String url, final String timingJson, final String pageUrl, final String referrer)
    {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Passes when either snapshot switch is on or the collect engine accepts this URL, the
        // same gate reportResourceError uses.
        if ((!AgentState.getInstance().preStartConfig.networkSwitchSnapshot) && (!ApmCore.getInstance().switches.networkSwitchSnapshot) && (!WsHttpCollectEngine.getInstance().enableSingleNetworkCollect(url))) {
            return;
        }
        ScheduledRunner.submit(new Runnable()
        {
            @Override
            public final void run()
            {
                try
                {
                    // Parsing happens on the runner thread. A malformed timing string throws
                    // JSONException, which is only logged, so that navigation produces no record.
                    JSONObject timing = new JSONObject(timingJson);
                    TransactionRecord record = new NavigationRecord(webViewState, url, timing);
                    record.pageUrl = pageUrl;
                    record.referrer = referrer;
                    DeviceInfo.getUrlHost(url);
                    ActionIdManager.getInstance();
                    record.sessionId = ActionIdManager.getLastActionId();
                    // With the pre-start snapshot switch on, the record is cached and the return
                    // skips the direct report.
                    if (AgentState.getInstance().preStartConfig.networkSwitchSnapshot)
                    {
                        AgentState.getInstance().cacheData(record);
                        return;
                    }
                    ApmDataReporter.getInstance().report(record);
                }
                catch (JSONException e)
                {
                    ApmLog.w("[WSAPM]", "reportJsTiming error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Unlike reportJsTiming there is no empty-URL check. timeOrigin is handed to each
     * ResourceRecord so its relative timings can become absolute timestamps.
     */
    private static void reportJsResource(final WsJavaScriptBridge.WebViewState webViewState, String url, final String resourcesJson, final String pageUrl, final String referrer, final long timeOrigin)
    {
        if ((!AgentState.getInstance().preStartConfig.networkSwitchSnapshot) && (!ApmCore.getInstance().switches.networkSwitchSnapshot) && (!WsHttpCollectEngine.getInstance().enableSingleNetworkCollect(url))) {
            return;
        }
        ScheduledRunner.submit(new Runnable()
        {
            @Override
            public final void run()
            {
                try
                {
                    ActionIdManager.getInstance();
                    // The session id is read once, so every resource in one batch shares it even
                    // if the last action changes during the loop.
                    String sessionId = ActionIdManager.getLastActionId();
                    JSONArray resources = new JSONArray(resourcesJson);
                    // Entries are handled one at a time. An entry that is not an object throws and
                    // ends the loop, so earlier entries are already reported or cached and later
                    // ones are dropped.
                    for (int i = 0; i < resources.length(); i++)
                    {
                        JSONObject timing = resources.getJSONObject(i);
                        String name = timing.optString("name");
                        if (name == null) {
                            continue;
                        }
                        DeviceInfo.getUrlHost(name);
                        TransactionRecord record = new ResourceRecord(webViewState, timing, timeOrigin);
                        record.pageUrl = pageUrl;
                        record.referrer = referrer;
                        record.sessionId = sessionId;
                        if (AgentState.getInstance().preStartConfig.networkSwitchSnapshot)
                        {
                            AgentState.getInstance().cacheData(record);
                        }
                        else
                        {
                            ApmDataReporter.getInstance().report(record);
                        }
                    }
                }
                catch (JSONException e)
                {
                    ApmLog.w("[WSAPM]", "reportJsResource error: " + e.getMessage());
                }
                // These clean-ups sit outside the try, so they run after every batch, including
                // one whose JSON failed to parse.
                webViewState.removeMethodInfoByType("xhr");
                webViewState.removeExpiredMethodInfo();
            }
        });
    }

    private static void submitRecord(WebPageCollectData webPageCollectData) {

        // With webViewEnabled the data is reported directly. Otherwise it is cached only when
        // webViewEnabled is set (pre-start), and dropped if neither holds.
        if (ApmCore.getInstance().switches.webViewEnabled) {
            ApmDataReporter.getInstance().report(webPageCollectData);
            return;
        }
        if (AgentState.getInstance().preStartConfig.webViewEnabled) {
            AgentState.getInstance().cacheData(webPageCollectData);
        }
    }

    /**
     * Rewrites the listed negative codes into 9xx values and returns every other code unchanged.
     * -2 gives 901, -6 gives 902, -8 gives 903, -10 and -12 give 904, and -4, -5 and -11 give 907,
     * while 200 or 907 come back as they are.
     */
    public static int mapErrorCode(int errorCode) {

        int value = errorCode;

        if (errorCode == -12) {
            value = 904;
        } else {

            if ((errorCode != -4) && (errorCode != -5)) {

                if (errorCode == -6) {
                    return 902;
                } else if ((errorCode == -11)) {
                    return 907;
                } else if (errorCode == -2) {
                    return 901;
                } else if (errorCode == -8) {
                    return 903;
                } else if (errorCode == -10) {
                    value = 904;
                }
            } else {
                return 907;
            }
        }
        return value;
    }

    /**
     * Builds a zero-body ResourceRecord stamped with the current time and the mapped error code.
     * It then caches the record while the pre-start snapshot switch is on and reports it
     * otherwise.
     */
    public static void reportResourceError(Context context, String url, String method, int errorCode, String pageUrl, String referrer) {

        if (!AgentState.getInstance().preStartConfig.networkSwitchSnapshot && !ApmCore.getInstance().switches.networkSwitchSnapshot && !WsHttpCollectEngine.getInstance().enableSingleNetworkCollect(url))
        {
            return;
        }
        ResourceRecord record = new ResourceRecord();
        record.timestamp = System.currentTimeMillis();
        record.setUrl(url);
        // A null method becomes GET, while an empty one later becomes unknown inside setMethod.
        record.setMethod(method != null ? method : "GET");
        // Without a context, network and connection type keep their unknown defaults.
        if (context != null)
        {
            record.setNetworkType(DeviceInfo2.getNetworkName(context));
            record.setConnectionType(DeviceInfo2.getOperatorCode(context));
        }
        record.setBodySize(0L);
        record.setStatusCode(mapErrorCode(errorCode));
        record.pageUrl = pageUrl;
        record.referrer = referrer;
        ActionIdManager.getInstance();
        // The session id is the last action id at the moment of the failure.
        record.sessionId = ActionIdManager.getLastActionId();
        if (AgentState.getInstance().preStartConfig.networkSwitchSnapshot)
        {
            AgentState.getInstance().cacheData(record);
            return;
        }
        ApmDataReporter.getInstance().report(record);
    }

    public static void reportError(String url, int errorCode, String pageUrl) {
        // Passing this gate hands the data to submitRecord, which caches it when only
        // webViewEnabled is set (pre-start).
        if ((!ApmCore.getInstance().switches.webViewEnabled) && (!AgentState.getInstance().preStartConfig.webViewEnabled)) {
            return;
        }
        WebPageCollectData webPageCollectData = new WebPageCollectData(url);
        webPageCollectData.source = pageUrl;
        // The status goes through the same mapping, so a main-frame code of -2 is stored as 901.
        webPageCollectData.status = mapErrorCode(errorCode);
        submitRecord(webPageCollectData);
    }

    /**
     * Looks up the bridge stored as a view tag under the instrumentation's key. Returns null for a
     * null view or for a tag of any other type.
     */
    public static WsJavaScriptBridge getBridge(WebView webView) {

        if (webView == null)
        {
            return null;
        }
        Object tag = webView.getTag(WsWebViewInstrumentation.JAVA_SCRIPT_BRIDGE_FLAG);
        if ((tag instanceof WsJavaScriptBridge)) {
            return (WsJavaScriptBridge)tag;
        }
        return null;
    }

}
