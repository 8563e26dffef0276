/*
 * Drives OkHttp 2 requests through WsOkHttp2Instrumentation's init, build and newCall wrappers
 * against the HttpTarget test server, then checks the HTTP record the agent reports for each URL.
 * Every test starts the agent with HttpTarget.CONFIG first, issues a call, polls
 * HttpTarget.awaitRecord for that URL's record and reads its columns by index. One test covers a
 * synchronous call whose body is read to the end. The other covers an enqueued call to a port
 * where nothing listens.
 */
package com.alberio.apm.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alberio.apm.agent.impl.instrumentation.okhttp2.WsOkHttp2Instrumentation;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** OkHttp 2 through WsOkHttp2Instrumentation (init, build, newCall, interceptor) -> HTTP record. */
@RunWith(RobolectricTestRunner.class)
public class OkHttp2Test {

    @Before
    public void start() throws Exception {
        // Runs before each test, so every test starts from an agent set up with the same
        // configuration.
        HttpTarget.startApm(HttpTarget.CONFIG);
    }

    @Test
    public void callWithBodyReadToTheEndIsRecorded() throws Exception {
        String url = HttpTarget.url("/n3/ok");
        OkHttpClient client = WsOkHttp2Instrumentation.init();
        Request request = WsOkHttp2Instrumentation.build(new Request.Builder().url(url));
        Call call = WsOkHttp2Instrumentation.newCall(client, request);
        Response response = call.execute();
        // The body is read to the end before the record is looked for, and column 13 is then
        // expected to hold 5, the byte count of "hello".
        assertEquals("hello", response.body().string());

        String[] record = HttpTarget.awaitRecord(url, 5);
        assertNotNull("no HTTP record for " + url + " in " + HttpTarget.records(), record);
        assertEquals("200", record[1]);
        assertEquals("\"GET\"", record[2]);
        assertEquals("5", record[13]);
        String tag = record[29].replace("\"", "");
        // Column 29 holds the request tag in quotes, and HttpTarget.seen holds each path the
        // server received with the tag that came with it. A match therefore ties the record to the
        // request the server actually saw.
        assertTrue(record[29], !tag.isEmpty() && HttpTarget.seen.contains("/n3/ok " + tag));
        // The client returned by init must carry exactly one interceptor, and the URL must have
        // exactly one record, so nothing is counted twice.
        assertEquals(1, client.interceptors().size());
        assertEquals(1, HttpTarget.countRecords(url));
    }

    @Test
    public void enqueuedCallToAClosedPortFailsWithTheConnectErrorCode() throws Exception {
        int port;
        // Binding port 0 picks a free port, and closing the socket at once leaves the port
        // unbound, so the later connect is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/n3/closed";
        OkHttpClient client = WsOkHttp2Instrumentation.init();
        final CountDownLatch failed = new CountDownLatch(1);
        WsOkHttp2Instrumentation.newCall(client, WsOkHttp2Instrumentation.build(new Request.Builder().url(url)))
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        failed.countDown();
                    }

                    @Override
                    public void onResponse(Response response) {
                    }
                });
        // The callback runs off the test thread, so the latch makes the test wait up to 10 seconds
        // for onFailure before it looks for the record.
        assertTrue(failed.await(10, TimeUnit.SECONDS));
        String[] record = HttpTarget.awaitRecord(url, 5);
        assertNotNull("no HTTP record for " + url + " in " + HttpTarget.records(), record);
        // For a connection that never opens, the status column holds 902 instead of an HTTP
        // status.
        assertEquals("902", record[1]);
    }
}
