package com.alberio.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alberio.apm.core.config.ApmCore;
import com.alberio.example.ExampleApp;
import com.alberio.muf.auth.HashUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * The configuration a previous run cached is sent as its md5; the server answers code 1
 * (not changed) and the SDK applies the cached copy.
 */
@RunWith(RobolectricTestRunner.class)
public class ApmConfigCachedTest {

    @Test
    public void codeOneAppliesTheConfigurationCachedByAnEarlierRun() throws Exception {
        ApmHost.prepare(null);
        ConfigRelay relay = ConfigRelay.start();
        String served = new JSONObject(ExampleApp.stubs.configuration).put("moduleStatus", "010000000").toString();
        ExampleApp.stubs.configuration = served;
        String md5 = HashUtils.md5String(served);
        // what the previous run stored from the server's code 0 answer
        ApmHost.app.getSharedPreferences("wsapm_config", Context.MODE_PRIVATE).edit()
                .putString("masp_config", new JSONObject().put("code", 0).put("md5", md5).put("configuration", served).toString())
                .commit();

        Map<String, Object> end = ApmHost.start();
        assertEquals(String.valueOf(end), 2, end.get("event"));
        assertEquals(md5, relay.requests.get(0).getString("md5"));
        ApmCore.ApmSwitches switches = ApmCore.getInstance().switches;
        assertTrue(switches.crashEnabled);
        assertFalse(switches.networkEnabled);
    }
}
