package com.alberio.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Process;

import com.alberio.apm.core.config.ApmCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;

/**
 * The local configuration (masp_config in alberio_apm.conf), which the SDK reads only in an
 * app whose package starts with "com.alberio"; the configuration server is then not asked.
 */
@RunWith(RobolectricTestRunner.class)
public class ApmLocalConfigTest {

    @Test
    public void anAlberioAppStartsWithItsLocalConfiguration() throws Exception {
        // The host is the app com.alberio.example in its main process, as its installed manifest
        // would make it (Robolectric names every app org.robolectric.default).
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        info.packageName = "com.alberio.example";
        info.processName = info.packageName;
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo(info.packageName, Process.myPid(), null)));

        ApmHost.prepare("{\"enableSDK\":true,\"moduleStatus\":\"010000000\",\"logPolicy\":{\"userPer\":100}}");
        ConfigRelay relay = ConfigRelay.start();
        Map<String, Object> end = ApmHost.start();
        assertEquals(String.valueOf(end), 2, end.get("event"));
        assertTrue(ApmHost.apm.isStarted());
        ApmCore.ApmSwitches switches = ApmCore.getInstance().switches;
        assertTrue(switches.crashEnabled);
        assertFalse(switches.networkEnabled);
        assertFalse(switches.dnsEnabled);
        assertEquals(0, relay.requests.size());
    }
}
