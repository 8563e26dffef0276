package com.alberio.apm.core.diagnosis;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alberio.apm.core.ApmLog;

/**
 * WebViewClient used on API 24 and above. It keeps navigation inside the web view
 * and notifies the helper once a page has finished loading.
 */
final class DiagnosisWebClientApi24 extends WebViewClient {

    final DiagnosisWebHelper helper;

    DiagnosisWebClientApi24(DiagnosisWebHelper helper) {
        this.helper = helper;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Loads the target in this view with its original headers; returning true keeps navigation
        // out of other apps.
        view.loadUrl(request.getUrl().toString(), request.getRequestHeaders());
        return true;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        ApmLog.d("[WSDIAGNOSIS]", "onPageFinished: url : " + url);
        // Sent before the flag is set, but both run on the main thread, so the handler sees
        // pageLoaded true when it flushes.
        helper.uiHandler.obtainMessage(206).sendToTarget();
        helper.pageLoaded = true;
        return;
    }
}
