/*
 * Starts the agent by hand through ApmHost with userPer 0 in the stubbed configuration. It checks
 * that start reports errorCode 3002, that a request made afterwards leaves no record, and that the
 * server still received that request without a tag.
 */
package com.alberio.apm.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alberio.apm.ApmHost;
import com.alberio.apm.agent.impl.instrumentation.WsURLConnectionInstrumentation;
import com.alberio.example.ExampleApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

/** User sampling: userPer 0 admits no device, so the start ends in 3002 and nothing is collected. */
@RunWith(RobolectricTestRunner.class)
public class StartPercentTest {

    @Test
    public void userPercentZeroCollectsNothing() throws Exception {
        ApmHost.prepare(null);
        // The configuration is set after prepare and before start, so start reads this policy
        // rather than a default one.
        ExampleApp.stubs.configuration = "{\"enableSDK\":true,\"moduleStatus\":\"100000000\","
                + "\"logPolicy\":{\"userPer\":0,\"logPer\":1}}";
        Map<String, Object> end = ApmHost.start();
        assertNotNull(end);
        assertEquals(String.valueOf(end), 3002, end.get("errorCode"));

        String url = HttpTarget.url("/percent/ok");
        try (InputStream in = WsURLConnectionInstrumentation.openConnection(new URL(url)).getInputStream()) {
            in.readAllBytes();
        }
        assertEquals(0, HttpTarget.countRecords(url));
        // The server logged the path with the tag null, which shows no request tag was added to
        // the request.
        assertTrue(HttpTarget.seen.toString(), HttpTarget.seen.contains("/percent/ok null"));
    }
}
