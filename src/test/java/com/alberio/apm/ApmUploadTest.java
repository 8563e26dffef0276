package com.alberio.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alberio.apm.core.config.ApmCore;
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
 * A6: records given to ApmDataReporter reach the upload stand-in, un-gzipped, through
 * MufKitReporter -> WSAPMKit.reportLog -> MUF's queue, with the report's fields.
 */
@RunWith(RobolectricTestRunner.class)
public class ApmUploadTest {

    @Test
    public void aRecordArrivesUnGzippedAtTheUploadServer() throws Exception {
        ApmHost.prepare(null);
        assertEquals(2, ApmHost.start().get("event"));

        DnsRecord dns = new DnsRecord();
        dns.host = "a6.record.test";
        ApmDataReporter.getInstance().reportAsync(dns);
        File stored = ApmHost.awaitUpload("_DNS.log", dns.host, 20);
        assertNotNull(stored);
        String content = new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8);
        assertEquals(dns.toReportString() + System.lineSeparator(), content);
        List<String> fields = Files.readAllLines(new File(stored.getPath() + ".fields").toPath());
        assertTrue(fields.toString(), fields.contains("type=apm-dns"));
        assertTrue(fields.toString(), fields.contains("codec=gzip"));
        assertTrue(fields.toString(), fields.contains("sessionId=" + ApmCore.getInstance().sessionId));
    }
}
