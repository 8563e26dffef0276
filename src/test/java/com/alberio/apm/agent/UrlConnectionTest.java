/*
 * Sends HttpURLConnection requests through WsURLConnectionInstrumentation.openConnection, with the
 * agent started from HttpTarget.CONFIG before each test. The tests cover reading the input stream
 * first, asking for the response code first, posting a body, a 404, and a refused connection. Each
 * test waits for the URL's record through HttpTarget.awaitRecord and checks its columns. Two of
 * them also check that later calls such as disconnect add no second record.
 */
package com.alberio.apm.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alberio.apm.agent.impl.instrumentation.WsURLConnectionInstrumentation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

/** HttpURLConnection through WsURLConnectionInstrumentation.openConnection -> HTTP record. */
@RunWith(RobolectricTestRunner.class)
public class UrlConnectionTest {

    @Before
    public void start() throws Exception {
        HttpTarget.startApm(HttpTarget.CONFIG);
    }

    @Test
    public void inputStreamFirstGivesOneRecordWithStatusBodyAndRequestTag() throws Exception {
        String url = HttpTarget.url("/n1/stream/ok");
        HttpURLConnection conn = (HttpURLConnection) WsURLConnectionInstrumentation.openConnection(new URL(url));
        InputStream in = conn.getInputStream();
        byte[] buf = new byte[64];
        int n = 0;
        // Reads into the 64-byte buffer at offset n until -1, advancing n by each read's count.
        // For "hello", n ends at 5.
        for (int r; (r = in.read(buf, n, buf.length - n)) != -1; ) {
            n += r;
        }
        in.close();
        assertEquals("hello", new String(buf, 0, n, "UTF-8"));

        String[] record = HttpTarget.awaitRecord(url, 5);
        assertNotNull("no HTTP record for " + url + " in " + HttpTarget.records(), record);
        assertEquals("200", record[1]);
        assertEquals("\"GET\"", record[2]);
        assertEquals("5", record[13]);
        // Records built from a URLConnection name the client "urlconn" in column 18.
        assertEquals("\"urlconn\"", record[18]);
        String sent = HttpTarget.seen.toString();
        String tag = record[29].replace("\"", "");
        assertTrue(record[29] + " not among " + sent, !tag.isEmpty() && sent.contains("/n1/stream/ok " + tag));
        // disconnect comes after the record already exists, and the count then shows it did not
        // produce a second record.
        conn.disconnect();
        assertEquals(1, HttpTarget.countRecords(url));
    }

    @Test
    public void responseCodeFirstIsRecordedAtDisconnect() throws Exception {
        String url = HttpTarget.url("/n1/code/ok");
        HttpURLConnection conn = (HttpURLConnection) WsURLConnectionInstrumentation.openConnection(new URL(url));
        // The method is switched to POST, and column 2 must show "POST", so the record takes the
        // method from the connection.
        conn.setRequestMethod("POST");
        assertEquals(200, conn.getResponseCode());
        conn.disconnect();

        String[] record = HttpTarget.awaitRecord(url, 5);
        assertNotNull("no HTTP record for " + url + " in " + HttpTarget.records(), record);
        assertEquals("200", record[1]);
        assertEquals("\"POST\"", record[2]);
    }

    @Test
    public void postBodyIsRecordedOnceWhenItsStreamCloses() throws Exception {
        String url = HttpTarget.url("/n1/post/ok");
        HttpURLConnection conn = (HttpURLConnection) WsURLConnectionInstrumentation.openConnection(new URL(url));
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (java.io.OutputStream out = conn.getOutputStream()) {
            out.write("name=value".getBytes("UTF-8"));
        }
        // The record is awaited before the response is read, so closing the output stream must be
        // enough to get a 200 record.
        String[] record = HttpTarget.awaitRecord(url, 5);
        assertNotNull("no HTTP record for " + url + " in " + HttpTarget.records(), record);
        assertEquals("200", record[1]);
        assertEquals("\"POST\"", record[2]);
        try (InputStream in = conn.getInputStream()) {
            assertEquals("hello", new String(in.readAllBytes(), "UTF-8"));
        }
        conn.disconnect();
        // Reading the response and disconnecting after the record exists must not add a second
        // one.
        assertEquals(1, HttpTarget.countRecords(url));
    }

    @Test
    public void errorStatusIsRecorded() throws Exception {
        String url = HttpTarget.url("/n1/missing");
        HttpURLConnection conn = (HttpURLConnection) WsURLConnectionInstrumentation.openConnection(new URL(url));
        try {
            // getInputStream throws for a 404, yet the record must still carry that status.
            conn.getInputStream();
            fail("404 should throw");
        } catch (IOException expected) {
            // FileNotFoundException from the platform connection
        }
        String[] record = HttpTarget.awaitRecord(url, 5);
        assertNotNull("no HTTP record for " + url + " in " + HttpTarget.records(), record);
        assertEquals("404", record[1]);
    }

    @Test
    public void unreachablePortGivesTheConnectErrorCode() throws Exception {
        int port;
        // Port 0 gives a free port, which is released before use, so the connect is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/n1/closed";
        HttpURLConnection conn = (HttpURLConnection) WsURLConnectionInstrumentation.openConnection(new URL(url));
        try {
            conn.getResponseCode();
            fail("closed port should throw");
        } catch (IOException expected) {
            // refused (under the socket monitor an IOException naming java.net.ConnectException)
        }
        String[] record = HttpTarget.awaitRecord(url, 5);
        assertNotNull("no HTTP record for " + url + " in " + HttpTarget.records(), record);
        // The status column holds 902 and column 21 holds the quoted exception class, which
        // together mark the failed connect.
        assertEquals("902", record[1]);
        assertEquals("\"java.net.ConnectException\"", record[21]);
    }
}
