package com.alberio.apm.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.webkit.WebView;

import com.alberio.apm.ApmHost;
import com.alberio.apm.agent.impl.instrumentation.WsJavaScriptBridge;
import com.alberio.apm.agent.impl.instrumentation.WsWebViewClient;
import com.alberio.apm.agent.impl.instrumentation.WsWebViewInstrumentation;
import com.alberio.apm.core.WsApm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * With the webView and WebView-HTTP switches off (network on): no script is injected, and a page
 * timing the page still sends gives only its HTTP record (the network switch collects its URL),
 * no WEBVIEW record.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewSwitchesOffTest {

    @Test
    public void webViewSwitchesOffLeaveOnlyTheNetworkRecord() throws Exception {
        WebHost.startApm(WebHost.CONFIG.replace("100011001", "100000001"));
        WebView view = new WebView(ApmHost.app);
        view.getSettings().setJavaScriptEnabled(true);
        WsWebViewClient client = new WsWebViewClient();
        WsWebViewInstrumentation.setWebViewClient(view, client);
        WsJavaScriptBridge bridge = (WsJavaScriptBridge) shadowOf(view).getJavascriptInterface("wsJsBridge");
        String page = "http://127.0.0.1/off/index.html";
        client.onPageStarted(view, page, (Bitmap) null);
        WsApm.webViewInjectJavaScript(view, 100);
        assertNull(shadowOf(view).getLastEvaluatedJavascript());

        long nav = System.currentTimeMillis() - 1000;
        bridge.logJsTiming(page, "{\"navigationStart\":" + nav + ",\"fetchStart\":" + (nav + 1) + ",\"responseEnd\":"
                + (nav + 30) + ",\"loadEventEnd\":" + (nav + 60) + "}", bridge.generateWebId());
        String[] navigation = WebHost.awaitRecord("HTTP", 3, page, 5);
        assertNotNull("no navigation record", navigation);
        assertEquals("\"navigation\"", navigation[14]);
        assertTrue(WebHost.settledRecords("WEBVIEW", 1, page).isEmpty());
    }
}
