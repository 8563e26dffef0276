/*
 * Checks that OkHttp 4 calls made through WsOkHttp3Instrumentation produce HTTP records with
 * timings. It covers a synchronous call, an enqueued call, and an https URLConnection that the
 * agent serves on OkHttp. Each test starts the agent, makes the request, waits on
 * HttpTarget.awaitRecord and checks record columns by index: 1 status, 7 waiting, 8 receiving, 9
 * TLS handshake, 10 address, 13 body length, 18 client name and 29 request tag. The first test
 * also confirms that an EventListener supplied by the app still gets its events after build wraps
 * it.
 */
package com.alberio.apm.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alberio.apm.ApmHost;
import com.alberio.apm.agent.impl.instrumentation.WsURLConnectionInstrumentation;
import com.alberio.apm.agent.impl.instrumentation.okhttp3.WsOkHttp3Instrumentation;
import com.alberio.apm.agent.impl.instrumentation.urlconnection.WsOkUrlFactory;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.EventListener;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** OkHttp 4 through WsOkHttp3Instrumentation (build, newCall, event listener, interceptor). */
@RunWith(RobolectricTestRunner.class)
public class OkHttp4Test {

    @Before
    public void start() throws Exception {
        HttpTarget.startApm(HttpTarget.CONFIG);
    }

    @Test
    public void executedCallCarriesTheEventListenerTimings() throws Exception {
        String url = HttpTarget.url("/n4/call/slow");
        // A thread-safe list records the event names in the order they arrive, so the whole
        // sequence can be compared as one string.
        final List<String> appEvents = new CopyOnWriteArrayList<>();
        OkHttpClient client = WsOkHttp3Instrumentation.build(new OkHttpClient.Builder().eventListener(new EventListener() {
            @Override
            public void callStart(Call call) {
                appEvents.add("callStart");
            }

            @Override
            public void responseHeadersEnd(Call call, Response response) {
                appEvents.add("responseHeadersEnd");
            }

            @Override
            public void callEnd(Call call) {
                appEvents.add("callEnd");
            }
        }));
        // The call is made through newCall on the client that build returned, so both the listener
        // wrapper and the interceptor are in place.
        Call call = WsOkHttp3Instrumentation.newCall(client, new Request.Builder().url(url).build());
        try (Response response = call.execute()) {
            // The body is read fully and the response closed before the event list is checked, so
            // callEnd has fired by then.
            assertEquals("slow reply", response.body().string());
        }
        // The app's own listener still hears the call through the SDK's wrapper.
        assertEquals("[callStart, responseHeadersEnd, callEnd]", appEvents.toString());

        String[] record = HttpTarget.awaitRecord(url, 5);
        assertNotNull("no HTTP record for " + url + " in " + HttpTarget.records(), record);
        String all = String.join("|", record);
        assertEquals(all, "200", record[1]);
        // 10 is the byte count of "slow reply".
        assertEquals(all, "10", record[13]);
        // Column 18 names the client: a quoted okhttp/ user-agent prefix here, and "urlconn" for
        // connection-based records.
        assertTrue(all, record[18].startsWith("\"okhttp/"));
        assertEquals(all, "\"127.0.0.1\"", record[10]);
        // Waiting (request sent to response headers, the server waits 150 ms) and receiving (the
        // body's halves come 150 ms apart).
        assertTrue(all, Long.parseLong(record[7]) >= 100);
        // The server pauses 150 ms in both places, and a 100 ms floor leaves room for timer
        // granularity while still proving the pause was measured.
        assertTrue(all, Long.parseLong(record[8]) >= 100);
        String tag = record[29].replace("\"", "");
        assertTrue(record[29], !tag.isEmpty() && HttpTarget.seen.contains("/n4/call/slow " + tag));
    }

    @Test
    public void enqueuedCallIsRecordedOnceTheCallbackReadsTheBody() throws Exception {
        String url = HttpTarget.url("/n4/callback/missing");
        // A plain client not built through build() shows that newCall alone is enough to get a
        // record for an enqueued call.
        OkHttpClient client = new OkHttpClient();
        final AtomicReference<String> got = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        WsOkHttp3Instrumentation.newCall(client, new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                got.set(e.toString());
                done.countDown();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Status and body are joined into one string, so a single assertion checks both,
                // and the body is consumed inside the callback as the test name requires.
                got.set(response.code() + " " + response.body().string());
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // For an unknown path the server answers 404 with the path itself as the body.
        assertEquals("404 /n4/callback/missing", got.get());
        String[] record = HttpTarget.awaitRecord(url, 5);
        assertNotNull("no HTTP record for " + url + " in " + HttpTarget.records(), record);
        assertEquals("404", record[1]);
        assertTrue(record[18], record[18].startsWith("\"okhttp/"));
    }

    /**
     * On API 27+ an https URL opened through WsURLConnectionInstrumentation is handed to
     * UrlConnectionProxy, which serves it with WsOkUrlFactory.OkHttpsURLConnection on OkHttp: the
     * record is a "urlconn" one with the OkHttp timings. Served by a loopback TLS server whose
     * self-signed certificate (made with the JDK's keytool) only the app's own SSLContext trusts,
     * handed to the connection with setSSLSocketFactory.
     */
    @Test
    public void httpsUrlConnectionIsServedByOkHttpThroughUrlConnectionProxy() throws Exception {
        // loopbackTls supplies the context that trusts the server's self-signed certificate.
        // Clearing the three trust-store properties stops a store named by system properties from
        // being loaded, so the handshake can succeed only through the socket factory set below.
        SSLContext tls = ApmHost.loopbackTls();
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");

        // Port 0 on the loopback address gives a free local port, and a backlog of 0 leaves the
        // queue length to the system default.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            byte[] body = "secure".getBytes("UTF-8");
            try {
                // This 150 ms sleep before the headers are sent is the waiting time that column 7
                // must show.
                Thread.sleep(150);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/n4/tls";
            URLConnection conn = WsURLConnectionInstrumentation.openConnection(new URL(url));
            // The class name is the failure message, so a failed check shows which connection type
            // was actually returned.
            assertTrue(conn.getClass().getName(), conn instanceof WsOkUrlFactory.OkHttpsURLConnection);
            ((HttpsURLConnection) conn).setSSLSocketFactory(tls.getSocketFactory());
            byte[] buf = new byte[16];
            int n;
            try (InputStream in = conn.getInputStream()) {
                // The first read takes the 6 body bytes into the 16-byte buffer, and the loop then
                // drains the stream to its end before it is closed.
                n = in.read(buf);
                while (in.read() != -1) {
                    // to the end
                }
            }
            assertEquals("secure", new String(buf, 0, n, "UTF-8"));

            String[] record = HttpTarget.awaitRecord(url, 5);
            assertNotNull("no HTTP record for " + url + " in " + HttpTarget.records(), record);
            assertEquals("200", record[1]);
            assertEquals("\"urlconn\"", record[18]);
            assertEquals("6", record[13]);
            // For https on API 27+ socket timings are not used: the TLS handshake time and the
            // 150 ms the server waits come from the OkHttp event listener.
            String all = String.join("|", record);
            // Column 9, the handshake time, must be positive, and column 7 must reflect the
            // server's 150 ms sleep.
            assertTrue(all, Long.parseLong(record[9]) > 0);
            assertTrue(all, Long.parseLong(record[7]) >= 100);
        } finally {
            // Stops at once without waiting for open exchanges, and runs even after a failed
            // assertion, so the port is always released.
            server.stop(0);
        }
    }
}
