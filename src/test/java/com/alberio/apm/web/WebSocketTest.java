/*
 * Makes three WebSocket handshakes against a loopback WsServer: Java-WebSocket over plain TCP,
 * Java-WebSocket over TLS, and OkHttp. Each handshake's HTTP record is found by URL in column 3.
 * assertHandshake then compares it with the handshake the server logged, taken from its handshakes
 * queue. The plugin must be applied before APM starts and before any test touches WebSocketClient.
 */
package com.alberio.apm.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alberio.apm.ApmHost;
import com.alberio.apm.agent.impl.instrumentation.Constants;
import com.alberio.apm.agent.impl.instrumentation.okhttp3.WsOkHttp3Instrumentation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * WebSocket handshakes against a loopback WebSocket server -> one HTTP record each, marked as
 * WebSocket, with the request tag the server saw and the server's response tag.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSocketTest {

    @Before
    public void setUp() throws Exception {
        // before anything loads WebSocketClient
        JavaWsPlugin.apply();
        // Starts APM once; a later call finds it already started.
        WebHost.startApm(WebHost.CONFIG);
    }

    @Test
    public void javaWebSocketHandshakeIsRecorded() throws Exception {
        // Each test starts its own server, so the server's handshakes queue holds only this test's
        // handshake.
        WsServer server = WsServer.begin();
        String url = server.url("/n5/java");
        JavaWsClient client = new JavaWsClient(url);
        client.open();
        assertEquals("open 101", client.awaitEvent());
        // The server echoes text back, so the echo shows the connection works after
        // instrumentation.
        client.send("ping");
        assertEquals("message ping", client.awaitEvent());

        String[] record = WebHost.awaitRecord("HTTP", 3, url, 5);
        assertNotNull("no handshake record in " + WebHost.records("HTTP").size() + " HTTP records", record);
        assertHandshake(record, server.handshakes.poll(), "/n5/java", "\"JavaWS\"");
        // Column 10 holds the quoted address that was connected to.
        assertEquals("\"127.0.0.1\"", record[10]);
        client.closeBlocking();
        // Closing adds no second record for the URL.
        assertEquals(1, WebHost.settledRecords("HTTP", 3, url).size());
        server.stop();
    }

    /**
     * wss: WebSocketClient layers TLS on its socket (SSLSocketFactory.createSocket through the
     * plugin's hook); served with a self-signed certificate made by the JDK's keytool, which is
     * also the trust store.
     */
    @Test
    public void javaWebSocketHandshakeOverTlsIsRecorded() throws Exception {
        // The finally block clears the javax.net.ssl trust store properties, so later tests run
        // without them.
        SSLContext tls = ApmHost.loopbackTls();
        WsServer server = WsServer.begin(tls);
        try {
            String url = server.url("/n5/tls");
            JavaWsClient client = new JavaWsClient(url);
            client.open();
            assertEquals("open 101", client.awaitEvent());

            String[] record = WebHost.awaitRecord("HTTP", 3, url, 5);
            assertNotNull("no handshake record in " + WebHost.records("HTTP").size() + " HTTP records", record);
            assertHandshake(record, server.handshakes.poll(), "/n5/tls", "\"JavaWS\"");
            client.closeBlocking();
        } finally {
            server.stop();
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            System.clearProperty("javax.net.ssl.trustStoreType");
        }
    }

    @Test
    public void okHttpWebSocketHandshakeIsRecorded() throws Exception {
        WsServer server = WsServer.begin();
        String url = server.url("/n5/okhttp");
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
        // Goes through the instrumentation's static newWebSocket, the call a rewritten app would
        // make.
        WebSocket socket = WsOkHttp3Instrumentation.newWebSocket(new OkHttpClient(), new Request.Builder().url(url).build(),
                new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket webSocket, Response response) {
                        events.add("open " + response.code());
                    }

                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        events.add("message " + text);
                    }
                });
        assertEquals("open 101", events.poll(10, TimeUnit.SECONDS));
        socket.send("ping");
        assertEquals("message ping", events.poll(10, TimeUnit.SECONDS));

        String[] record = WebHost.awaitRecord("HTTP", 3, url, 5);
        assertNotNull("no handshake record in " + WebHost.records("HTTP").size() + " HTTP records", record);
        // The library column holds the OkHttp constant, quoted.
        assertHandshake(record, server.handshakes.poll(), "/n5/okhttp", "\"" + Constants.OKHTTP3 + "\"");
        socket.close(1000, "done");
        server.stop();
    }

    /**
     * Columns: 1 is the status, 2 the quoted method, 18 the library, 29 the request tag, 30 the
     * response tag, and 31 the WebSocket mark.
     */
    private static void assertHandshake(String[] record, String seen, String path, String type) {
        assertEquals("101", record[1]);
        assertEquals("\"GET\"", record[2]);
        assertEquals(type, record[18]);
        String tag = WebHost.unquote(record[29]);
        // The server logs "path tag". For path /n5/java and tag t it must have seen "/n5/java t",
        // and an empty tag fails.
        assertTrue(record[29] + " is not what the server saw: " + seen, !tag.isEmpty() && (path + " " + tag).equals(seen));
        assertEquals("\"srv-" + path + "\"", record[30]);
        assertEquals("1", record[31]);
    }
}
