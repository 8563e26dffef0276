/*
 * Tests that the custom id and info set on WsApm reach the configuration request, MUFEngine and
 * the fields of uploaded reports, and that values over their length limits are dropped. A second
 * test decrypts the uuid field of the start report with MufConfig.appKey and compares it with
 * WsApm.getUuid. It also matches the kit version listed in that report against WsApm.getVersion.
 * Both tests share one SDK start through startOnce, which the static relay guards.
 */
package com.alberio.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alberio.apm.core.ApmOption;
import com.alberio.apm.core.WsApm;
import com.alberio.apm.core.engine.ApmDataReporter;
import com.alberio.apm.core.report.dns.DnsRecord;
import com.alberio.muf.MUFEngine;
import com.alberio.muf.auth.MufConfig;
import com.alberio.muf.deviceid.XxteaCodec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * setCustomId / setCustomInfo reach the configuration request, MUF and the reports, within
 * their limits (256 / 1024), and getUuid is the device id MUF reports, getVersion the kit's.
 */
@RunWith(RobolectricTestRunner.class)
public class ApmCustomIdTest {

    /**
     * Null until the first startOnce; once it is set, the shared start has already run.
     */
    private static ConfigRelay relay;

    /** Both tests share one start (the SDK keeps its state in the process). */
    private static synchronized void startOnce() throws Exception {
        if (relay == null) {
            ApmHost.prepare(null);
            relay = ConfigRelay.start();
            // The id and info are set before ApmHost.start runs, so the first configuration
            // request the relay records already carries them.
            WsApm.create(ApmHost.app, "test-app-key", "test-app-secret", new ApmOption())
                    .setCustomId("user-42").setCustomInfo("plan=gold");
            assertEquals(2, ApmHost.start().get("event"));
        }
    }

    @Test
    public void customIdAndInfoReachRequestsAndReportsWithinTheirLimits() throws Exception {
        startOnce();
        // Index 0 is the request of the shared start; the relay adds requests in arrival order.
        JSONObject request = relay.requests.get(0);
        assertEquals("user-42", request.getString("customId"));
        assertEquals("plan=gold", request.getString("customInfo"));

        // 256 and 1024 characters are the longest values expected to be accepted. The next line
        // adds one character to each, and those calls must leave these values in place.
        String id = repeat('i', 256);
        String info = repeat('n', 1024);
        ApmHost.apm.setCustomId(id).setCustomInfo(info);
        ApmHost.apm.setCustomId(id + "x").setCustomInfo(info + "x");  // over the limits: ignored
        assertEquals(id, MUFEngine.getCustomId());
        assertEquals(info, MUFEngine.getCustomInfo());

        DnsRecord dns = new DnsRecord();
        dns.host = "a3.custom.test";
        ApmDataReporter.getInstance().reportAsync(dns);
        // Waits up to 20 seconds for a stored DNS report whose content holds this host. Its
        // .fields sibling lists the upload's fields, one name=value per line.
        File stored = ApmHost.awaitUpload("_DNS.log", dns.host, 20);
        assertNotNull(stored);
        List<String> fields = Files.readAllLines(new File(stored.getPath() + ".fields").toPath());
        assertTrue(fields.contains("customId=" + id));
        assertTrue(fields.contains("customInfo=" + info));
    }

    @Test
    public void uuidAndVersionAreTheOnesMufReports() throws Exception {
        startOnce();
        File start = ApmHost.awaitUpload("_start.log", 20);
        assertNotNull(start);
        String uuid = null;
        for (String field : Files.readAllLines(new File(start.getPath() + ".fields").toPath())) {
            if (field.startsWith("uuid=")) {
                // The text after "uuid=" (5 characters) is decoded from Base64 and decrypted with
                // MufConfig.appKey.
                uuid = XxteaCodec.decryptFromBase64(field.substring(5), MufConfig.appKey);
            }
        }
        assertEquals(uuid, WsApm.getUuid(ApmHost.app));
        assertTrue(WsApm.getUuid(ApmHost.app).length() > 0);

        List<String> kits = Files.readAllLines(start.toPath());
        // The regex strips a trailing dot and eight digits, so a version 1.2.3.12345678 must
        // appear in the start report as the line WSAPMKit, tab, 1.2.3.
        assertTrue(kits.toString(), kits.contains("WSAPMKit\t" + WsApm.getVersion().replaceAll("\\.\\d{8}$", "")));
        assertTrue(WsApm.getVersion(), WsApm.getVersion().matches("\\d+\\.\\d+\\.\\d+\\.\\d{8}"));
    }

    private static String repeat(char c, int n) {
        char[] chars = new char[n];
        Arrays.fill(chars, c);
        return new String(chars);
    }
}
