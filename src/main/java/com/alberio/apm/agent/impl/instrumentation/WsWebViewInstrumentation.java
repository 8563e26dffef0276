package com.alberio.apm.agent.impl.instrumentation;

import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alberio.apm.agent.impl.utils.LifecycleUtils;
import com.alberio.apm.core.ApmLog;

/**
 * Static replacements for WebView calls. They share the bridge tag with WsWebViewClient.
 */
public class WsWebViewInstrumentation {
    private static final String TAG = "WsWebViewInstrumentation";
    /**
     * View.setTag(int, Object) rejects keys whose top byte is below 2. Here 202002200 >>> 24 is
     * 12, so the key is accepted. WsWebViewClient reads the same key.
     */
    public static final int JAVA_SCRIPT_BRIDGE_FLAG = 202002200;

    /**
     * Replacement for {@code WebView.setWebViewClient}: attaches the bridge once where the app has
     * enabled JavaScript and registers the destroy notification before setting the client.
     *
     * @param webView       The webview whose client is set
     * @param webViewClient The client to set
     */
    public static void setWebViewClient(WebView webView, WebViewClient webViewClient) {
        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for the bridge and the destroy script to run. The app's own
        // setting is kept, so the bridge is only added where the app enabled JavaScript.
        if (webSettings.getJavaScriptEnabled() && null == webView.getTag(JAVA_SCRIPT_BRIDGE_FLAG)) {
            // The tag marks the bridge as added, so repeated calls don't add the interface again.
            WsJavaScriptBridge jsBridge = new WsJavaScriptBridge();
            // The http type is fixed when the bridge is created. Later calls on the same view keep
            // the first value.
            jsBridge.setHttpType(isCalledFromX5() ? "x5" : "webview");
            webView.addJavascriptInterface(jsBridge, "wsJsBridge");
            webView.setTag(JAVA_SCRIPT_BRIDGE_FLAG, jsBridge);
        }

        // On destroy, the page script is notified through alberioApmWebViewDestroyed.
        LifecycleUtils.hookWebView(webView, new Runnable() {
            @Override
            public void run() {
                notifyScriptDestroyed(webView);
            }
        });

        webView.setWebViewClient(webViewClient);
    }

    /**
     * Walks the current stack for a setWebViewClient frame of the class named below. A match means
     * the call came through that WebView's own setWebViewClient.
     */
    private static boolean isCalledFromX5() {
        StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
        for (int i = 0; i < traceElements.length; i++) {
            if ("com.tencent.smtt.sdk.WebView".equals(traceElements[i].getClassName()) &&
                    "setWebViewClient".equals(traceElements[i].getMethodName())) {
                return true;
            }
        }
        return false;
    }

    public static void notifyScriptDestroyed(WebView webView) {
        try {
            // evaluateJavascript exists from API 19, so earlier versions send nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                ApmLog.d(TAG, "notifyScriptDestroyed: begin");
                webView.evaluateJavascript("javascript:alberioApmWebViewDestroyed();", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        ApmLog.d(TAG, "notifyScriptDestroyed: end");
                    }
                });
            }
        } catch (Exception e) {
        }
    }
}
