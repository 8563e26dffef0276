/*
 * Serves a configuration that keeps only the "auto" diagnosis with a one-minute interval, and
 * waits for the scheduled run's upload. It then triggers one more run through doAutoDiagnosis and
 * waits for a second upload. Both uploads must be marked subType=1 in their ".fields" file, hold
 * pingCode 3000 and report a URL check with status 200.
 */
package com.alberio.apm.diagnosis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alberio.apm.ApmHost;
import com.alberio.example.ExampleApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The auto diagnosis scheduled from the configuration, and WsApm.doAutoDiagnosis(). */
@RunWith(RobolectricTestRunner.class)
public class AutoDiagnosisTest {

    /**
     * The directory is rescanned from scratch on each pass, so the list holds what exists now;
     * after 40 seconds it returns what it has, even if short, and the caller's size check fails.
     */
    private static List<File> awaitDiagnosisUploads(int count) throws Exception {
        List<File> found = new ArrayList<>();
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end && found.size() < count) {
            ShadowLooper.idleMainLooper();
            found.clear();
            File[] files = ExampleApp.stubs.uploadDir.listFiles();
            // listFiles gives null while the upload directory is missing, which counts as no
            // uploads.
            for (File f : files == null ? new File[0] : files) {
                if (f.getName().contains("diagnosis") && !f.getName().endsWith(".fields")) {
                    found.add(f);
                }
            }
            Thread.sleep(200);
        }
        return found;
    }

    @Test
    public void theScheduledRunAndTheTriggeredRunAreBothUploadedAsAutoDiagnoses() throws Exception {
        JSONObject config = DiagnosisHost.prepare("auto");
        // every minute, the first run a second after the start
        config.getJSONObject("netDiagnosisConfig").put("autoInterval", 1);
        DiagnosisHost.serve(config);
        // Event 2 is the start outcome CubHost also requires before a test goes on.
        assertEquals(2, ApmHost.start().get("event"));

        List<File> scheduled = awaitDiagnosisUploads(1);
        assertEquals(1, scheduled.size());
        assertTrue(ApmHost.apm.doAutoDiagnosis());
        List<File> both = awaitDiagnosisUploads(2);
        assertEquals(2, both.size());
        for (File upload : both) {
            // Each upload's fields sit in a sibling file with the same path plus ".fields".
            assertTrue(DiagnosisHost.read(new File(upload.getPath() + ".fields")).contains("subType=1"));
            JSONObject log = new JSONObject(DiagnosisHost.read(upload));
            assertEquals(3000, log.getInt("pingCode"));
            assertTrue(log.toString(), log.getJSONArray("urlDetectInfo").toString().contains("\"status\":200"));
        }
    }
}
