/*
 * Serves a configuration with netDiagnosisConfig removed and starts APM, after which the auto
 * diagnosis must refuse to run. The manual diagnosis is still accepted: the test builds the page
 * it started, reports its WebView page as loaded and waits for the hideCancel script. It then has
 * the page's helper copy the result, decodes the Base64 JSON from the clipboard and checks the
 * codes.
 */
package com.alberio.apm.diagnosis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alberio.apm.ApmHost;
import com.alberio.apm.core.diagnosis.DiagnosisWebHelper;
import com.alberio.apm.core.diagnosis.widget.DiagnosisShowActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** The manual and the auto diagnosis without a netDiagnosisConfig in the served configuration. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosisWithoutConfigTest {

    @Test
    public void manualDiagnosisStopsAtTheConfigStageWithCode1001AndAutoDiagnosisRefuses() throws Exception {
        // prepare() with no parts drops the netDiagnosisConfig key altogether.
        DiagnosisHost.serve(DiagnosisHost.prepare());
        assertEquals(2, ApmHost.start().get("event"));
        assertFalse(ApmHost.apm.doAutoDiagnosis());

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(ApmHost.apm.doManualDiagnosis(host));
        // Robolectric records the started intent without launching it, so the page is built from
        // that intent here.
        Activity page = Robolectric.buildActivity(DiagnosisShowActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        // The WebView is the first child of the content view's first child; a change to that
        // layout's nesting breaks this lookup.
        WebView webView = (WebView) ((ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        ShadowWebView shadow = shadowOf(webView);
        ShadowLooper.idleMainLooper();
        // Robolectric's WebView loads nothing, so the finished-load callback is sent by hand to
        // move the page's flow on.
        shadow.getWebViewClient().onPageFinished(webView, "file:///android_asset/network_detection.html");
        long end = System.currentTimeMillis() + 10000;
        // getLastLoadedUrl holds only the latest loadUrl, so the loop waits, for at most 10
        // seconds, until hideCancel is the last script sent.
        while (System.currentTimeMillis() < end && !"javascript:hideCancel()".equals(shadow.getLastLoadedUrl())) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals("javascript:hideCancel()", shadow.getLastLoadedUrl());

        // the result the page copies: stopped at the config stage with 1001; nothing is saved or sent
        ((DiagnosisWebHelper) shadow.getJavascriptInterface("webViewHelper")).showCopyResult();
        ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is Base64 without line breaks; once decoded it is UTF-8 JSON.
        JSONObject result = new JSONObject(new String(Base64.decode(
                clipboard.getPrimaryClip().getItemAt(0).getText().toString(), Base64.NO_WRAP), StandardCharsets.UTF_8));
        // 1001 is the start code for a run stopped at the configuration stage, and the setting
        // check never ran, so its code is still 0.
        assertEquals(1001, result.getInt("startCode"));
        assertEquals(0, result.getInt("settingCode"));
        // the log is written before the run ends; a run that is not reported writes none
        assertFalse(new File(ApmHost.app.getFilesDir(), "diagnosis").exists());
    }
}
