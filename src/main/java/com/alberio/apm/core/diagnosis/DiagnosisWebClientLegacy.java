package com.alberio.apm.core.diagnosis;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient used below API 24. It keeps navigation inside the web view
 * and notifies the helper once a page has finished loading.
 */

final class DiagnosisWebClientLegacy extends WebViewClient {
    private final DiagnosisWebHelper helper;

    DiagnosisWebClientLegacy(DiagnosisWebHelper helper) {
        this.helper = helper;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Keeps navigation in this view; returning true marks the load as handled.
        view.loadUrl(url);
        return true;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Queued on the main looper, so the flag below is set before the flush runs.
        helper.uiHandler.obtainMessage(206).sendToTarget();
        helper.pageLoaded = true;
        return;
    }
}
