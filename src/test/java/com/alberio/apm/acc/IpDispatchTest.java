package com.alberio.apm.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alberio.apm.ApmHost;
import com.alberio.apm.core.config.ApmCore;
import com.alberio.example.ExampleApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * With ACC up, DispatchManager / IpDispatchRefresher fetch the slow-dispatch list from the
 * dispatch stand-in and hand it to the engine as "domain;ip,ip|..."; the reply is cached as
 * "slow_dispatch_config", and after a restart the server's code 1 (list current) brings the
 * cached list to the engine again.
 */
@RunWith(RobolectricTestRunner.class)
public class IpDispatchTest {

    private static final String LINE = "[wsacc] dispatch localhost;127.0.0.1,127.0.0.2|acc.localhost;127.0.0.3\n";

    @Test
    public void dispatchListReachesTheEngineAndIsReusedFromTheCache() throws Exception {
        AccHost.prepare();
        // an entry without bypass IPs is left out
        ExampleApp.stubs.dispatchConfigs = "[{\"domain\":\"localhost\",\"bypassIps\":[\"127.0.0.1\",\"127.0.0.2\"]},"
                + "{\"domain\":\"nothing.localhost\",\"bypassIps\":[]},"
                + "{\"domain\":\"acc.localhost\",\"bypassIps\":[\"127.0.0.3\"],\"timeOutThreshold\":10}]";
        AccHost.launch();
        assertNotNull(AccHost.readLog(), AccHost.awaitLog(LINE, 15));

        String cached = ApmCore.getInstance().getPrefStore().getString("slow_dispatch_config");
        assertNotNull(cached);
        JSONObject reply = new JSONObject(cached);
        assertEquals(0, reply.getInt("code"));
        assertEquals(3, reply.getJSONArray("dispatchCfgs").length());

        // a restart builds a new refresher from the cache; the server answers code 1
        ApmHost.apm.stop();
        ApmHost.events.clear();
        ApmHost.apm.start();
        Map<String, Object> end = ApmHost.awaitEvent(2, 30);
        assertEquals(String.valueOf(end), 2, end.get("event"));
        long end2 = System.currentTimeMillis() + 15000;
        while (count(AccHost.readLog(), LINE) < 2 && System.currentTimeMillis() < end2) {
            Thread.sleep(200);
        }
        assertEquals(AccHost.readLog(), 2, count(AccHost.readLog(), LINE));
    }

    private static int count(String text, String line) {
        int n = 0;
        for (int at = text.indexOf(line); at >= 0; at = text.indexOf(line, at + 1)) {
            n++;
        }
        return n;
    }
}
