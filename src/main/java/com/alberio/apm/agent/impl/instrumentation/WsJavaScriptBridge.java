/*
 * Bridges page-side JavaScript into the monitoring agent: a WebView calls the @JavascriptInterface
 * methods with page timings, resource timings, JS errors and request methods. Errors and timing
 * for the current page accumulate in one WebPageCollectData under lock. logJsTiming completes it
 * and then reports or caches it. Timing and resource events also become scheduled tasks that get
 * the shared WebViewState and the current httpType. WebViewState keeps per-URL request-method
 * entries that expire after 30 seconds and are consumed one at a time. Its pageUrl and statusCode
 * are read here but never assigned by these methods.
 */
package com.alberio.apm.agent.impl.instrumentation;

import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.webkit.JavascriptInterface;

import com.alberio.apm.core.ApmLog;
import com.alberio.apm.core.config.ApmCore;
import com.alberio.apm.core.engine.AgentState;
import com.alberio.apm.core.engine.ApmDataReporter;
import com.alberio.apm.core.report.task.WebPageResourceTask;
import com.alberio.apm.core.report.task.WebPageTimingTask;
import com.alberio.apm.core.webtiming.WebPageCollectData;
import com.alberio.apm.core.async.ScheduledRunner;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class WsJavaScriptBridge {
    private static final String TAG = "WsJavaScriptBridge";
    /**
     * Handed by reference to every scheduled timing and resource task, so all of them see the same
     * mutable state.
     */
    WebViewState webViewState = new WebViewState();
    /**
     * Read when a task is built, so a later setHttpType call does not change tasks already
     * scheduled.
     */
    private String httpType = "unknown";
    /**
     * Guards every read and write of pageData, since the bridge methods may run on a WebView
     * background thread instead of the UI thread.
     */
    private final Object lock = new Object();
    /**
     * The page currently being collected. It is null between pages, created lazily by logJsError
     * or logJsTiming, and reset to null after each timing report.
     */
    private WebPageCollectData pageData;

    @JavascriptInterface
    public void logDebug(String logMsg) {
        ApmLog.i(TAG, "logDebug : " + logMsg);
    }

    /**
     * errorMsg must be JSON carrying "url" and "message". A parse failure leaves both null, so the
     * empty check below drops the report.
     */
    @JavascriptInterface
    public void logJsError(long time, String errorMsg, String extra) {
        ApmLog.e(TAG, "logJsError : " + errorMsg);

        String url = null, message = null;
        try {
            JSONObject object = new JSONObject(errorMsg);
            url = object.optString("url");
            message = object.optString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(message)) {
            ApmLog.e(TAG, "js error in unknown url or message, ignore report.");
            return;
        }

        // An error is kept only when its url equals webViewState.pageUrl. If pageData already
        // belongs to another url, the error is dropped and pageData is left alone, whereas
        // logJsTiming replaces it.
        synchronized (lock) {
            if (!url.equals(webViewState.pageUrl)) {
                ApmLog.e(TAG, "js error url is inconsistent with webViewState page url, ignore report.");
                return;
            }
            if (pageData == null) {
                pageData = new WebPageCollectData(url);
                pageData.source = extra;
            } else if (!url.equals(pageData.url)) {
                ApmLog.e(TAG, "js error url is inconsistent with webPageCollectData url, ignore report.");
                return;
            }

            if (message != null) {
                // Messages pile up in resources until the next logJsTiming call sends them with
                // the page's timing.
                pageData.resources.add(message);
            }
        }
    }

    @JavascriptInterface
    public void logJsTiming(String currUrl, String timeMsg, String extra) {
        ApmLog.i(TAG, "logJsTiming : " + currUrl);

        // Chrome-internal pages and the built-in error page carry no real page timing.
        if (currUrl.startsWith("chrome") || "data:text/html,chromewebdata".equals(currUrl)) {
            ApmLog.i(TAG, "logJsTiming : page url error, ignore report.");
            return;
        }

        // A nonzero statusCode for the same url means the page load failed, so its timing is not
        // reported.
        if (currUrl.equals(webViewState.pageUrl) && webViewState.statusCode != 0) {
            ApmLog.i(TAG, "logJsTiming : load page error, ignore report.");
            return;
        }

        ApmLog.i(TAG, "logJsTiming : " + timeMsg);
        // A timing task runs if any one of three switches is on: the pre-start snapshot flag, the
        // live snapshot flag, or collection enabled for this single url.
        if (!TextUtils.isEmpty(currUrl)
                && (AgentState.getInstance().preStartConfig.networkSwitchSnapshot
                || ApmCore.getInstance().switches.networkSwitchSnapshot
                || WsHttpCollectEngine.getInstance().enableSingleNetworkCollect(currUrl))) {
            ScheduledRunner.execute(new WebPageTimingTask(timeMsg, webViewState, currUrl, extra, httpType));
        }

        synchronized (lock) {
            // Pending data for a different url is thrown away along with any errors it gathered,
            // and a fresh record is started for currUrl.
            if (pageData != null && !currUrl.equals(pageData.url)) {
                pageData = new WebPageCollectData(currUrl);
                pageData.source = extra;
            }

            if (pageData == null) {
                pageData = new WebPageCollectData(currUrl);
                pageData.source = extra;
            }
            // A statusCode of 0 means no error was recorded, so the page is reported as 200.
            if (webViewState.statusCode != 0) {
                pageData.status = webViewState.statusCode;
            } else {
                pageData.status = 200;
            }
            pageData.timingJson = timeMsg;

            // With the live WebView switch on, the data is reported at once. Otherwise it is
            // cached for later if the pre-start flag is on, and dropped if neither flag is on. In
            // every case pageData is cleared after this.
            if (ApmCore.getInstance().switches.webViewEnabled) {
                ApmDataReporter.getInstance().report(pageData);
            } else if (AgentState.getInstance().preStartConfig.webViewEnabled) {
                AgentState.getInstance().cacheData(pageData);
            }
            pageData = null;
        }
    }

    @JavascriptInterface
    public void logJsResource(String url, String startTs, String nodeType, long duration) {
        ApmLog.i(TAG, "logJsResource : " + url);
        ApmLog.i(TAG, "logJsResource : " + startTs);
        // Same three-way gate as timing. There is no empty-url check here, so url goes straight to
        // enableSingleNetworkCollect.
        if (AgentState.getInstance().preStartConfig.networkSwitchSnapshot
                || ApmCore.getInstance().switches.networkSwitchSnapshot
                || WsHttpCollectEngine.getInstance().enableSingleNetworkCollect(url)) {
            ScheduledRunner.execute(new WebPageResourceTask(startTs, webViewState, duration, nodeType,
                    httpType));
        }
    }

    @JavascriptInterface
    public void logJsHttpRequest(String time, String host, String urlTail, String reqType) {
        ApmLog.i(TAG, "logJsHttpRequest[" + reqType + ", " + host + "] ajaxUrl: " + urlTail);
        // urlTail becomes the map key and reqType the stored method. host goes into the entry's
        // time field, which is the field removeMethodInfoByType compares against.
        webViewState.putMethodInfo(host, urlTail, reqType);
    }

    /**
     * Each call makes a new uppercase UUID, replaces the stored webId and returns it to the page.
     */
    @JavascriptInterface
    public String generateWebId() {
        webViewState.webId = UUID.randomUUID().toString().toUpperCase();
        return webViewState.webId;
    }

    private WebViewState getWebViewState() {
        return webViewState;
    }

    public void setHttpType(String httpType) {
        this.httpType = httpType;
    }

    public String getHttpType() {
        return httpType;
    }

    /**
     * One stored request method. It expires 30 seconds after its last put, and equality compares
     * only method.
     */
    public static class HttpMethodInfo {
        public String method;
        private String time;

        public boolean expired() {
            // mTimestamp is on the elapsedRealtime clock. For example, an entry put at 10000 ms
            // counts as expired once the clock passes 40000 ms.
            return mTimestamp + 30 * 1000 < SystemClock.elapsedRealtime();
        }

        private long mTimestamp;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            HttpMethodInfo that = (HttpMethodInfo) o;
            if (method != null) {
                return method.equals(that.method);
            } else {
                return that.method == null;
            }
        }
    }

    /**
     * Per-WebView state. Every access to methodInfos synchronizes on the map itself, not on the
     * bridge lock.
     */
    public static class WebViewState {
        String pageUrl;
        int statusCode;
        private Map<String, HttpMethodInfo> methodInfos;
        private long lastCleanupTime;
        private static final long EXPIRY_MILLIS = 30000L;
        private String webId = "";

        public WebViewState() {
            // ArrayMap needs API 19 (KITKAT); older devices fall back to HashMap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                methodInfos = new ArrayMap<>();
            } else {
                methodInfos = new HashMap<>();
            }
        }

        /**
         * A repeat put for the same url reuses the existing entry, overwrites method and time, and
         * restarts its 30-second expiry.
         */
        public void putMethodInfo(String time, String url, String method) {
            if (url == null) {
                return;
            }
            synchronized (methodInfos) {
                HttpMethodInfo httpMethodInfo = methodInfos.get(url);
                if (httpMethodInfo == null) {
                    httpMethodInfo = new HttpMethodInfo();
                }
                httpMethodInfo.method = method;
                httpMethodInfo.time = time;
                httpMethodInfo.mTimestamp = SystemClock.elapsedRealtime();

                methodInfos.put(url, httpMethodInfo);
            }
        }

        /**
         * The entry is removed on read, so each recorded method can be fetched once; a second
         * lookup for the same url returns null.
         */
        public String getMethodInfo(String url) {
            if (url == null) {
                return null;
            }
            synchronized (methodInfos) {
                HttpMethodInfo remove = methodInfos.remove(url);
                if (remove == null) {
                    return null;
                }
                return remove.method;
            }
        }

        /**
         * Throttled to one sweep per 30 seconds of elapsedRealtime. lastCleanupTime is read and
         * written outside the map lock.
         */
        public void removeExpiredMethodInfo() {
            if ((lastCleanupTime + EXPIRY_MILLIS) > SystemClock.elapsedRealtime()) {
                return;
            }
            synchronized (methodInfos) {
                Iterator<Map.Entry<String, HttpMethodInfo>> iterator = methodInfos.entrySet().iterator();
                while (iterator.hasNext()) {
                    HttpMethodInfo value = iterator.next().getValue();
                    if (value.expired()) {
                        iterator.remove();
                    }
                }
            }
            lastCleanupTime = SystemClock.elapsedRealtime();
        }

        public void removeMethodInfoByType(String type) {
            synchronized (methodInfos) {
                Iterator<Map.Entry<String, HttpMethodInfo>> iterator = methodInfos.entrySet().iterator();
                while (iterator.hasNext()) {
                    HttpMethodInfo value = iterator.next().getValue();
                    // Matches on the time field, so entries stored by logJsHttpRequest are matched
                    // by their host.
                    if (value.time.equals(type)) {
                        iterator.remove();
                    }
                }
            }
        }


        /**
         * Creates an id only while webId is empty. After that it returns the same id until
         * generateWebId replaces it.
         */
        public String getWebId() {
            if (TextUtils.isEmpty(webId)) {
                webId = UUID.randomUUID().toString().toUpperCase();
            }
            return webId;
        }
    }
}
