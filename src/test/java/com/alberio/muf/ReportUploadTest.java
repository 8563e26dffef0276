package com.alberio.muf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alberio.example.ExampleApp;
import com.alberio.muf.auth.MufConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

/** Kit reports through the queues, gzip and multipart upload, to the upload stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReportUploadTest {

    private Application app;
    private RecordingKit kit;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        if (ExampleApp.stubs == null) {
            ExampleApp.prepareHost(app);
        }
        MUFEngine.registKit(app, RecordingKit.class);
        kit = MUFEngine.getKit(RecordingKit.class);
    }

    private File reportFile(String name, String content) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static HashMap<String, Object> reportMap(String url, File file, String type) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("url", url);
        map.put("filePath", file.getPath());
        map.put("delete", true);
        map.put("isHighLevel", false);
        map.put("type", type);
        map.put("note", "line one\nline two");
        return map;
    }

    /** The stored upload whose name contains the text, or null after the wait. */
    static File awaitUpload(String nameContains, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            File[] files = ExampleApp.stubs.uploadDir.listFiles();
            for (File f : files == null ? new File[0] : files) {
                if (f.getName().contains(nameContains) && !f.getName().endsWith(".fields")) {
                    return f;
                }
            }
            Thread.sleep(200);
        }
        return null;
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void reportedFileArrivesUnzippedAndIsDeleted() throws Exception {
        String content = "first line\nsecond line\n";
        File file = reportFile("kit-report.log", content);
        kit.reportMap(reportMap(MufConfig.uploadUrl, file, "kit-data"));

        HashMap<String, Object> end = kit.awaitReportEnd("kit-report.log", 20);
        assertNotNull("onReportEnd not called", end);
        assertEquals(200, end.get("code"));
        assertEquals("kit-data", end.get("type"));
        File stored = awaitUpload("kit-report.log", 5);
        assertEquals(content, read(stored));
        String fields = read(new File(stored.getPath() + ".fields"));
        assertTrue(fields, fields.contains("type=kit-data\n"));
        assertTrue(fields, fields.contains("note=line one\u0002line two\n"));

        // the delete queue removes the reported file and its gzip copy (every 10 s)
        File gzip = new File(String.valueOf(end.get("filePath")));
        long until = System.currentTimeMillis() + 25_000;
        while ((file.exists() || gzip.exists()) && System.currentTimeMillis() < until) {
            Thread.sleep(200);
        }
        assertFalse(file.exists());
        assertFalse(gzip.exists());
    }

    @Test
    public void kitEventIsUploadedAsAccessReport() throws Exception {
        kit.report("payment", "open", "order=42", true, true);

        HashMap<String, Object> end = kit.awaitReportEnd("RecordingKit_access.log", 20);
        assertNotNull("onReportEnd not called", end);
        assertEquals(200, end.get("code"));
        assertEquals("muf-access", end.get("type"));
        File stored = awaitUpload("RecordingKit_access.log", 5);
        JSONObject event = new JSONObject(read(stored).trim());
        assertEquals("RecordingKit", event.getString("kit"));
        assertEquals("payment", event.getString("methodArea"));
        assertEquals("open", event.getString("method"));
        assertEquals("order=42", event.getString("param"));
    }

    @Test
    public void failedUploadIsRetriedThenDropped() throws Exception {
        File file = reportFile("refused-report.log", "refused\n");
        kit.reportMap(reportMap(ExampleApp.stubs.url("/missing"), file, "kit-data"));

        // the low-level queue gives up after its fifth failed attempt, one attempt each 5 s
        HashMap<String, Object> end = kit.awaitReportEnd("refused-report.log", 45);
        assertNotNull("onReportEnd not called", end);
        assertEquals(404, end.get("code"));
        assertEquals(null, awaitUpload("refused-report.log", 0));
    }
}
