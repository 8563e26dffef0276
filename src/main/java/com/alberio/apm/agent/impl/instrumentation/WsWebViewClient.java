/*
 * Monitors page loads and failures in an Android WebView and passes them to the agent's
 * ErrorReporter. onPageStarted stores the page address in the mainUrl field and on the
 * WsJavaScriptBridge kept in the view's tag, attaching a bridge if none is there.
 * shouldInterceptRequest records the method of each non-GET request per URL, and the error
 * callbacks read those records when reporting. The error callbacks report each failure, and also
 * report an error count for the main page, under a fresh web id. Each callback checks four
 * switches and skips its monitoring work when all four are off.
 */
package com.alberio.apm.agent.impl.instrumentation;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alberio.apm.core.ApmLog;
import com.alberio.apm.core.config.ApmCore;
import com.alberio.apm.core.report.http.ErrorReporter;
import com.alberio.apm.core.engine.AgentState;

import java.util.UUID;

public class WsWebViewClient extends WebViewClient {
    private static final String TAG = "WsWebViewClient";
    /**
     * Address of the page this client last saw start or finish, used to tell main-page requests
     * and errors from sub-resources. A client set on several views shares this one value.
     */
    private String mainUrl;

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        ApmLog.d(TAG, "onPageStarted : " + url);
        ApmCore.ApmSwitches coreNetworkSwitch = ApmCore.getInstance().switches;
        ApmCore.ApmSwitches configNetworkSwitch = AgentState.getInstance().preStartConfig;
        // Monitoring goes on if any one of the four flags is true. For example, with both core
        // switches off but preStartConfig.webViewEnabled on, the page is still tracked.
        if (!coreNetworkSwitch.networkSwitchSnapshot &&
                !coreNetworkSwitch.webViewEnabled &&
                !configNetworkSwitch.networkSwitchSnapshot &&
                !configNetworkSwitch.webViewEnabled) {
            return;
        }

        // A bridge is created here only when none is tagged, for example when JavaScript was off
        // at setWebViewClient time; its httpType is always "webview". Storing it in the tag keeps
        // the interface from being added twice.
        if (null == view.getTag(WsWebViewInstrumentation.JAVA_SCRIPT_BRIDGE_FLAG)) {
            WsJavaScriptBridge jsBridge = new WsJavaScriptBridge();
            jsBridge.setHttpType("webview");
            view.addJavascriptInterface(jsBridge, "wsJsBridge");
            view.setTag(WsWebViewInstrumentation.JAVA_SCRIPT_BRIDGE_FLAG, jsBridge);
        }
        mainUrl = url;
        WsJavaScriptBridge bridge = getBridge(view);
        if (bridge != null) {
            bridge.webViewState.pageUrl = mainUrl;
            // Clearing the status keeps a main-page error status from the previous page from
            // carrying over to this one.
            bridge.webViewState.statusCode = 0; // Set to 0 during initialization
        }
        ApmLog.d(TAG, "onPageStarted mainUrl: " + mainUrl);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        ApmCore.ApmSwitches coreNetworkSwitch = ApmCore.getInstance().switches;
        ApmCore.ApmSwitches configNetworkSwitch = AgentState.getInstance().preStartConfig;
        if (!coreNetworkSwitch.networkSwitchSnapshot &&
                !coreNetworkSwitch.webViewEnabled &&
                !configNetworkSwitch.networkSwitchSnapshot &&
                !configNetworkSwitch.webViewEnabled) {
            super.onPageFinished(view, url);
            return;
        }
        ApmLog.d(TAG, "onPageFinished : " + url);
        // The finished address can differ from the started one. When it does, the field and the
        // bridge follow the finished address, so later error callbacks compare against it.
        if (!url.equals(mainUrl)) {
            mainUrl = url;
            WsJavaScriptBridge bridge = getBridge(view);
            if (bridge != null) {
                bridge.webViewState.pageUrl = mainUrl;
                ApmLog.d(TAG, "onPageFinished mainUrl end : " + mainUrl);
            }
        }
        super.onPageFinished(view, url);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        ApmCore.ApmSwitches coreNetworkSwitch = ApmCore.getInstance().switches;
        ApmCore.ApmSwitches configNetworkSwitch = AgentState.getInstance().preStartConfig;
        if (!coreNetworkSwitch.networkSwitchSnapshot &&
                !coreNetworkSwitch.webViewEnabled &&
                !configNetworkSwitch.networkSwitchSnapshot &&
                !configNetworkSwitch.webViewEnabled) {
            return super.shouldInterceptRequest(view, request);
        }

        // getMethod and getUrl on WebResourceRequest exist from API 21 only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // GET requests are passed through without recording their method
            if ("GET".equalsIgnoreCase(request.getMethod())) { // GET request
                return super.shouldInterceptRequest(view, request);
            }
            Object obj = view.getTag(WsWebViewInstrumentation.JAVA_SCRIPT_BRIDGE_FLAG);
            if (obj instanceof WsJavaScriptBridge) {
                if (mainUrl != null && mainUrl.equals(request.getUrl().toString())) {// mainFrame
                    ((WsJavaScriptBridge) obj).webViewState.putMethodInfo("html", request.getUrl().toString(), request.getMethod());
                } else {
                    ((WsJavaScriptBridge) obj).webViewState.putMethodInfo("xhr", request.getUrl().toString(), request.getMethod());
                }
            }
        }
        // Requests are never replaced; the platform default response is always returned.
        return super.shouldInterceptRequest(view, request);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Only below API 23 is this legacy callback handled. From API 23 the request-based
        // overload reports, and its super call can invoke this one for the main frame, so this
        // guard keeps a single report.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {// <23
            ApmCore.ApmSwitches coreNetworkSwitch = ApmCore.getInstance().switches;
            ApmCore.ApmSwitches configNetworkSwitch = AgentState.getInstance().preStartConfig;
            if (!coreNetworkSwitch.networkSwitchSnapshot &&
                    !coreNetworkSwitch.webViewEnabled &&
                    !configNetworkSwitch.networkSwitchSnapshot &&
                    !configNetworkSwitch.webViewEnabled) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                return;
            }
            ApmLog.d(TAG, "onReceivedError (" + errorCode + "): " + failingUrl);
            // fall back to the main url when no failing url is given
            String webViewUrl = TextUtils.isEmpty(failingUrl) ? mainUrl : failingUrl;
            WsJavaScriptBridge bridge = getBridge(view);
            if (bridge != null) {
                String webId = bridge.webViewState.getWebId();
                // The main page is found by exact string match with mainUrl. Only then is the
                // bridge's status replaced with the mapped code and the report given a new random
                // id instead of the bridge's web id.
                if (mainUrl != null && mainUrl.equals(failingUrl)) {
                    // main page failed: keep its status and report under a new web id
                    bridge.webViewState.statusCode = ErrorReporter.mapErrorCode(errorCode);
                    webId = generateWebId();
                }
                // This is the method recorded by shouldInterceptRequest for this URL. Before API
                // 21 nothing records methods, so it is overwritten with "unknown".
                String reasonMsg = bridge.webViewState.getMethodInfo(webViewUrl);
                // The local copy shadows the field for the comparison below; the value is the
                // same.
                String mainUrl = this.mainUrl;
                String httpType = bridge.getHttpType();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    reasonMsg = "unknown";
                }
                ErrorReporter.getBridge(view);
                ErrorReporter.reportResourceError(view.getContext(), webViewUrl, reasonMsg, errorCode, webId, httpType);
                // The error count is reported only when the reported address is the main page. A
                // failed sub-resource yields only the resource error above.
                if (webViewUrl.equals(mainUrl)) {
                    ErrorReporter.reportError(webViewUrl, errorCode, webId);// report error count
                }
            }
        }
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        ApmCore.ApmSwitches coreNetworkSwitch = ApmCore.getInstance().switches;
        ApmCore.ApmSwitches configNetworkSwitch = AgentState.getInstance().preStartConfig;
        if (!coreNetworkSwitch.networkSwitchSnapshot &&
                !coreNetworkSwitch.webViewEnabled &&
                !configNetworkSwitch.networkSwitchSnapshot &&
                !configNetworkSwitch.webViewEnabled) {
            super.onReceivedError(view, request, error);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ApmLog.d(TAG, "onReceivedError up(23) (" + error.getErrorCode() + "): " + request.getUrl());
            WsJavaScriptBridge bridge = getBridge(view);
            if (bridge != null) {
                String reqUrl = request.getUrl().toString();
                String webId = bridge.webViewState.getWebId();
                // Same main-page test as the legacy overload, but here the URL comes from the
                // request, and the request's own method is reported instead of a recorded one.
                if (mainUrl != null && mainUrl.equals(reqUrl)) {
                    // main page failed: keep its status and report under a new web id
                    bridge.webViewState.statusCode = ErrorReporter.mapErrorCode(error.getErrorCode());
                    webId = generateWebId();
                }
                String httpType = bridge.getHttpType();
                ErrorReporter.getBridge(view);
                ErrorReporter.reportResourceError(view.getContext(), request.getUrl().toString(),
                        request.getMethod(), error.getErrorCode(), webId, httpType);
                // The count here depends on isForMainFrame, not on mainUrl. So a main-frame
                // request whose URL differs from mainUrl is counted, but it does not change
                // statusCode and keeps the bridge's web id.
                if (request.isForMainFrame()) {
                    ErrorReporter.reportError(request.getUrl().toString(),
                            error.getErrorCode(), webId);// report error count
                }
            }
        }
        super.onReceivedError(view, request, error);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        ApmCore.ApmSwitches coreNetworkSwitch = ApmCore.getInstance().switches;
        ApmCore.ApmSwitches configNetworkSwitch = AgentState.getInstance().preStartConfig;
        if (!coreNetworkSwitch.networkSwitchSnapshot &&
                !coreNetworkSwitch.webViewEnabled &&
                !configNetworkSwitch.networkSwitchSnapshot &&
                !configNetworkSwitch.webViewEnabled) {
            super.onReceivedHttpError(view, request, errorResponse);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {// >=21
            ApmLog.d(TAG, "onReceivedHttpError (" + errorResponse.getStatusCode() + "): " + request.getUrl());
            WsJavaScriptBridge bridge = getBridge(view);
            if (bridge != null) {
                String reqUrl = request.getUrl().toString();
                String webId = bridge.webViewState.getWebId();
                if (mainUrl != null && mainUrl.equals(reqUrl)) {
                    // main page failed: keep its status and report under a new web id
                    bridge.webViewState.statusCode = ErrorReporter.mapErrorCode(errorResponse.getStatusCode());
                    webId = generateWebId();
                }
                String httpType = bridge.getHttpType();
                ErrorReporter.getBridge(view);
                ErrorReporter.reportResourceError(view.getContext(), request.getUrl().toString(),
                        request.getMethod(), errorResponse.getStatusCode(), webId, httpType);
                if (request.isForMainFrame()) {
                    ErrorReporter.reportError(request.getUrl().toString(),
                            errorResponse.getStatusCode(), webId);// report error count
                }
            }
        }
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        ApmCore.ApmSwitches coreNetworkSwitch = ApmCore.getInstance().switches;
        ApmCore.ApmSwitches configNetworkSwitch = AgentState.getInstance().preStartConfig;
        if (!coreNetworkSwitch.networkSwitchSnapshot &&
                !coreNetworkSwitch.webViewEnabled &&
                !configNetworkSwitch.networkSwitchSnapshot &&
                !configNetworkSwitch.webViewEnabled) {
            super.onReceivedSslError(view, handler, error);
            return;
        }

        ApmLog.d(TAG, "onReceivedSslError: " + error.getUrl());
        // When the issuer common name contains that text, the callback ends here with no report
        // and no super call.
        if (error.getCertificate().getIssuedBy().getCName().contains("inner-test.example")) {
            return;
        }
        WsJavaScriptBridge bridge = getBridge(view);
        if (bridge != null) {
            String webViewUrl = error.getUrl();
            String webId = bridge.webViewState.getWebId();
            if (mainUrl != null && mainUrl.equals(webViewUrl)) {
                // main page failed: keep its status and report under a new web id
                bridge.webViewState.statusCode = 907;
                webId = generateWebId();
            }
            // The method comes from the shouldInterceptRequest record for this URL. For a GET no
            // method is recorded, since GET requests are passed through unrecorded.
            String reasonMsg = bridge.webViewState.getMethodInfo(webViewUrl);
            String mainUrl = this.mainUrl;
            String httpType = bridge.getHttpType();
            ErrorReporter.getBridge(view);
            ErrorReporter.reportResourceError(view.getContext(), webViewUrl, reasonMsg, 907, webId, httpType);
            if (webViewUrl.equals(mainUrl)) {
                ErrorReporter.reportError(webViewUrl, 907, webId);// report error count
            }
        }
        super.onReceivedSslError(view, handler, error);
    }

    /**
     * Returns null when the tag is unset or holds another type. Every caller then skips reporting,
     * so errors on a view without a bridge are never sent.
     */
    private static WsJavaScriptBridge getBridge(WebView webView) {
        Object javaScriptBridge = webView.getTag(WsWebViewInstrumentation.JAVA_SCRIPT_BRIDGE_FLAG);
        if (javaScriptBridge instanceof WsJavaScriptBridge) {
            return (WsJavaScriptBridge) javaScriptBridge;
        }
        return null;
    }

    /**
     * A random UUID in upper case, 36 characters with hyphens. A fresh one is made for each
     * main-page error, so each such failure is reported under its own id.
     */
    private static String generateWebId() {
        return UUID.randomUUID().toString().toUpperCase();
    }
}
