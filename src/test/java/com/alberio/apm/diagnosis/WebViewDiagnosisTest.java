/*
 * Starts a manual diagnosis inside a WebView that the app supplies, a subclass that records every
 * script loaded into it. The test checks the script sequence of a full run and waits for the
 * diagnosis upload. It then calls each bridge method in turn: the report page, copy result, open
 * settings, and re-detect. Re-detect is cancelled during its ping stage, and that run must end
 * without a download probe.
 */
package com.alberio.apm.diagnosis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebView;

import com.alberio.apm.ApmHost;
import com.alberio.apm.core.diagnosis.DiagnosisWebHelper;
import com.alberio.example.ExampleApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** WsApm.doManualDiagnosis(Context, WebView) in the app's own WebView, and its webViewHelper bridge. */
@RunWith(RobolectricTestRunner.class)
public class WebViewDiagnosisTest {

    /** The app's WebView; it keeps every script the SDK sends to the page. */
    static final class AppWebView extends WebView {
        /**
         * Holds scripts in load order. awaitScript reads it from an index mark, so scripts from an
         * earlier run cannot satisfy a later wait.
         */
        final List<String> scripts = new CopyOnWriteArrayList<>();

        AppWebView(Context context) {
            super(context);
        }

        @Override
        public void loadUrl(String url) {
            // Recorded before super runs, so every script the SDK sends is kept, even those the
            // shadow does not run.
            scripts.add(url);
            super.loadUrl(url);
        }
    }

    /**
     * Looks only at scripts from index from onward. It idles the main looper and sleeps 50 ms
     * between checks, and gives up after 20 s with an assertion that lists every script seen.
     */
    private static void awaitScript(AppWebView webView, String script, int from) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && webView.scripts.subList(from, webView.scripts.size()).indexOf(script) < 0) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(script + " not in " + webView.scripts, webView.scripts.subList(from, webView.scripts.size()).contains(script));
    }

    @Test
    public void diagnosesInTheAppsWebViewAndAnswersTheBridge() throws Exception {
        DiagnosisHost.serve(DiagnosisHost.prepare("manual"));
        assertEquals(2, ApmHost.start().get("event"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppWebView webView = new AppWebView(activity);

        // The call returns true when the diagnosis is taken on in this WebView.
        assertTrue(ApmHost.apm.doManualDiagnosis(activity, webView));
        ShadowLooper.idleMainLooper();
        // The progress page arrives through loadDataWithBaseURL, so its base URL is the asset
        // path.
        assertEquals("file:///android_asset/network_detection.html", shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
        // The page load is finished by hand here, as in the other diagnosis tests, because the
        // shadow never loads pages.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/network_detection.html");
        awaitScript(webView, "javascript:hideCancel()", 0);
        String run = webView.scripts.toString();
        for (String step : new String[] {"checkFirstStart()", "checkSecondStart()", "checkThirdStart()",
                "checkDownloadProbeStart()", "checkDownloadProbeEnd()", "hideCancel()", "showSuccess()"}) {
            assertTrue(step + " in " + run, run.contains("javascript:" + step));
        }
        // The third check must start before the download probe ends.
        assertTrue(run, run.indexOf("checkThirdStart()") < run.indexOf("checkDownloadProbeEnd()"));
        // The upload of type "diagnosis" must arrive within 30.
        assertNotNull(ApmHost.awaitUpload("diagnosis", 30));

        // report page: the template filled with this run's data
        DiagnosisWebHelper bridge = (DiagnosisWebHelper) shadowOf(webView).getJavascriptInterface("webViewHelper");
        // Replaces the page with the report template. The template must be filled with this run's
        // probe URL and ping host and must have no ${ placeholders left.
        bridge.reportToShowInHtml();
        ShadowLooper.idleMainLooper();
        assertEquals("file:///android_asset/report_detail.html", shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
        String report = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(report, report.contains(ExampleApp.stubs.url("/probe")) && report.contains("127.0.0.2"));
        assertFalse(report, report.contains("${"));

        // copy result: the result as Base64 JSON on the clipboard
        bridge.showCopyResult();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        JSONObject copied = new JSONObject(new String(Base64.decode(
                clipboard.getPrimaryClip().getItemAt(0).getText().toString(), Base64.NO_WRAP), StandardCharsets.UTF_8));
        // The loopback hosts all answer quickly, so the run's code is the healthy 3000.
        assertEquals(3000, copied.getInt("pingCode"));
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());

        bridge.openSetting();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // re-detect runs again from the progress page; cancel during its ping stage ends it there
        int from = webView.scripts.size();
        // The mark from is taken before re-detect, so the waits below look only at the new run.
        bridge.reDetect();
        ShadowLooper.idleMainLooper();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/network_detection.html");
        awaitScript(webView, "javascript:checkThirdStart()", from);
        // Cancel comes after the third check starts. It finishes the activity, and the run must
        // still send hideCancel.
        bridge.cancel();
        assertTrue(activity.isFinishing());
        awaitScript(webView, "javascript:hideCancel()", from);
        String cancelled = webView.scripts.subList(from, webView.scripts.size()).toString();
        // A cancelled run must never reach the download probe.
        assertFalse(cancelled, cancelled.contains("checkDownloadProbeStart"));
    }
}
