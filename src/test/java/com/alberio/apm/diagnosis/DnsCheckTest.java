package com.alberio.apm.diagnosis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.alberio.apm.ApmHost;
import com.alberio.apm.core.ApmLog;
import com.alberio.example.ExampleApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** The DNS check engine's "apm-dns" records and the Hans check the engine starts. */
@RunWith(RobolectricTestRunner.class)
public class DnsCheckTest {

    @Test
    public void resolvesTheConfiguredDomainsAndChecksTheHansUrls() throws Exception {
        JSONObject config = DiagnosisHost.prepare();
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        config.getJSONObject("hansConfig").put("urls", new JSONArray()
                .put(ExampleApp.stubs.url("/hans"))
                .put("http://localhost:" + closed + "/hans"));
        DiagnosisHost.serve(config);
        assertEquals(2, ApmHost.start().get("event"));
        // the level a debugging app's MUF configuration gives; the Hans results are logged at it
        ApmLog.setLevel(Log.VERBOSE);

        File dns = ApmHost.awaitUpload("DNS", 30);
        assertNotNull("no dns upload", dns);
        assertTrue(DiagnosisHost.read(new File(dns.getPath() + ".fields")).contains("type=apm-dns"));
        String record = DiagnosisHost.read(dns);
        assertTrue(record, record.contains("\"localhost\"\t\"127.0.0.1\""));

        List<String> hans = new ArrayList<>();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && !hans.toString().contains("check url (success/total)")) {
            hans.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("[WSAPM]")) {
                hans.add(item.msg);
            }
            Thread.sleep(200);
        }
        String log = hans.toString();
        assertTrue(log, log.contains("success ip: [127.0.0.1], fail ip: [], url: " + ExampleApp.stubs.url("/hans")));
        assertTrue(log, log.contains("success ip: [], fail ip: [127.0.0.1], url: http://localhost:" + closed + "/hans"));
        assertTrue(log, log.contains("check url (success/total): 1/2, check ip (success/total): 1/2"));
    }
}
