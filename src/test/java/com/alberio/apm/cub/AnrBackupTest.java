package com.alberio.apm.cub;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alberio.example.ExampleApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A watchdog hit is kept as a backup record at once; when the ANR ended the process before the
 * record was sent, the next start of the ANR watch sends it ("maa-anr") and drops the backup.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CubApp.class)
public class AnrBackupTest {

    @Test
    public void backupLeftByAnEndedProcessIsSentAtTheNextStart() throws Exception {
        // As the earlier process left it (AnrLogStore's backup of its last watchdog hit).
        File bak = new File(RuntimeEnvironment.getApplication().getCacheDir(), "anr/bak/org.robolectric.default/bak_anr.log");
        bak.getParentFile().mkdirs();
        JSONObject record = new JSONObject().put("packageName", "org.robolectric.default").put("timestamp", "1700000000000")
                .put("summary", "main thread blocked for 5000 ms")
                .put("anrlog", "main thread blocked for 5000 ms\nlongMsg: null\nstack: (the earlier process)")
                .put("actionId", "EARLIER-ACTION");
        try (FileWriter out = new FileWriter(bak)) {
            out.write(record.toString());
        }

        CubHost.start(AnrTest.CONFIG);
        CubHost.awaitUploaded("_anr.log", "stack: (the earlier process)", 30);
        // The record keeps the earlier process's time and action.
        boolean sent = false;
        for (File f : ExampleApp.stubs.uploadDir.listFiles()) {
            if (f.getName().contains("_anr.log") && f.getName().endsWith(".fields")) {
                String fields = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                sent |= fields.contains("timestamp=1700000000000") && fields.contains("actionId=EARLIER-ACTION");
            }
        }
        assertTrue(sent);
        assertFalse(bak.exists());
    }
}
