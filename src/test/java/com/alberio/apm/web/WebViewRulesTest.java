package com.alberio.apm.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alberio.apm.ApmHost;
import com.alberio.apm.agent.impl.instrumentation.WsJavaScriptBridge;
import com.alberio.apm.agent.impl.instrumentation.WsWebViewChromeClient;
import com.alberio.apm.agent.impl.instrumentation.WsWebViewClient;
import com.alberio.apm.agent.impl.instrumentation.WsWebViewInstrumentation;
import com.alberio.apm.core.report.http.ErrorReporter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

/**
 * The rules of a page in the WebView: load, SSL and HTTP errors of the main page and of
 * sub-resources, the error code mapping, the method of a posted main document, which JS errors and
 * timings count, and when the script is injected.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewRulesTest {

    private static final String BASE = "http://127.0.0.1/rules/";
    private WebView view;
    private WsWebViewClient client;
    private WsJavaScriptBridge bridge;

    @Before
    public void setUp() throws Exception {
        WebHost.startApm(WebHost.CONFIG);
        view = scriptable();
        client = new WsWebViewClient();
        WsWebViewInstrumentation.setWebViewClient(view, client);
        bridge = (WsJavaScriptBridge) shadowOf(view).getJavascriptInterface("wsJsBridge");
    }

    @Test
    public void mainPageLoadErrorIsAPageErrorAndItsTimingIsDropped() throws Exception {
        String page = BASE + "down.html";
        String image = BASE + "slow.png";
        client.onPageStarted(view, page, null);
        String webId = bridge.generateWebId();
        client.onReceivedError(view, request(page, "GET", true), error(WebViewClient.ERROR_HOST_LOOKUP));
        client.onReceivedError(view, request(image, "GET", false), error(WebViewClient.ERROR_TIMEOUT));

        String[] pageHttp = WebHost.awaitRecord("HTTP", 3, page, 5);
        assertNotNull("no HTTP record of the failed page", pageHttp);
        assertEquals("901", pageHttp[1]);
        assertEquals("\"webview\"", pageHttp[18]);
        // the failed main page is reported under a web id of its own
        String errorId = WebHost.unquote(pageHttp[15]);
        assertEquals(36, errorId.length());
        assertNotEquals(webId, errorId);
        String[] pageRecord = WebHost.awaitRecord("WEBVIEW", 1, page, 5);
        assertNotNull("no WEBVIEW record of the failed page", pageRecord);
        assertEquals("901", pageRecord[2]);
        assertEquals("\"" + errorId + "\"", pageRecord[17]);

        String[] imageHttp = WebHost.awaitRecord("HTTP", 3, image, 5);
        assertNotNull("no HTTP record of the failed image", imageHttp);
        assertEquals("903", imageHttp[1]);
        assertEquals("\"" + webId + "\"", imageHttp[15]);

        bridge.logJsTiming(page, timing(System.currentTimeMillis()), webId);
        assertEquals(1, WebHost.settledRecords("HTTP", 3, page).size());
        assertEquals(1, WebHost.settledRecords("WEBVIEW", 1, page).size());
        assertTrue(WebHost.settledRecords("WEBVIEW", 1, image).isEmpty());
    }

    @Test
    public void httpErrorsAreRecordedWithTheirStatus() throws Exception {
        String page = BASE + "broken.html";
        String api = BASE + "api/missing";
        client.onPageStarted(view, page, null);
        client.onReceivedHttpError(view, request(api, "POST", false), response(404));
        client.onReceivedHttpError(view, request(page, "GET", true), response(500));

        String[] apiHttp = WebHost.awaitRecord("HTTP", 3, api, 5);
        assertNotNull("no HTTP record of the missing api", apiHttp);
        assertEquals("404", apiHttp[1]);
        assertEquals("\"POST\"", apiHttp[2]);
        String[] pageRecord = WebHost.awaitRecord("WEBVIEW", 1, page, 5);
        assertNotNull("no WEBVIEW record of the broken page", pageRecord);
        assertEquals("500", pageRecord[2]);
        assertTrue(WebHost.settledRecords("WEBVIEW", 1, api).isEmpty());
    }

    @Test
    public void sslErrorOfTheMainPageIsReportedAs907UnlessIssuedByTheInnerTestCa() throws Exception {
        String page = BASE + "untrusted.html";
        String inner = BASE + "inner.html";
        client.onPageStarted(view, page, null);
        client.onReceivedSslError(view, sslHandler(), sslError(page, "CN=Loopback CA"));
        client.onReceivedSslError(view, sslHandler(), sslError(inner, "CN=ca.inner-test.example"));

        String[] pageHttp = WebHost.awaitRecord("HTTP", 3, page, 5);
        assertNotNull("no HTTP record of the untrusted page", pageHttp);
        assertEquals("907", pageHttp[1]);
        String[] pageRecord = WebHost.awaitRecord("WEBVIEW", 1, page, 5);
        assertNotNull("no WEBVIEW record of the untrusted page", pageRecord);
        assertEquals("907", pageRecord[2]);
        assertTrue(WebHost.settledRecords("HTTP", 3, inner).isEmpty());
    }

    @Test
    public void webViewErrorCodesMapToReportedCodes() {
        int[][] codes = {{-2, 901}, {-6, 902}, {-8, 903}, {-10, 904}, {-12, 904}, {-4, 907}, {-5, 907}, {-11, 907},
                {-1, -1}, {-7, -7}, {404, 404}};
        for (int[] code : codes) {
            assertEquals("code " + code[0], code[1], ErrorReporter.mapErrorCode(code[0]));
        }
    }

    @Test
    public void postedMainDocumentKeepsItsMethodAndGetsAreNotStored() throws Exception {
        String page = BASE + "form-result.html";
        String next = BASE + "next.html";
        client.onPageStarted(view, page, null);
        assertNull(client.shouldInterceptRequest(view, request(page, "POST", true)));
        client.shouldInterceptRequest(view, request(next, "GET", true));
        bridge.logJsTiming(page, timing(System.currentTimeMillis() - 1000), bridge.generateWebId());
        String[] navigation = WebHost.awaitRecord("HTTP", 3, page, 5);
        assertNotNull("no navigation record", navigation);
        assertEquals("\"POST\"", navigation[2]);

        client.onPageStarted(view, next, null);
        bridge.logJsTiming(next, timing(System.currentTimeMillis() - 1000), bridge.generateWebId());
        navigation = WebHost.awaitRecord("HTTP", 3, next, 5);
        assertNotNull("no navigation record", navigation);
        assertEquals("\"GET\"", navigation[2]);
    }

    @Test
    public void onlyErrorsOfTheCurrentPageAndSitePagesAreReported() throws Exception {
        String page = BASE + "current.html";
        String old = BASE + "old.html";
        client.onPageStarted(view, page, null);
        String webId = bridge.generateWebId();
        bridge.logJsError(1L, jsError(old, "old error"), webId);
        bridge.logJsError(1L, jsError(page, "current error"), webId);
        bridge.logJsError(1L, "{\"url\":\"" + page + "\"}", webId);
        bridge.logJsTiming(page, timing(System.currentTimeMillis() - 1000), webId);
        String[] pageRecord = WebHost.awaitRecord("WEBVIEW", 1, page, 5);
        assertNotNull("no WEBVIEW record", pageRecord);
        assertEquals("\"current error\"", pageRecord[16]);

        String chromePage = "chrome-error://chromewebdata/";
        bridge.logJsTiming(chromePage, timing(System.currentTimeMillis()), webId);
        assertTrue(WebHost.settledRecords("HTTP", 3, chromePage).isEmpty());
        assertTrue(WebHost.settledRecords("WEBVIEW", 1, chromePage).isEmpty());
        assertTrue(WebHost.settledRecords("WEBVIEW", 1, old).isEmpty());
    }

    @Test
    public void scriptIsInjectedFromFifteenPercentAtMostTenTimesUntilTheLoadEnds() {
        // a load that ends re-arms the count
        WsWebViewChromeClient.injectScript(scriptable(), 100);
        WebView early = scriptable();
        WsWebViewChromeClient.injectScript(early, 14);
        assertNull(shadowOf(early).getLastEvaluatedJavascript());
        for (int i = 0; i < 10; i++) {
            WebView v = scriptable();
            WsWebViewChromeClient.injectScript(v, 15 + i);
            assertNotNull("injection " + (i + 1), shadowOf(v).getLastEvaluatedJavascript());
        }
        WebView eleventh = scriptable();
        WsWebViewChromeClient.injectScript(eleventh, 90);
        assertNull(shadowOf(eleventh).getLastEvaluatedJavascript());
        WsWebViewChromeClient.injectScript(eleventh, 100);
        assertNull(shadowOf(eleventh).getLastEvaluatedJavascript());
        WebView nextLoad = scriptable();
        WsWebViewChromeClient.injectScript(nextLoad, 30);
        assertNotNull(shadowOf(nextLoad).getLastEvaluatedJavascript());
    }

    /** A WebView whose app turned JavaScript on, as the monitoring needs. */
    private static WebView scriptable() {
        WebView webView = new WebView(ApmHost.app);
        webView.getSettings().setJavaScriptEnabled(true);
        return webView;
    }

    private static String timing(long nav) {
        return "{\"navigationStart\":" + nav + ",\"fetchStart\":" + (nav + 1) + ",\"requestStart\":" + (nav + 2)
                + ",\"responseStart\":" + (nav + 20) + ",\"responseEnd\":" + (nav + 30) + ",\"loadEventEnd\":" + (nav + 60)
                + ",\"firstPaint\":40,\"firstScreen\":50}";
    }

    private static String jsError(String url, String message) {
        return "{\"time\":1,\"name\":\"Error\",\"message\":\"" + message + "\",\"lineno\":1,\"colno\":1,\"filename\":\""
                + url + "\",\"url\":\"" + url + "\",\"stack\":null,\"moduleName\":null}";
    }

    private static WebResourceRequest request(final String url, final String method, final boolean mainFrame) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return mainFrame;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return method;
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    private static WebResourceError error(final int code) {
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return code;
            }

            @Override
            public CharSequence getDescription() {
                return "error " + code;
            }
        };
    }

    @SuppressWarnings("deprecation")
    private static SslError sslError(String url, String issuer) {
        return new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("CN=127.0.0.1", issuer, "20260101000000Z",
                "20280101000000Z"), url);
    }

    private static SslErrorHandler sslHandler() {
        return new SslErrorHandler() {
            @Override
            public void cancel() {
            }
        };
    }

    private static WebResourceResponse response(int status) {
        return new WebResourceResponse("text/html", "utf-8", status, "status " + status,
                Collections.<String, String>emptyMap(), null);
    }
}
