package com.alberio.apm.web;

import com.alberio.apm.agent.impl.instrumentation.javaws.WsJavaWebSocketInstrumentation;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The app's Java-WebSocket client. Used only after JavaWsPlugin.apply(), so its WebSocketClient
 * is the rewritten one; open() is the app's connect() call as the plugin rewrites it.
 */
final class JavaWsClient extends WebSocketClient {

    final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

    JavaWsClient(String url) {
        super(URI.create(url));
    }

    void open() {
        WsJavaWebSocketInstrumentation.connect(this);
    }

    /** Waits (bounded) for the next event: "open <status>", "message ...", "close ..." or "error ...". */
    String awaitEvent() throws InterruptedException {
        return events.poll(10, TimeUnit.SECONDS);
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        events.add("open " + handshake.getHttpStatus());
    }

    @Override
    public void onMessage(String message) {
        events.add("message " + message);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        events.add("close " + code + " " + reason);
    }

    @Override
    public void onError(Exception ex) {
        events.add("error " + ex);
    }
}
