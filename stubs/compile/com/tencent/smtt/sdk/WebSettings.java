// Stand-in for the Tencent X5 SDK's WebSettings (com.tencent.smtt.sdk, not on Maven Central): the
// settings of the stand-in X5 WebView, kept on the system WebView's settings it wraps. The app
// brings the real SDK; never packaged.
package com.tencent.smtt.sdk;

public class WebSettings {

    private final android.webkit.WebSettings settings;

    WebSettings(android.webkit.WebSettings settings) {
        this.settings = settings;
    }

    public boolean getJavaScriptEnabled() {
        return settings.getJavaScriptEnabled();
    }

    public void setJavaScriptEnabled(boolean enabled) {
        settings.setJavaScriptEnabled(enabled);
    }
}
