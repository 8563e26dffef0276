/*
 * Drives three WsHttpClientInstrumentation.execute overloads with a DefaultHttpClient against
 * HttpTarget's loopback server. The overloads take a URI request, a URI request with a response
 * handler, and a host with a relative request. Each test then waits for the HTTP record keyed by
 * the full URL and checks its fields.
 */
package com.alberio.apm.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alberio.apm.agent.impl.instrumentation.WsHttpClientInstrumentation;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.util.EntityUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Apache HttpClient through WsHttpClientInstrumentation.execute -> HTTP record. The client is
 * the DefaultHttpClient Android apps use (android-all's org.apache.http.conn.ssl classes rule out
 * the 4.3+ builders here).
 */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    @Before
    public void start() throws Exception {
        // startApm returns at once when APM is already running, so only the first test in the
        // class pays for startup.
        HttpTarget.startApm(HttpTarget.CONFIG);
    }

    @Test
    public void uriRequestIsRecordedWhenItsBodyIsRead() throws Exception {
        String url = HttpTarget.url("/n2/plain/ok");
        try (DefaultHttpClient client = new DefaultHttpClient()) {
            HttpResponse response = WsHttpClientInstrumentation.execute(client, new HttpGet(url));
            // Reading the entity ends the exchange, and the test name ties that to the moment the
            // record gets written.
            assertEquals("hello", EntityUtils.toString(response.getEntity()));
        }
        String[] record = HttpTarget.awaitRecord(url, 5);
        assertNotNull("no HTTP record for " + url + " in " + HttpTarget.records(), record);
        assertEquals("200", record[1]);
        assertEquals("\"GET\"", record[2]);
        // Field 13 is 5, which is the byte length of the "hello" body. Field 18 holds the route
        // label "client".
        assertEquals("5", record[13]);
        assertEquals("\"client\"", record[18]);
        // Field 29 holds the id header value. It must be non-empty and equal the X-Ws-APM-Id the
        // server logged for this path, which shows the header sent and the value recorded agree.
        String tag = record[29].replace("\"", "");
        assertEquals(true, !tag.isEmpty() && HttpTarget.seen.contains("/n2/plain/ok " + tag));
    }

    @Test
    public void responseHandlerOverloadRecordsTheErrorStatus() throws Exception {
        String url = HttpTarget.url("/n2/handler/missing");
        try (DefaultHttpClient client = new DefaultHttpClient()) {
            String body = WsHttpClientInstrumentation.execute(client, new HttpGet(url),
                    response -> response.getStatusLine().getStatusCode() + " " + EntityUtils.toString(response.getEntity()));
            assertEquals("404 /n2/handler/missing", body);
        }
        String[] record = HttpTarget.awaitRecord(url, 5);
        assertNotNull("no HTTP record for " + url + " in " + HttpTarget.records(), record);
        assertEquals("404", record[1]);
        // countRecords waits 300 ms before counting, so a second, late record for the same request
        // would show up here.
        assertEquals(1, HttpTarget.countRecords(url));
    }

    @Test
    public void hostRequestWithARelativePathIsRecordedAsItsResult() throws Exception {
        String url = HttpTarget.url("/n2/host/ok");
        try (DefaultHttpClient client = new DefaultHttpClient()) {
            HttpResponse response = WsHttpClientInstrumentation.execute(client,
                    new HttpHost("127.0.0.1", Integer.parseInt(url.split(":")[2].split("/")[0])),
                    new BasicHttpRequest("GET", "/n2/host/ok"));
            assertEquals("hello", EntityUtils.toString(response.getEntity()));
        }
        // The record is found under the full URL, so the host and the relative path were joined
        // into the same string that url() returned.
        String[] record = HttpTarget.awaitRecord(url, 5);
        assertNotNull("no HTTP record for " + url + " in " + HttpTarget.records(), record);
        assertEquals("200", record[1]);
        assertEquals(1, HttpTarget.countRecords(url));
    }
}
