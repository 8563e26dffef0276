/*
 * Runs three starts in sequence against one ConfigRelay, changing the relay or the served
 * configuration between them, and checks that each start ends with the expected event and error
 * code and leaves the SDK not started.
 */
package com.alberio.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alberio.apm.core.WsApm;
import com.alberio.apm.core.config.ApmCore;
import com.alberio.example.ExampleApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * A configuration server that refuses or answers what cannot be read ends the start in
 * EVENT_REQUEST_CONFIG 3001; a served enableSDK false ends it in EVENT_APPLY_CONFIG 3002.
 */
@RunWith(RobolectricTestRunner.class)
public class ApmConfigFailTest {

    @Test
    public void refusedFailedAndDisabledConfigurationsEndTheStart() throws Exception {
        ApmHost.prepare(null);
        ConfigRelay relay = ConfigRelay.start();

        // The relay refuses with this text, and the test expects it to reach the event's
        // description.
        relay.refusal = "app not found";
        Map<String, Object> end = ApmHost.start();
        assertEquals(String.valueOf(end), WsApm.EventListener.EVENT_REQUEST_CONFIG, end.get("event"));
        assertEquals(WsApm.EventListener.CODE_REQ_CONFIG_ERROR, end.get("errorCode"));
        assertTrue(String.valueOf(end), String.valueOf(end.get("description")).contains("app not found"));
        assertFalse(ApmHost.apm.isStarted());

        // The refusal is cleared first so this start reaches the unreadable reply rather than
        // being refused again.
        relay.refusal = null;
        relay.brokenReply = "<html>502 Bad Gateway</html>";
        // Later starts reuse the instance that the first start stored in ApmHost.apm.
        ApmHost.apm.start();
        end = ApmHost.awaitEvent(2, 30);
        assertEquals(String.valueOf(end), WsApm.EventListener.EVENT_REQUEST_CONFIG, end.get("event"));
        assertEquals(WsApm.EventListener.CODE_REQ_CONFIG_ERROR, end.get("errorCode"));
        assertFalse(ApmHost.apm.isStarted());

        // With the broken reply cleared, the server sends a readable configuration that has
        // enableSDK switched off.
        relay.brokenReply = null;
        ExampleApp.stubs.configuration = new JSONObject(ExampleApp.stubs.configuration).put("enableSDK", false).toString();
        ApmHost.apm.start();
        end = ApmHost.awaitEvent(2, 30);
        assertEquals(String.valueOf(end), WsApm.EventListener.EVENT_APPLY_CONFIG, end.get("event"));
        assertEquals(WsApm.EventListener.CODE_APPLY_CFG_FAIL, end.get("errorCode"));
        assertFalse(ApmHost.apm.isStarted());
        assertFalse(ApmCore.getInstance().switches.networkEnabled);
        // One recorded request per start, so each of the three starts asked the relay exactly
        // once.
        assertEquals(3, relay.requests.size());
    }
}
