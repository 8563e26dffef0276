package com.alberio.apm.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.alberio.apm.ApmHost;
import com.alberio.apm.core.loader.ProxyConfig;
import com.alberio.apm.core.loader.ProxyRouter;
import com.alberio.example.ExampleApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.Map;

/**
 * Host policy matching: optimizationConfig policies (Base64 regexes) -> ProxyRouter rules; a URL
 * is routed to the engine's proxy when its scheme is http(s)/ws(s) and its host fully matches a
 * rule, the first matching rule deciding.
 */
@RunWith(RobolectricTestRunner.class)
public class PolicyMatchingTest {

    private static JSONObject policy(String regex, boolean acc, String domain) throws Exception {
        return new JSONObject().put("regular", Base64.encodeToString(regex.getBytes("UTF-8"), Base64.NO_WRAP))
                .put("enableAcc", acc).put("domain", domain);
    }

    @Test
    public void hostMatchesTheFirstRuleOfAnAcceptedScheme() throws Exception {
        JSONArray policies = new JSONArray()
                .put(policy("localhost", true, "localhost"))
                .put(policy("[unclosed", true, "localhost"))
                .put(policy("^(localhost|127\\.0\\.0\\.1)$", false, "127.0.0.1"))
                .put(policy("^nodomain\\.localhost$", true, ""));
        // served as the configuration's optimizationConfig, with only the network module on
        ApmHost.prepare(null);
        ExampleApp.stubs.configuration = new JSONObject().put("enableSDK", true).put("moduleStatus", "100000000")
                .put("logPolicy", new JSONObject().put("userPer", 100).put("logPer", 1))
                .put("optimizationConfig", new JSONObject().put("policy", policies)).toString();
        Map<String, Object> started = ApmHost.start();
        assertEquals(String.valueOf(started), 2, started.get("event"));
        ProxyRouter router = ProxyRouter.getInstance();
        long end = System.currentTimeMillis() + 10000;
        while (router.findProxyForUrl("http://localhost:1/acc/x") == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }

        ProxyConfig acc = router.findProxyForUrl("http://localhost:1/any/path?y=1");
        assertTrue(acc.enabled);
        InetSocketAddress proxy = (InetSocketAddress) acc.proxy.address();
        assertEquals("127.0.0.1", proxy.getHostString());
        assertTrue(router.matchesBind("localhost", proxy.getPort()));
        assertFalse(router.matchesBind("127.0.0.1", proxy.getPort() + 1));
        // https goes to the HTTP port too; ws(s) to the WebSocket port
        assertTrue(router.findProxyForUrl("https://localhost/x").enabled);
        assertTrue(router.findProxyForUrl("ws://localhost/ws").enabled);
        assertTrue(router.findProxyForUrl("wss://localhost/ws").enabled);

        // a later rule, not accelerated
        assertFalse(router.findProxyForUrl("http://127.0.0.1:1/any/path").enabled);

        // no rule for the host (it holds a rule only in part), another scheme, no scheme, a policy dropped for lack of domain
        assertNull(router.findProxyForUrl("http://acc.localhost:1/x"));
        assertNull(router.findProxyForUrl("ftp://localhost:1/x"));
        assertNull(router.findProxyForUrl("localhost:1/x"));
        assertNull(router.findProxyForUrl("http://nodomain.localhost/x"));
        assertNull(router.findProxyForUrl(null));

        ApmHost.apm.stop();
        assertNull(router.findProxyForUrl("http://localhost:1/acc/x"));
    }
}
