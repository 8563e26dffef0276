/*
 * Injects a JavaScript performance, error and request monitor into Tencent X5 WebViews and
 * registers the Java bridge object that the script reports to. Page-progress callbacks call
 * injectScript, which checks the API level, the progress value, the local and remote switches and
 * the page's JavaScript setting before injectScriptFile evaluates the script. The script sets
 * itself up only when a global named wsJsBridge exists in the page, and
 * x5WebViewAddJavaScriptBridge is what exposes that name. Injection attempts are counted in static
 * state shared by every WebView in the process.
 */
package com.alberio.apm.agent.impl.instrumentation;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;

import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebView;
import com.alberio.apm.core.ApmLog;
import com.alberio.apm.core.config.ApmCore;
import com.alberio.apm.core.engine.AgentState;

public class WsWebViewChromeX5Client {
    private static final String TAG = "WsWebViewChromeX5Client";

    /**
     * Progress threshold: callbacks reporting less than this are ignored, so the page has partly
     * loaded before any script is evaluated.
     */
    private static int minInjectIndex = 15;
    /**
     * Shared across all WebViews and threads without synchronization; it caps attempts per load
     * cycle and goes back to zero when a page reaches 100.
     */
    private static int injectCount = 0;

    /**
     * Delegates using viewObj; webviewObj and url are not read, so callers must pass the X5 view
     * as the third argument.
     */
    public static void injectScript(Object webviewObj, String url, WebView viewObj, int progress) {
        injectScript(viewObj, progress);
    }

    /**
     * Entry point for a progress callback; it never throws, because every exception from the cast
     * onward is swallowed.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void injectScript(Object webviewObj, int progress) {
        // The cast runs outside the try, so a non-X5 object here raises ClassCastException to the
        // caller.
        WebView webView = (WebView) webviewObj;
        // evaluateJavascript needs API 19, which is why older releases return early.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || progress < minInjectIndex) {
            return;
        }
        try {
            ApmCore.ApmSwitches localApmSwitches = ApmCore.getInstance().switches;
            ApmCore.ApmSwitches remoteApmSwitches = AgentState.getInstance().preStartConfig;
            // Injection is skipped only when all four flags are false; any one of the local or
            // remote network or WebView flags enables it.
            if (!localApmSwitches.networkSwitchSnapshot &&
                    !localApmSwitches.webViewEnabled &&
                    !remoteApmSwitches.networkSwitchSnapshot &&
                    !remoteApmSwitches.webViewEnabled) {
                ApmLog.d(TAG, "initJSMonitor: HttpRequest and WebView feature is disable, ignore inject js script!");
                return;
            }

            ApmLog.d(TAG, "initJSMonitor: begin");

            // The script cannot run with JavaScript off, and the code leaves the setting as it is
            // rather than turning it on.
            if (webView.getSettings().getJavaScriptEnabled()) {
                ApmLog.d(TAG, "initJSMonitor: javascript has enable!");
            } else {
                ApmLog.d(TAG, "initJSMonitor: javascript is disabled, ignore inject js script!");
                return;
            }

            // Allows at most ten attempts per cycle. For example, progress reports of 20, 40, 60
            // and 100 make four attempts (count reaches 4), and the value of 100 then resets the
            // count. Repeated attempts on the same page are harmless because the script checks its
            // own flag on window.
            if (injectCount < 10) {
                try {
                    injectScriptFile(webView);
                } catch (Exception e) {
                    //ignore exception
                }
                // Counted even when injection threw, so a failing page still uses up its ten
                // attempts.
                injectCount++;
            }
            // a fully loaded page allows injecting again on the next load
            if (progress >= 100) {
                // Runs after the attempt, so the callback that reports 100 can still inject before
                // the reset.
                injectCount = 0;
            }
        } catch (Exception e) {
            //ignore exception
        }
    }

    /**
     * Evaluates a script that stores its state on window.wsapm_inject_flag and returns at once if
     * that flag is already set. It records a start time, a web id from the bridge and the page
     * URL, then reports timing once through logJsTiming and resource entries through
     * logJsResource. These reports are triggered by load, beforeunload, pagehide, unload, a full
     * resource-timing buffer, a document already complete at injection, a ten-minute fallback for
     * timing, and a resource report that reschedules itself every ten seconds. Window errors go to
     * logJsError. The page can also call alberioApmWebViewDestroyed to flush both reports.
     */
    @TargetApi(19)
    private static void injectScriptFile(WebView webView) {
        try {
            ApmLog.d(TAG, "injectScriptFile: begin");
            // First paint is the latest responseEnd among non-async, non-deferred head scripts and
            // head links, or domLoading if there are none, measured from navigationStart. First
            // screen takes the latest responseEnd of page images that sit within the viewport
            // height and were fetched before load end. Up to 100 resource entries are buffered by
            // name until timing is sent, because the buffers are cleared after each resource
            // report. XHR open, sendBeacon, fetch and form submits are wrapped to report requests.
            // A relative URL is made absolute, for example "data.json" on a page whose URL ends in
            // "/dir/page" becomes ".../dir/data.json", and an empty method becomes GET.
            webView.evaluateJavascript("javascript:!" +
                    "function(){" +
                    "var e,t,u,c;" +
                    "function i(e){wsJsBridge.logDebug(e)}" +
                    "function d(e,t){if(e)for(var n=0;n<e.length&&(!e[n]||!t(e[n],n,e));n+=1);}" +
                    "function r(){return Date.now?Date.now():(new Date).valueOf()}" +
                    "function n(e,t,n,i){return e.addEventListener?e.addEventListener(t,n,i):e.attachEvent&&e.attachEvent(\"on\"+t,n)}" +
                    "function o(){var i,r=0;return STATE.firstPaint?r=STATE.firstPaint:c&&(i=c.timing,r=i.domLoading,c.getEntriesByName&&d(document.querySelectorAll(\"head>link, head>script\"),function(e){var t,n;\"LINK\"==e.tagName?t=e.href:\"SCRIPT\"!=e.tagName||e.defer||e.async||(t=e.src),t&&(n=(n=STATE.bufferedResourceTiming&&STATE.bufferedResourceTiming[t])||(0<(n=c.getEntriesByName(t)).length?n[0]:null))&&(n=n.responseEnd+i.navigationStart,r<n&&(r=n))}),r-=i.navigationStart,STATE.firstPaint=Math.round(r)),STATE.firstPaint}" +
                    "function a(n){if(STATE.firstScreen)return STATE.firstScreen;var i,r;STATE.firstPaint||(r=0,STATE.firstPaint?r=STATE.firstPaint:c&&(i=c.timing,r=i.domLoading,c.getEntriesByName&&d(document.querySelectorAll(\"head>link, head>script\"),function(e){var t,n;\"LINK\"==e.tagName?t=e.href:\"SCRIPT\"!=e.tagName||e.defer||e.async||(t=e.src),t&&(n=(n=STATE.bufferedResourceTiming&&STATE.bufferedResourceTiming[t])||(0<(n=c.getEntriesByName(t)).length?n[0]:null))&&(n=n.responseEnd+i.navigationStart,r<n&&(r=n))}),r-=i.navigationStart,STATE.firstPaint=Math.round(r)),STATE.firstPaint);var o,a,s=STATE.firstPaint;return document.createElement(\"img\").getBoundingClientRect?(c&&c.getEntriesByName&&(o=u.innerHeight,a=[],d(document.querySelectorAll(\"img\"),function(e){var t,n,i;t=e,i=\"none\",u.getComputedStyle?i=(n=!(n=t.ownerDocument.defaultView)||!n.opener?u:n).getComputedStyle(t).display:t.currentStyle&&(i=t.currentStyle.display),(!i||\"none\"===i)&&\"\"!=e.src&&function(e){if(void 0!==e.getBoundingClientRect){var t=e.getBoundingClientRect(),e=e.pageYOffset;return t.top+(0!==e&&(e||document.scrollTop)||0)-(document.clientTop||0)}}(e)<o&&a.push(e.src)}),d(a,function(e){var t=STATE.bufferedResourceTiming&&STATE.bufferedResourceTiming[e];(t=t||(0<(t=c.getEntriesByName(e)).length?t[0]:null))&&(e=t.responseEnd,t.fetchStart<=n&&s<e&&(s=e))})),STATE.firstScreen=Math.round(s),STATE.firstScreen):s}" +
                    "function s(e){var t=\"unknown\",n={time:r()};0!=arguments.length&&(\"string\"==typeof e||(e instanceof Event||u.ErrorEvent&&e instanceof ErrorEvent)&&(e.error?n.name=e.error.name:n.name=null,n.message=e.message||(e.error&&e.error.constructor.name)+(e.error&&e.error.message)||\"\",n.lineno=e.lineno||0,n.colno=e.colno||0,n.filename=e.filename||e.error&&e.error.fileName||e.target&&e.target.baseURI||\"\",n.filename||i(\"on error: filename is empty and ignored\"),n.url=document.URL,e.error?(n.stack=e.error.stack,n.moduleName=e.error.moduleName):(n.stack=null,n.moduleName=null),String(n.message),String(n.lineno),String(n.colno),String(n.stack),n.message===t&&n.url===t||wsJsBridge.logJsError(c.timing&&c.timing.navigationStart||STATE.startTime,JSON.stringify(n),STATE.wsWebId)))}" +
                    "function m(e){var t,n={};for(t in e){var i=\"\";try{i=typeof e[t]}catch(e){}\"function\"!=i&&(n[t]=e[t])}return n}" +
                    "function l(e){if(STATE.timingSended)STATE.bufferedResourceTiming&&(STATE.bufferedResourceTiming=null);else{STATE.bufferedResourceTiming||(STATE.bufferedResourceTiming={});for(var t=Object.keys(STATE.bufferedResourceTiming).length,n=Math.min(100-t,e.length),i=0;i<n;i++)STATE.bufferedResourceTiming[e[i].name]=e[i]}}" +
                    "function g(e){var t=c.getEntriesByType(\"resource\"),n=[];t&&0!=t.length&&(d(t,function(e){n.push(m(e))}),l(n),c.clearResourceTimings?c.clearResourceTimings():c.webkitClearResourceTimings&&c.webkitClearResourceTimings(),i(\"sendResource, performanceEntry size is \"+t.length)),wsJsBridge.logJsResource(STATE.URL,JSON.stringify(n),STATE.wsWebId,c.timing&&c.timing.navigationStart||c.timeOrigin&&Math.round(c.timeOrigin)||STATE.startTime),e&&setTimeout(g,1e4,!0)}" +
                    "function f(){var e,t;STATE.timingSended||(i(\"sendTiming... state: \"+document.readyState),c&&c.timing&&((e=m(c.timing)).firstPaint=o(),e.loadEventEnd||(e.loadEventEnd=r()),e.firstScreen=a(e.loadEventEnd),(t=c.getEntriesByType(\"navigation\"))&&1==t.length&&(e.transferSize=t[0].transferSize),t&&1==t.length&&(e.encodedBodySize=t[0].encodedBodySize),t&&1==t.length&&(e.decodedBodySize=t[0].decodedBodySize),wsJsBridge.logJsTiming(STATE.URL,JSON.stringify(e),STATE.wsWebId),STATE.timingSended=!0))}" +
                    "function T(e,t,n){null!=t&&(n=(n=null==n||\"\"==n?\"GET\":n).toLocaleUpperCase(),t.startsWith(\"http://\")||t.startsWith(\"https://\")||(t=t.startsWith(\"#\")?document.URL+t:t.startsWith(\"//\")?u.location.protocol+t:t.startsWith(\"/\")?u.location.origin+t:document.URL.slice(0,document.URL.lastIndexOf(\"/\")+1)+t),wsJsBridge.logJsHttpRequest(document.URL,e,t,n))}" +
                    "function S(){var e=document.forms;i(\"form hook --\\x3e onsubmit called:\"+e.length),e&&0<e.length&&d(e,function(t){t.alberioApmOnSubmit=t.onsubmit,t.onsubmit=function(){var e=null==t.alberioApmOnSubmit||t.alberioApmOnSubmit();return null!=e&&!e||setTimeout(T,0,\"form\",t.action,t.method),e}})}" +
                    "window.wsapm_inject_flag||" +
                    "(e=document.getElementsByTagName(\"head\").item(0)," +
                    "(t=document.createElement(\"script\")).type=\"text/javascript\"," +
                    "t.innerHTML=!void((u=window).wsapm_inject_flag||" +
                    "(String.prototype.startsWith||(String.prototype.startsWith=function(e,t){" +
                    "return this.indexOf(e,t=t||0)===t})," +
                    "u.wsapm_inject_flag||" +
                    "\"undefined\"!=typeof wsJsBridge&&(" +
                    "i(\"chromium version: \"+navigator.appVersion)," +
                    "STATE=u.wsapm_inject_flag={startTime:r()}," +
                    "STATE.wsWebId=wsJsBridge.generateWebId()," +
                    "STATE.URL=document.URL," +
                    "u.alberioApmWebViewDestroyed=function(){u.wsapm_inject_flag&&(i(\"alberioApmWebViewDestroyed...\"),f(),g(!1))}," +
                    "i(document.URL)," +
                    "n(c=u.performance,\"resourcetimingbufferfull\",function(){i(\"resourcetimingbufferfull called ...\"),f(),g(!1)},!1)," +
                    "n(c,\"webkitresourcetimingbufferfull\",function(){i(\"resourcetimingbufferfull called ...\"),f(),g(!1)},!1)," +
                    "i(\"inject when document state: \"+document.readyState)," +
                    "\"complete\"===document.readyState?(STATE.load_time=r(),S(),setTimeout(f,0),setTimeout(g,0)):\"interactive\"===document.readyState&&S()," +
                    "setTimeout(f,6e5),setTimeout(g,1e4,!0)," +
                    "u.addEventListener&&(" +
                    "n(u,\"load\",function(){i(\"load called ... \"),STATE.load_time=r(),setTimeout(f,0),setTimeout(g,0)},!1)," +
                    "n(u,\"beforeunload\",function(){i(\"beforeunload called ... \"),setTimeout(f,0),setTimeout(g,0)},!1)," +
                    "n(u,\"pagehide\",function(){i(\"pagehide called ... \"),setTimeout(f,0)},!1)," +
                    "n(u,\"unload\",function(){i(\"unload called ... \"),setTimeout(f,0),setTimeout(g,0)},!1)," +
                    "n(u,\"error\",s,!1))," +
                    "n(document,\"readystatechange\",function(){i(\"readystatechange called ... new state : \"+document.readyState)," +
                    "\"interactive\"===document.readyState&&S()},!1)," +
                    "XMLHttpRequest.prototype.alberioApmOpen=XMLHttpRequest.prototype.open," +
                    "XMLHttpRequest.prototype.open=function(e,t,n,i,r){setTimeout(T,0,\"xhr\",t,e),this.alberioApmOpen.apply(this,arguments)}," +
                    "navigator.sendBeacon&&(Navigator.prototype.alberioApmSendBeacon=Navigator.prototype.sendBeacon," +
                    "Navigator.prototype.sendBeacon=function(e,t){return setTimeout(T,0,\"beacon\",e,\"POST\"),this.alberioApmSendBeacon(e,t)})," +
                    "u.fetch&&(u.alberioApmFetch=u.fetch," +
                    "u.fetch=function(e,t){var method,url;return method=\"string\"==typeof e?(url=e,!!t&&!!t.method&&t.method):(url=!!e&&!!e.url&&e.url,!!e&&!!e.method&&e.method),method=method||\"GET\",url&&setTimeout(T,0,\"xhr\",url,method),this.alberioApmFetch(e,t)}))))," +
                    "e&&e.appendChild(t))}();", new ValueCallback<String>() {
                // The script's result value is not used.
                @Override
                public void onReceiveValue(String s) {
                }
            });
        } catch (Exception e) {
            //ignore exception
        }
    }

    /**
     * Safe to call repeatedly: the bridge is created and registered once per view, and only the
     * HTTP type is updated on later calls.
     */
    public static void x5WebViewAddJavaScriptBridge(Object webviewObj) {
        WebView webView = (WebView) webviewObj;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // the bridge is cached on the view under a fixed tag key
            Object mWsJsBridgeObj = webView.getTag(WsWebViewInstrumentation.JAVA_SCRIPT_BRIDGE_FLAG);
            // The instanceof test already rejects null; a tag of another type leads to a fresh
            // bridge that overwrites it.
            WsJavaScriptBridge wsJsBridge = (mWsJsBridgeObj != null) && (mWsJsBridgeObj instanceof WsJavaScriptBridge) ? (WsJavaScriptBridge) mWsJsBridgeObj : null;

            // Creating the bridge only when none is cached keeps one bridge per view and avoids
            // registering the interface again.
            if (wsJsBridge == null) {
                wsJsBridge = new WsJavaScriptBridge();
                webView.setTag(WsWebViewInstrumentation.JAVA_SCRIPT_BRIDGE_FLAG, wsJsBridge);
                // The name must match the wsJsBridge global the injected script looks for, or the
                // script stays inactive.
                webView.addJavascriptInterface(wsJsBridge, "wsJsBridge");
            }
            // Called even for a cached bridge, so the type is set to "x5" every time.
            wsJsBridge.setHttpType("x5");
        }
    }
}
