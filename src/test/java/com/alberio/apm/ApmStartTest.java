/*
 * Runs one SDK through start, stop and restart against the configuration from ExampleApp.stubs,
 * reached through a ConfigRelay that records each request. The first start must emit events 0, 1
 * and 2 without errors, set the switches from the served moduleStatus and start the report engine.
 * Stop must clear every switch, and a record given while stopped must not be uploaded. The second
 * start must restore the switches and send a refresh request carrying the md5 of the served
 * configuration. The switches helper turns ApmCore's flags into a nine-character string so they
 * can be compared with moduleStatus directly.
 */
package com.alberio.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alberio.apm.core.config.ApmCore;
import com.alberio.apm.core.config2.AppConfig;
import com.alberio.apm.core.engine.ApmConfig;
import com.alberio.apm.core.engine.ApmDataReporter;
import com.alberio.apm.core.report.dns.DnsRecord;
import com.alberio.example.ExampleApp;
import com.alberio.muf.MUFCrashKit;
import com.alberio.muf.MUFEngine;
import com.alberio.muf.auth.HashUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The start behind the licence with the served configuration, stop, and a second start. */
@RunWith(RobolectricTestRunner.class)
public class ApmStartTest {

    // network, crash, dns, WebView HTTP, ipDispatch and webSocket on; anr, webView and cub off
    private static final String MODULES = "110101101000000000000";

    @Test
    public void startsWithTheServedConfigurationStopsAndStartsAgain() throws Exception {
        // a local configuration is read only by com.alberio apps: this host asks the server
        ApmHost.prepare("{\"enableSDK\":false}");
        // Starting the relay after prepare appends its masp_config_url to the settings file, so
        // the SDK asks the relay.
        ConfigRelay relay = ConfigRelay.start();
        // Replaces moduleStatus in the served JSON before the start, so the first reply carries
        // these 21 characters.
        ExampleApp.stubs.configuration = new JSONObject(ExampleApp.stubs.configuration).put("moduleStatus", MODULES).toString();

        Map<String, Object> end = ApmHost.start();
        assertEquals(String.valueOf(end), 2, end.get("event"));
        List<Object> steps = new ArrayList<>();
        // received holds every event of the start in order, so the steps must be exactly 0, 1, 2,
        // each with errorCode 0.
        for (Map<String, Object> e : ApmHost.received) {
            assertEquals(String.valueOf(e), 0, e.get("errorCode"));
            steps.add(e.get("event"));
        }
        assertEquals("auth, config loaded, config applied", List.of(0, 1, 2), steps);
        assertTrue(logged("[WSAPM]", "APM start success."));
        assertTrue(ApmHost.apm.isStarted());
        // Only the first nine moduleStatus characters map to switches, giving "110101101" here.
        assertEquals(MODULES.substring(0, 9), switches());
        assertNotNull("crash switch on: the crash kit runs", MUFEngine.getKit(MUFCrashKit.class));
        // The first configuration request carries an empty md5.
        assertEquals("", relay.requests.get(0).getString("md5"));
        assertUploaded("first.start.test");
        // Kept so the loop below can tell, by reference, when the refresh has replaced the loaded
        // configuration.
        AppConfig first = ApmConfig.getInstance().getConfig();

        ApmHost.apm.stop();
        assertFalse(ApmHost.apm.isStarted());
        assertEquals("000000000", switches());
        // Given while stopped; the last assertion checks that it never reaches the upload
        // directory.
        report("while.stopped.test");

        ApmHost.received.clear();
        ApmHost.apm.start();
        end = ApmHost.awaitEvent(2, 30);
        assertEquals(String.valueOf(end), 0, end.get("errorCode"));
        assertTrue(ApmHost.apm.isStarted());
        // the second start applies the loaded configuration, then refreshes it: the stand-in
        // answers code 1 to the md5 it served, and the provider keeps its cached copy
        assertEquals(MODULES.substring(0, 9), switches());
        assertUploaded("second.start.test");
        // Polls for up to 10 seconds until getConfig returns an object other than first, meaning
        // the refresh has finished.
        long until = System.currentTimeMillis() + 10000;
        while (ApmConfig.getInstance().getConfig() == first && System.currentTimeMillis() < until) {
            Thread.sleep(100);
        }
        // The refresh is the second request the relay saw, index 1. It must carry the md5 of the
        // exact served string.
        assertEquals(HashUtils.md5String(ExampleApp.stubs.configuration), relay.requests.get(1).getString("md5"));
        assertEquals(MODULES, ApmConfig.getInstance().getConfig().moduleStatus);
        // Waits only 1 second, since second.start.test has already been uploaded by now.
        assertNull("a record given while stopped is dropped", ApmHost.awaitUpload("_DNS.log", "while.stopped.test", 1));
    }

    /**
     * One character per flag, '1' when on, in the array's fixed order; all off gives "000000000".
     */
    private static String switches() {
        ApmCore.ApmSwitches s = ApmCore.getInstance().switches;
        boolean[] on = {s.networkEnabled, s.crashEnabled, s.anrEnabled, s.dnsEnabled, s.webViewEnabled,
                s.networkSwitchSnapshot, s.ipDispatchEnabled, s.cubEnabled, s.webSocketEnabled};
        StringBuilder b = new StringBuilder();
        for (boolean o : on) {
            b.append(o ? '1' : '0');
        }
        return b.toString();
    }

    /**
     * Needs an exact match of the whole message under the tag.
     */
    private static boolean logged(String tag, String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (msg.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }

    private static void report(String host) {
        DnsRecord record = new DnsRecord();
        record.host = host;
        ApmDataReporter.getInstance().reportAsync(record);
    }

    /** The report engine runs: a record given to it reaches the upload stand-in. */
    private static void assertUploaded(String host) throws Exception {
        report(host);
        // Allows 20 seconds for the report engine to upload a file whose content holds the host.
        assertNotNull(host + " uploaded", ApmHost.awaitUpload("_DNS.log", host, 20));
    }
}
