package com.alberio.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alberio.apm.core.config.ApmCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ApmStartTest {

    @Test
    public void startsBehindTheLicenceWithTheServedConfiguration() throws Exception {
        ApmHost.prepare(null);
        Map<String, Object> end = ApmHost.start();
        assertEquals(String.valueOf(end), 2, end.get("event"));
        assertTrue(ApmHost.apm.isStarted());
        assertTrue(ApmCore.getInstance().switches.networkEnabled);
    }
}
