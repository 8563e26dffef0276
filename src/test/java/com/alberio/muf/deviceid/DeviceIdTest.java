/*
 * Writes a ws_installation file holding a uuid and an extra field before the first kit registers.
 * It then checks that MUF reports that uuid as its device id, that a report's upload sidecar
 * carries it XXTEA-encrypted under the app key, and that the extra field is still in the file.
 */
package com.alberio.muf.deviceid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alberio.example.ExampleApp;
import com.alberio.muf.MUFEngine;
import com.alberio.muf.RecordingKit;
import com.alberio.muf.auth.MufConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The device id kept in ws_installation is the uuid MUF's reports carry, XXTEA-encrypted. */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest {

    @Test
    public void keptInstallationIdIsTheUuidOfReports() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ExampleApp.prepareHost(app);
        String kept = "kept-installation-id-0001";
        // Written before registKit, so the id already exists when MUF starts.
        Files.write(new File(app.getFilesDir(), "ws_installation").toPath(),
                ("{\"uuid\":\"" + kept + "\",\"other\":1}").getBytes(StandardCharsets.UTF_8));

        MUFEngine.registKit(app, RecordingKit.class);
        assertEquals(kept, MUFEngine.getUuid(app));

        RecordingKit kit = MUFEngine.getKit(RecordingKit.class);
        kit.report("area", "event", "content", true, true);
        assertNotNull(kit.awaitReportEnd("_access.log", 20));
        // Exactly one access-log upload is expected, so this sidecar is the one the report above
        // produced.
        File[] fields = ExampleApp.stubs.uploadDir.listFiles((d, n) -> n.contains("_access.log") && n.endsWith(".fields"));
        assertEquals(1, fields.length);
        String uuid = null;
        // The sidecar holds key=value lines; substring(5) drops the "uuid=" prefix, and a later
        // uuid line would replace an earlier one.
        for (String line : new String(Files.readAllBytes(fields[0].toPath()), StandardCharsets.UTF_8).split("\n")) {
            if (line.startsWith("uuid=")) {
                uuid = line.substring(5);
            }
        }
        assertNotNull(uuid);
        assertEquals(kept, XxteaCodec.decryptFromBase64(uuid, MufConfig.appKey));
        String installation = new String(Files.readAllBytes(new File(app.getFilesDir(), "ws_installation").toPath()), StandardCharsets.UTF_8);
        assertTrue(installation, installation.contains("\"other\":1"));
    }
}
