package com.alberio.apm.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.alberio.apm.ApmHost;
import com.alberio.apm.agent.impl.instrumentation.WsJavaScriptBridge;
import com.alberio.apm.agent.impl.instrumentation.WsWebViewInstrumentation;
import com.alberio.apm.core.WsApm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's X5 calls on the stand-in X5 WebView (bridge and script on the system view it runs
 * on, records typed "x5"); anything that is not an X5 WebView is refused, null does nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class X5WebViewTest {

    @Test
    public void x5WebViewGetsTheBridgeAndTheScript() throws Exception {
        WebHost.startApm(WebHost.CONFIG);
        com.tencent.smtt.sdk.WebView x5 = new com.tencent.smtt.sdk.WebView(ApmHost.app);
        x5.getSettings().setJavaScriptEnabled(true);
        WsApm.x5WebViewAddJavaScriptBridge(x5);
        ShadowWebView system = shadowOf(x5.getView());
        WsJavaScriptBridge bridge = (WsJavaScriptBridge) system.getJavascriptInterface("wsJsBridge");
        assertNotNull("no bridge added", bridge);
        assertSame(bridge, x5.getTag(WsWebViewInstrumentation.JAVA_SCRIPT_BRIDGE_FLAG));
        WsApm.x5WebViewAddJavaScriptBridge(x5);
        assertSame(bridge, system.getJavascriptInterface("wsJsBridge"));

        WsApm.x5WebViewInjectJavaScript(x5, 20);
        String script = system.getLastEvaluatedJavascript();
        assertNotNull("no script handed to the X5 WebView", script);
        assertTrue(script.startsWith("javascript:") && script.contains("wsJsBridge.logJsTiming(STATE.URL,JSON.stringify(e),STATE.wsWebId)"));

        String page = "http://127.0.0.1/n8/x5.html";
        long nav = System.currentTimeMillis() - 1000;
        bridge.logJsTiming(page, "{\"navigationStart\":" + nav + ",\"fetchStart\":" + (nav + 2) + ",\"requestStart\":" + (nav + 3)
                + ",\"responseStart\":" + (nav + 30) + ",\"responseEnd\":" + (nav + 40) + ",\"loadEventEnd\":" + (nav + 90)
                + ",\"firstPaint\":50,\"firstScreen\":60}", bridge.generateWebId());
        String[] navigation = WebHost.awaitRecord("HTTP", 3, page, 5);
        assertNotNull("no navigation record", navigation);
        assertEquals("\"x5\"", navigation[18]);
        assertNotNull("no WEBVIEW record", WebHost.awaitRecord("WEBVIEW", 1, page, 5));
    }

    @Test
    public void otherObjectsAreRefusedAndNullIsIgnored() {
        WebView system = new WebView(RuntimeEnvironment.getApplication());
        try {
            WsApm.x5WebViewInjectJavaScript(system, 60);
            fail("a system WebView is no X5 WebView");
        } catch (IllegalArgumentException expected) {
            assertEquals("error argument type, only support com.tencent.smtt.sdk.WebView.", expected.getMessage());
        }
        try {
            WsApm.x5WebViewAddJavaScriptBridge("webView");
            fail("a string is no X5 WebView");
        } catch (IllegalArgumentException expected) {
            // refused
        }
        assertNull(shadowOf(system).getLastEvaluatedJavascript());
        assertNull(shadowOf(system).getJavascriptInterface("wsJsBridge"));
        WsApm.x5WebViewInjectJavaScript(null, 60);
        WsApm.x5WebViewAddJavaScriptBridge(null);
    }
}
