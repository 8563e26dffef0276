/*
 * Opens OkHttp WebSockets through WsOkHttp3Instrumentation.newWebSocket, once against a server
 * path that refuses the upgrade and once against a port where nothing listens. The listener puts
 * each outcome on a queue, and the test checks it before finding the handshake's HTTP record by
 * URL in column 3.
 */
package com.alberio.apm.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alberio.apm.agent.impl.instrumentation.okhttp3.WsOkHttp3Instrumentation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The rules of WebSocket handshakes (OkHttp): a failed handshake still gives one record, with
 * the server's status when there was an answer and with the connect error code when there was
 * none; the app's listener gets the failure.
 */
@RunWith(RobolectricTestRunner.class)
public class OkHttpWebSocketRulesTest {

    /**
     * Static, so every test in the class shares one server, which the first setUp starts.
     */
    private static WsServer server;
    /**
     * JUnit makes a new instance for each test, so each test gets its own empty queue.
     */
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final WebSocketListener listener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            events.add("open " + response.code());
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            // A null response means no HTTP answer came, so the throwable's class name is queued
            // instead of a status.
            events.add("failure " + (response == null ? t.getClass().getName() : String.valueOf(response.code())));
        }
    };

    @Before
    public void setUp() throws Exception {
        WebHost.startApm(WebHost.CONFIG);
        if (server == null) {
            server = WsServer.begin();
        }
    }

    @Test
    public void refusedUpgradeIsRecordedWithTheServersStatus() throws Exception {
        String url = server.url("/rules/refused");
        WsOkHttp3Instrumentation.newWebSocket(new OkHttpClient(), new Request.Builder().url(url).build(), listener);
        // The server answers this path with 404, and the listener must see that status.
        assertEquals("failure 404", events.poll(10, TimeUnit.SECONDS));
        String[] record = WebHost.awaitRecord("HTTP", 3, url, 5);
        assertNotNull("no record of the refused handshake", record);
        assertEquals("404", record[1]);
        // Column 1 holds the status; column 31 holds "1", the WebSocket mark also checked in
        // WebSocketTest.
        assertEquals("1", record[31]);
        // One refused handshake must give exactly one record, counted after the settling wait.
        assertEquals(1, WebHost.settledRecords("HTTP", 3, url).size());
    }

    @Test
    public void unreachableServerIsRecordedWithTheConnectErrorCode() throws Exception {
        int port;
        // The socket is closed before the connect, so nothing is left listening on the port and
        // the connect is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String url = "ws://127.0.0.1:" + port + "/rules/closed";
        WsOkHttp3Instrumentation.newWebSocket(new OkHttpClient(), new Request.Builder().url(url).build(), listener);
        String event = events.poll(10, TimeUnit.SECONDS);
        assertTrue(event, event.startsWith("failure java."));
        String[] record = WebHost.awaitRecord("HTTP", 3, url, 5);
        assertNotNull("no record of the failed connect", record);
        // With no HTTP answer, the status column holds the connect error code 902, and column 21
        // holds the quoted exception class.
        assertEquals("902", record[1]);
        assertEquals("\"java.net.ConnectException\"", record[21]);
    }
}
