// Stand-in for the Tencent X5 SDK's WebView (com.tencent.smtt.sdk, not on Maven Central): a view
// (tags included) that runs on a system WebView it holds, so the X5 script injection and bridge
// jobs run. Only what the SDK (and a test) calls on it. The app brings the real SDK; never packaged.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.widget.FrameLayout;

public class WebView extends FrameLayout {

    private final android.webkit.WebView webView;

    private final WebSettings settings;

    public WebView(Context context) {
        super(context);
        webView = new android.webkit.WebView(context);
        addView(webView);
        settings = new WebSettings(webView.getSettings());
    }

    public WebSettings getSettings() {
        return settings;
    }

    public void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    public void evaluateJavascript(String script, final ValueCallback<String> callback) {
        webView.evaluateJavascript(script, callback == null ? null : new android.webkit.ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                callback.onReceiveValue(value);
            }
        });
    }

    /**
     * The system WebView it runs on (where a test finds the evaluated script and the bridge).
     */
    public android.webkit.WebView getView() {
        return webView;
    }
}
