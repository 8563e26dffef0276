/*
 * Runs a whole manual diagnosis for a chosen set of ping results and reads back the pingCode. The
 * results go into the host activity's intent as test data, and doManualDiagnosis starts
 * DiagnosisShowActivity from that activity. The page's WebView is then driven under Robolectric
 * until it loads its last script. The result JSON is read from the clipboard after the page's copy
 * bridge has run. The page is destroyed afterwards, so each call starts a fresh page.
 */
package com.alberio.apm.diagnosis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alberio.apm.ApmHost;
import com.alberio.apm.core.diagnosis.DiagnosisWebHelper;
import com.alberio.apm.core.diagnosis.widget.DiagnosisShowActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

/**
 * The ping stage's verdict on the hosts' loss and RTTs, counted in hosts: four lost, two lossy,
 * two slow (avg > 150 ms), two jittery (max - min over half of max). The ping results come as the
 * test data a host activity may pass (ApmNetworkDiagnosisTestData) in place of live pings.
 */
@RunWith(RobolectricTestRunner.class)
public class PingVerdictTest {

    /**
     * Builds one host entry with the keys the test data uses; -1 for min, avg and max stands for
     * no replies.
     */
    private static JSONObject host(String name, int loss, int min, int avg, int max) throws Exception {
        return new JSONObject().put("host", name).put("loss", loss).put("min", min).put("avg", avg).put("max", max);
    }

    /** The page's last script: hideCancel, then showSuccess when every step succeeded. */
    private static final String RUN_END = "javascript:(hideCancel|showSuccess)\\(\\)";

    /**
     * Blocks for up to 20 s of polling, and returns the copied result JSON.
     */
    private static JSONObject diagnose(JSONObject... hosts) throws Exception {
        // Shape is {"pingInfo":{"masp":[host entries]}}.
        String data = new JSONObject().put("pingInfo", new JSONObject().put("masp", new JSONArray(java.util.Arrays.asList(hosts)))).toString();
        Activity host = Robolectric.buildActivity(Activity.class,
                new Intent().putExtra("ApmNetworkDiagnosisTestData", data)).setup().get();
        // Starts the page activity from the host activity; getNextStartedActivity then takes that
        // intent.
        ApmHost.apm.doManualDiagnosis(host);
        ActivityController<DiagnosisShowActivity> page = Robolectric.buildActivity(DiagnosisShowActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        // The WebView is the first child of the first child of the content view, so a change to
        // the page layout breaks this lookup.
        WebView webView = (WebView) ((ViewGroup) ((ViewGroup) page.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        ShadowWebView shadow = shadowOf(webView);
        ShadowLooper.idleMainLooper();
        // Robolectric does not load the asset page, so the page-finished callback is fired here by
        // hand, and that starts the run.
        shadow.getWebViewClient().onPageFinished(webView, "file:///android_asset/network_detection.html");
        long end = System.currentTimeMillis() + 20000;
        String last = null;
        // String.valueOf turns a null last URL into "null", so matches never sees null. Each pass
        // idles the main looper so posted scripts run, then sleeps 50 ms for background stages.
        while (System.currentTimeMillis() < end && !(last = String.valueOf(shadow.getLastLoadedUrl())).matches(RUN_END)) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue("the run ends: " + last, last.matches(RUN_END));
        ((DiagnosisWebHelper) shadow.getJavascriptInterface("webViewHelper")).showCopyResult();
        ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds the UTF-8 JSON as Base64 without line breaks.
        JSONObject result = new JSONObject(new String(Base64.decode(
                clipboard.getPrimaryClip().getItemAt(0).getText().toString(), Base64.NO_WRAP), StandardCharsets.UTF_8));
        page.pause().stop().destroy();
        return result;
    }

    @Test
    public void pingCodeFollowsTheHostCountsAndOnlyFourLostHostsStopTheRun() throws Exception {
        DiagnosisHost.serve(DiagnosisHost.prepare("manual"));
        // Event 2 is the started answer; WebHost treats any other answer as APM not starting.
        assertEquals(2, ApmHost.start().get("event"));

        // Four lost hosts give 3001 and stop the run, so the URL probe list stays empty.
        JSONObject lost = diagnose(host("a", 100, -1, -1, -1), host("b", 100, -1, -1, -1),
                host("c", 100, -1, -1, -1), host("d", 100, -1, -1, -1));
        assertEquals(3001, lost.getInt("pingCode"));
        assertEquals("the URL probe does not run", 0, lost.getJSONArray("urlDetectInfo").length());

        // Three lost hosts out of four do not reach the four-host stop. They count as lossy, which
        // gives 3002, and the URL probe still runs once.
        JSONObject threeLost = diagnose(host("a", 100, -1, -1, -1), host("b", 100, -1, -1, -1),
                host("c", 100, -1, -1, -1), host("d", 0, 1, 1, 1));
        assertEquals(3002, threeLost.getInt("pingCode"));
        assertEquals(1, threeLost.getJSONArray("urlDetectInfo").length());

        // Two lossy hosts, at 20% and 40%, give 3002.
        assertEquals(3002, diagnose(host("a", 20, 1, 1, 1), host("b", 40, 1, 1, 1), host("c", 0, 1, 1, 1)).getInt("pingCode"));
        // Averages of 200 and 151 are both over 150, so there are two slow hosts and the code is
        // 3003.
        assertEquals(3003, diagnose(host("a", 0, 160, 200, 240), host("b", 0, 160, 151, 240), host("c", 0, 1, 1, 1)).getInt("pingCode"));
        // Host a has 200 - 10 = 190, which is over 100, half of 200; host b has 151 - 50 = 101,
        // which is over 75.5. Two jittery hosts give 3004.
        assertEquals(3004, diagnose(host("a", 0, 10, 100, 200), host("b", 0, 50, 90, 151), host("c", 0, 1, 1, 1)).getInt("pingCode"));
        // Each rule falls one short: a averages exactly 150, which is not over 150; only b is
        // lossy; c has 160 - 80 = 80, which is not over half of 160. So the code is 3000.
        assertEquals(3000, diagnose(host("a", 0, 1, 150, 150), host("b", 20, 1, 1, 1), host("c", 0, 80, 100, 160)).getInt("pingCode"));
    }
}
