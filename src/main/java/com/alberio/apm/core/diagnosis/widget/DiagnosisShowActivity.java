/*
 * Shows a full-screen WebView for one diagnosis run. onCreate builds the view tree in code, hands
 * the WebView to a DiagnosisWebHelper and starts one detection through it, and onDestroy releases
 * the helper's manager.
 */
package com.alberio.apm.core.diagnosis.widget;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.alberio.apm.core.diagnosis.DiagnosisUtils;
import com.alberio.apm.core.diagnosis.DiagnosisWebHelper;

public class DiagnosisShowActivity extends Activity {
    private LinearLayout rootLayout;
    private WebView webView;
    private DiagnosisWebHelper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        generateView();
        init();
        startOneDetect();
    }

    private void init() {
        // The helper is built around the WebView that generateView creates, so generateView must
        // run before init.
        helper = new DiagnosisWebHelper(this, webView);
    }

    private void generateView() {
        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(layoutParam);
        webView = new WebView(this);
        // The view is built in code, so its id comes from DiagnosisUtils.nextSequence rather than
        // from a layout resource.
        webView.setId(DiagnosisUtils.nextSequence());
        webView.setLayoutParams(layoutParam);
        rootLayout.addView(webView);
        setContentView(rootLayout);
        webView.requestFocusFromTouch();
    }

    private boolean startOneDetect() {
        return helper.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // helper is set in onCreate, so by this point its manager can be released.
        helper.manager.release();
    }
}
