/*
 * Checks two paths to the upload directory of ExampleApp.stubs after one shared start. A DNS
 * record given to ApmDataReporter must arrive as its report line, with the type, codec and current
 * sessionId fields. A DNS report file written before the start must be uploaded with the session
 * id named by its directory. startOnce uses ApmHost.apm being null as its once-only guard, so the
 * leftover file exists before the SDK first starts.
 */
package com.alberio.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alberio.apm.core.config.ApmCore;
import com.alberio.apm.core.crypto.AppUtils;
import com.alberio.apm.core.engine.ApmDataReporter;
import com.alberio.apm.core.report.dns.DnsRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Records given to ApmDataReporter reach the upload stand-in, un-gzipped, through
 * MufKitReporter -> WSAPMKit.reportLog -> MUF's queue, with the report's fields; so do the
 * report files an earlier session left, at the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class ApmUploadTest {

    /**
     * A tab-separated report line; the test expects it back unchanged after upload.
     */
    private static final String OLD_LINE = "1797000000.000\t\"left.by.an.earlier.session\"\t\"\"\t\"\"\t\"\"";

    /** Both tests share one start; before it, an earlier session has left a report file behind. */
    private static synchronized void startOnce() throws Exception {
        if (ApmHost.apm == null) {
            ApmHost.prepare(null);
            // The directory is cache, then process name, then wsapm_report, then the session id,
            // then DNS. The session id "wsid-earlier" must later appear as the uploaded sessionId
            // field.
            File dir = new File(ApmHost.app.getCacheDir(), AppUtils.getSafeProcessName(ApmHost.app) + "/wsapm_report/wsid-earlier/DNS");
            dir.mkdirs();
            Files.write(new File(dir, "20261217_120000_000_DNS.log").toPath(), (OLD_LINE + "\n").getBytes(StandardCharsets.UTF_8));
            assertEquals(2, ApmHost.start().get("event"));
        }
    }

    @Test
    public void aRecordArrivesUnGzippedAtTheUploadServer() throws Exception {
        startOnce();

        DnsRecord dns = new DnsRecord();
        dns.host = "a6.record.test";
        ApmDataReporter.getInstance().reportAsync(dns);
        File stored = ApmHost.awaitUpload("_DNS.log", dns.host, 20);
        assertNotNull(stored);
        String content = new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8);
        // The stored body equals the plain report line plus the platform line separator, even
        // though the fields name gzip as codec.
        assertEquals(dns.toReportString() + System.lineSeparator(), content);
        List<String> fields = Files.readAllLines(new File(stored.getPath() + ".fields").toPath());
        assertTrue(fields.toString(), fields.contains("type=apm-dns"));
        assertTrue(fields.toString(), fields.contains("codec=gzip"));
        assertTrue(fields.toString(), fields.contains("sessionId=" + ApmCore.getInstance().sessionId));
    }

    @Test
    public void aReportFileOfAnEarlierSessionIsUploadedWithItsSession() throws Exception {
        startOnce();
        File stored = ApmHost.awaitUpload("_DNS.log", "left.by.an.earlier.session", 20);
        assertNotNull(stored);
        // Only the first line is compared, since the file was written with a single line.
        assertEquals(OLD_LINE, Files.readAllLines(stored.toPath()).get(0));
        List<String> fields = Files.readAllLines(new File(stored.getPath() + ".fields").toPath());
        assertTrue(fields.toString(), fields.contains("sessionId=wsid-earlier"));
    }
}
