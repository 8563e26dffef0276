package com.alberio.apm.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

/**
 * The rules of WebSocket handshakes (Java-WebSocket): a refused upgrade and an unreachable server
 * end the handshake record with an error; blackUrlRegex / whiteUrlRegex decide which URLs are
 * recorded (the connection itself works either way).
 */
@RunWith(RobolectricTestRunner.class)
public class JavaWebSocketRulesTest {

    /**
     * WebHost.CONFIG with a blackUrlRegex for URLs with a /private/ path and a whiteUrlRegex for
     * ws://127.0.0.1:port/rules/ URLs (both Base64, as the configuration carries them).
     */
    private static final String CONFIG = WebHost.CONFIG.replace("}}", "},\"blackUrlRegex\":\"LiovcHJpdmF0ZS8uKg==\","
            + "\"whiteUrlRegex\":\"XndzOi8vMTI3XC4wXC4wXC4xOlswLTldKy9ydWxlcy8uKg==\"}");
    private static WsServer server;

    @Before
    public void setUp() throws Exception {
        JavaWsPlugin.apply();
        WebHost.startApm(CONFIG);
        if (server == null) {
            server = WsServer.begin();
        }
    }

    @Test
    public void refusedUpgradeIsRecordedWithTheServersStatus() throws Exception {
        String url = server.url("/rules/refused");
        JavaWsClient client = new JavaWsClient(url);
        client.open();
        String event = client.awaitEvent();
        assertTrue(event, event.startsWith("close 1002 Invalid status code received: 404"));
        String[] record = WebHost.awaitRecord("HTTP", 3, url, 5);
        assertNotNull("no record of the refused handshake", record);
        assertEquals("404", record[1]);
        assertEquals("1", record[31]);
        assertEquals(1, WebHost.settledRecords("HTTP", 3, url).size());
    }

    @Test
    public void unreachableServerIsRecordedWithTheConnectErrorCode() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String url = "ws://127.0.0.1:" + port + "/rules/closed";
        JavaWsClient client = new JavaWsClient(url);
        client.open();
        // the socket monitor hands the refusal on wrapped in an IOException naming it
        String event = client.awaitEvent();
        assertTrue(event, event.startsWith("error ") && event.contains("java.net.ConnectException"));
        String[] record = WebHost.awaitRecord("HTTP", 3, url, 5);
        assertNotNull("no record of the failed connect", record);
        assertEquals("902", record[1]);
        assertEquals("\"java.net.ConnectException\"", record[21]);
    }

    @Test
    public void urlFiltersDecideWhichHandshakesAreRecorded() throws Exception {
        String[] paths = {"/rules/private/feed", "/other/feed", "/rules/feed"};
        for (String path : paths) {
            JavaWsClient client = new JavaWsClient(server.url(path));
            client.open();
            assertEquals(path, "open 101", client.awaitEvent());
            client.closeBlocking();
        }
        assertTrue(WebHost.settledRecords("HTTP", 3, server.url(paths[0])).isEmpty());
        assertTrue(WebHost.settledRecords("HTTP", 3, server.url(paths[1])).isEmpty());
        assertEquals(1, WebHost.settledRecords("HTTP", 3, server.url(paths[2])).size());
    }
}
