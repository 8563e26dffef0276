// Stand-in for the Tencent X5 SDK's ValueCallback (com.tencent.smtt.sdk, not on Maven Central):
// the result callback of X5 WebView.evaluateJavascript. Plain, so X5 code runs; the app brings the
// real SDK; never packaged.
package com.tencent.smtt.sdk;

public interface ValueCallback<T> {
    void onReceiveValue(T value);
}
