package com.alberio.apm.diagnosis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alberio.apm.ApmHost;
import com.alberio.apm.core.diagnosis.widget.DiagnosisShowActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

/** WsApm.doManualDiagnosis(Activity) with the served manual diagnosis configuration. */
@RunWith(RobolectricTestRunner.class)
public class ManualDiagnosisTest {

    @Test
    public void manualDiagnosisShowsItsProgressSavesTheLogAndUploadsIt() throws Exception {
        DiagnosisHost.serve(DiagnosisHost.prepare("manual"));
        assertEquals(2, ApmHost.start().get("event"));

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(ApmHost.apm.doManualDiagnosis(host));
        Intent shown = shadowOf(host).getNextStartedActivity();
        assertEquals(DiagnosisShowActivity.class.getName(), shown.getComponent().getClassName());

        Activity page = Robolectric.buildActivity(DiagnosisShowActivity.class, shown).setup().get();
        WebView webView = (WebView) ((ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        ShadowWebView shadow = shadowOf(webView);
        ShadowLooper.idleMainLooper();
        // the progress page from the assets, then its scripts once it has loaded
        assertEquals("file:///android_asset/network_detection.html", shadow.getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadow.getLastLoadDataWithBaseURL().data.contains("checkFirstStart"));
        shadow.getWebViewClient().onPageFinished(webView, "file:///android_asset/network_detection.html");

        File upload = ApmHost.awaitUpload("diagnosis", 40);
        assertNotNull("no diagnosis upload", upload);
        assertTrue(upload.getName(), upload.getName().matches("\\d+-\\d{8}_\\d{6}_\\d{3}_diagnosis\\.log.*"));
        assertTrue(DiagnosisHost.read(new File(upload.getPath() + ".fields")).contains("apm-diagnose"));
        JSONObject log = new JSONObject(DiagnosisHost.read(upload));
        assertEquals(1000, log.getInt("startCode"));
        assertEquals(2000, log.getInt("settingCode"));
        assertEquals(3000, log.getInt("pingCode"));
        assertEquals(4, log.getJSONObject("pingInfo").getJSONArray("masp").length());
        String probe = log.getJSONArray("urlDetectInfo").toString();
        assertTrue(probe, probe.contains("/probe") && probe.contains("\"status\":200"));
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:showSuccess()", shadow.getLastLoadedUrl());
    }
}
