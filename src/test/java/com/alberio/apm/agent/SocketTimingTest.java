package com.alberio.apm.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alberio.apm.agent.impl.instrumentation.WsURLConnectionInstrumentation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The engine installs WsSocketMonitor (network switch on); a plain HTTP request's record
 * carries the socket timings that SocketSession/TrafficCounter measured for its X-Ws-APM-Id.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketTimingTest {

    @Test
    public void plainRequestRecordCarriesSocketTimings() throws Exception {
        HttpTarget.startApm(HttpTarget.CONFIG);
        String url = HttpTarget.url("/n6/slow");
        HttpURLConnection conn = (HttpURLConnection) WsURLConnectionInstrumentation.openConnection(new URL(url));
        StringBuilder body = new StringBuilder();
        try (InputStream in = conn.getInputStream()) {
            for (int b; (b = in.read()) != -1; ) {
                body.append((char) b);
            }
        }
        assertEquals("slow reply", body.toString());

        String[] record = HttpTarget.awaitRecord(url, 5);
        assertNotNull("no HTTP record for " + url + " in " + HttpTarget.records(), record);
        String all = String.join("|", record);
        assertEquals(all, "200", record[1]);
        // Only the socket record knows the wait between the request's last write and the first
        // response bytes (the server waits 150 ms); without it the column is 0.
        assertTrue(all, Long.parseLong(record[7]) >= 100);
        assertEquals(all, "\"127.0.0.1\"", record[10]);
        // Receiving: first to last response bytes (the halves come 150 ms apart).
        assertTrue(all, Long.parseLong(record[8]) >= 100);
        assertTrue(all, Long.parseLong(record[5]) >= 0 && Long.parseLong(record[25]) >= 0);
    }
}
