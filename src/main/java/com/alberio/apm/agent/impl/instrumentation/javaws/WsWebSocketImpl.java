/*
 * WebSocket connection that carries one transaction state per client connection, plus the headers
 * to add to its opening request. It keeps the client URI that startHandshake uses to rewrite the
 * request line for a proxy, and a flag telling the socket hook that the app chose its own proxy.
 */
package com.alberio.apm.agent.impl.instrumentation.javaws;

import com.alberio.apm.agent.impl.instrumentation.WsTransactionState;
import com.alberio.apm.agent.impl.utils.CrossProcessUtil;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.java_websocket.WebSocketImpl;
import org.java_websocket.WebSocketListener;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;

class WsWebSocketImpl extends WebSocketImpl {
    /**
     * Starts with the tracking id; proxy headers are merged in later, and an entry with the same
     * name is replaced.
     */
    private final Map<String, String> headers = new HashMap<>();
    private final WsTransactionState transactionState;
    /**
     * Set only through the setProxy hook, when the app passes a real proxy.
     */
    private boolean proxyByClient = false;
    private URI uri;

    public WsWebSocketImpl(WsTransactionState transactionState, WebSocketListener listener, Draft draft) {
        super(listener, draft);
        this.transactionState = transactionState;
        // The generated id is sent as a request header and also stored as the request tag, so it
        // can be matched with the server's echoed response tag.
        String tag = CrossProcessUtil.generateId();
        headers.put("X-Ws-APM-Id", tag);
        transactionState.setReqTag(tag);
        // The URI stays null when the listener is not a client, and startHandshake then skips the
        // proxy rewrite.
        if (listener instanceof WebSocketClient) {
            uri = ((WebSocketClient) listener).getURI();
        }
    }

    public WsTransactionState getTransactionState() {
        return transactionState;
    }


    public void putHeaders(Map<String, String> customHeader) {
        this.headers.putAll(customHeader);
    }

    public Map<String, String> getHeaders() {
        return this.headers;
    }

    public void setProxy(boolean proxyByClient) {
        this.proxyByClient = proxyByClient;
    }

    public boolean hasSetProxyByClient() {
        return this.proxyByClient;
    }

    public URI getUri() {
        return uri;
    }
}
