/*
 * Checks the start when masp_config_url points at a loopback port with no listener: the start
 * still ends in event 2 with error code 0, all nine ApmCore switches stay off, and MUF holds no
 * crash kit.
 */
package com.alberio.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alberio.apm.core.config.ApmCore;
import com.alberio.muf.MUFCrashKit;
import com.alberio.muf.MUFEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.util.Map;

/**
 * With no configuration server to reach and no cached configuration, the SDK starts on its
 * default configuration, in which every module is off.
 */
@RunWith(RobolectricTestRunner.class)
public class ApmConfigUnreachableTest {

    @Test
    public void anUnreachableServerGivesTheDefaultConfiguration() throws Exception {
        ApmHost.prepare(null);
        int closed;
        // Binding port 0 lets the system pick a free port. The socket closes at the end of the try
        // block, so when the SDK connects later the port has no listener.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        // The file is opened in append mode, so this line goes after any lines already in it.
        try (FileWriter conf = new FileWriter(new File(ApmHost.app.getCacheDir(), "alberio_apm.conf"), true)) {
            conf.write("masp_config_url=http://127.0.0.1:" + closed + "/config\n");
        }
        Map<String, Object> end = ApmHost.start();
        // String.valueOf(end) is the failure message, so a null result or an error event shows in
        // the report; awaitEvent returns early on any nonzero errorCode.
        assertEquals(String.valueOf(end), 2, end.get("event"));
        assertEquals(0, end.get("errorCode"));
        assertTrue(ApmHost.apm.isStarted());
        ApmCore.ApmSwitches s = ApmCore.getInstance().switches;
        assertTrue(!s.networkEnabled && !s.crashEnabled && !s.anrEnabled && !s.dnsEnabled && !s.webViewEnabled
                && !s.networkSwitchSnapshot && !s.ipDispatchEnabled && !s.cubEnabled && !s.webSocketEnabled);
        assertNull("crash switch off: no crash kit", MUFEngine.getKit(MUFCrashKit.class));
    }
}
