package com.alberio.apm.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alberio.apm.ApmHost;
import com.alberio.apm.agent.impl.instrumentation.WsJavaScriptBridge;
import com.alberio.apm.agent.impl.instrumentation.WsWebViewChromeClient;
import com.alberio.apm.agent.impl.instrumentation.WsWebViewClient;
import com.alberio.apm.agent.impl.instrumentation.WsWebViewInstrumentation;
import com.alberio.apm.core.WsApm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A system WebView set up through WsWebViewInstrumentation, the client callbacks of a page
 * load, the script injected on progress, and the bridge calls that script makes (arguments shaped
 * as the script builds them) -> HTTP records (navigation, resource) and the WEBVIEW page record.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    @Test
    public void pageLoadReportedThroughTheInjectedScriptsBridge() throws Exception {
        WebHost.startApm(WebHost.CONFIG);
        // JavaScript the app leaves off stays off: no bridge for the page's script
        WebView closed = new WebView(ApmHost.app);
        WsWebViewInstrumentation.setWebViewClient(closed, new WsWebViewClient());
        assertNull(shadowOf(closed).getJavascriptInterface("wsJsBridge"));
        assertFalse(closed.getSettings().getJavaScriptEnabled());

        WebView view = new WebView(ApmHost.app);
        view.getSettings().setJavaScriptEnabled(true);
        WsWebViewClient client = new WsWebViewClient();
        WsWebViewInstrumentation.setWebViewClient(view, client);
        ShadowWebView shadow = shadowOf(view);
        assertSame(client, shadow.getWebViewClient());
        WsJavaScriptBridge bridge = (WsJavaScriptBridge) shadow.getJavascriptInterface("wsJsBridge");
        assertEquals("webview", bridge.getHttpType());

        String page = "http://127.0.0.1/n7/index.html";
        String api = "http://127.0.0.1/n7/api/save";
        client.onPageStarted(view, page, null);
        // the plugin's call in WebChromeClient.onProgressChanged
        WsWebViewChromeClient.injectScript(null, page, view, 60);
        String script = shadow.getLastEvaluatedJavascript();
        assertNotNull("no script handed to the WebView", script);
        Set<String> calls = new TreeSet<>();
        Matcher m = Pattern.compile("wsJsBridge\\.(\\w+)\\(").matcher(script);
        while (m.find()) {
            calls.add(m.group(1));
        }
        assertEquals("[generateWebId, logDebug, logJsError, logJsHttpRequest, logJsResource, logJsTiming]", calls.toString());
        for (String name : calls) {
            assertTrue(name + " is no bridge method", bridgeMethod(name).isAnnotationPresent(JavascriptInterface.class));
        }

        // what the script sends, in its order: web id, hooked XHR, window error, resources, timing
        String webId = bridge.generateWebId();
        long nav = System.currentTimeMillis() - 5000;
        bridge.logJsHttpRequest(page, "xhr", api, "POST");
        bridge.logJsError(nav, "{\"time\":" + (nav + 400) + ",\"name\":\"ReferenceError\",\"message\":\"boom is not defined\","
                + "\"lineno\":3,\"colno\":7,\"filename\":\"" + page + "\",\"url\":\"" + page + "\","
                + "\"stack\":\"ReferenceError: boom is not defined\\n    at " + page + ":3:7\",\"moduleName\":null}", webId);
        bridge.logJsResource(page, "[{\"name\":\"" + api + "\",\"entryType\":\"resource\",\"startTime\":120.5,"
                + "\"duration\":30.25,\"initiatorType\":\"xmlhttprequest\",\"nextHopProtocol\":\"http/1.1\","
                + "\"redirectStart\":0,\"redirectEnd\":0,\"fetchStart\":120.5,\"domainLookupStart\":121,"
                + "\"domainLookupEnd\":125,\"connectStart\":125,\"connectEnd\":130,\"secureConnectionStart\":0,"
                + "\"requestStart\":131,\"responseStart\":145,\"responseEnd\":150.75,\"transferSize\":300,"
                + "\"encodedBodySize\":12,\"decodedBodySize\":12}]", webId, nav);
        client.onPageFinished(view, page);
        bridge.logJsTiming(page, "{\"navigationStart\":" + nav + ",\"unloadEventStart\":0,\"unloadEventEnd\":0,"
                + "\"redirectStart\":0,\"redirectEnd\":0,\"fetchStart\":" + (nav + 5) + ",\"domainLookupStart\":" + (nav + 6)
                + ",\"domainLookupEnd\":" + (nav + 10) + ",\"connectStart\":" + (nav + 10) + ",\"connectEnd\":" + (nav + 20)
                + ",\"secureConnectionStart\":0,\"requestStart\":" + (nav + 21) + ",\"responseStart\":" + (nav + 60)
                + ",\"responseEnd\":" + (nav + 80) + ",\"domLoading\":" + (nav + 85) + ",\"domInteractive\":" + (nav + 150)
                + ",\"domContentLoadedEventStart\":" + (nav + 190) + ",\"domContentLoadedEventEnd\":" + (nav + 200)
                + ",\"domComplete\":" + (nav + 290) + ",\"loadEventStart\":" + (nav + 295) + ",\"loadEventEnd\":" + (nav + 300)
                + ",\"firstPaint\":90,\"firstScreen\":120,\"transferSize\":2348,\"encodedBodySize\":2048,\"decodedBodySize\":4096}", webId);

        String[] resource = WebHost.awaitRecord("HTTP", 3, api, 5);
        assertNotNull("no resource record in " + WebHost.records("HTTP").size() + " HTTP records", resource);
        assertEquals(String.format(Locale.US, "%.3f", (nav + 120) / 1000.0), resource[0]);
        assertEquals("200", resource[1]);
        assertEquals("\"POST\"", resource[2]);
        assertEquals("\"xhr\"", resource[14]);
        assertEquals("\"" + webId + "\"", resource[15]);
        assertEquals("\"webview\"", resource[18]);
        assertEquals("12", resource[13]);

        String[] navigation = WebHost.awaitRecord("HTTP", 3, page, 5);
        assertNotNull("no navigation record", navigation);
        assertEquals("\"navigation\"", navigation[14]);
        assertEquals("\"GET\"", navigation[2]);
        assertEquals("4\t10\t0\t39\t20\t0", String.join("\t", navigation[4], navigation[5], navigation[6],
                navigation[7], navigation[8], navigation[9]));
        assertEquals("2048", navigation[13]);

        String[] pageRecord = WebHost.awaitRecord("WEBVIEW", 1, page, 5);
        assertNotNull("no WEBVIEW record", pageRecord);
        assertEquals(String.valueOf(nav), pageRecord[0]);
        assertEquals("200", pageRecord[2]);
        assertEquals("300", pageRecord[3]);
        assertEquals("\"boom is not defined\"", pageRecord[16]);
        assertEquals("\"" + webId + "\"", pageRecord[17]);

        // the app's own call for a WebView the plugin did not reach
        WebView other = new WebView(ApmHost.app);
        WsApm.webViewInjectJavaScript(other, 100);
        assertNull(shadowOf(other).getLastEvaluatedJavascript());
        assertFalse(other.getSettings().getJavaScriptEnabled());
        other.getSettings().setJavaScriptEnabled(true);
        WsApm.webViewInjectJavaScript(other, 100);
        assertEquals(script, shadowOf(other).getLastEvaluatedJavascript());
    }

    private static Method bridgeMethod(String name) {
        for (Method method : WsJavaScriptBridge.class.getMethods()) {
            if (method.getName().equals(name)) {
                return method;
            }
        }
        throw new AssertionError("no bridge method " + name);
    }
}
