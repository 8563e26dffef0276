/*
 * Hooks for a Java-WebSocket client that time and report each connection's opening handshake, and
 * that route its socket through a configured proxy. init swaps in a WsWebSocketImpl that carries a
 * WsTransactionState whenever collection is enabled for the client's URL. The other hooks look for
 * that type and feed the same state object: the connect entry starts the transaction, the socket
 * connect records the destination or opens the proxy tunnel, startHandshake adds the extra
 * headers, and onOpen, onClose or onError end it. The shared client list lets the socket-level
 * connect find the client that owns a raw Socket.
 */
package com.alberio.apm.agent.impl.instrumentation.javaws;

import android.text.TextUtils;

import com.alberio.apm.agent.impl.instrumentation.WsHttpCollectEngine;
import com.alberio.apm.agent.impl.instrumentation.WsTransactionState;
import com.alberio.apm.agent.impl.instrumentation.WsTransactionStateUtil;
import com.alberio.apm.agent.impl.socket.SocketMonitor;
import com.alberio.apm.core.ApmLog;
import com.alberio.apm.core.loader.AccHeaderProvider;
import com.alberio.apm.core.loader.ProxyConfig;
import com.alberio.apm.core.loader.ProxyRouter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.WebSocketListener;
import org.java_websocket.client.DnsResolver;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidHandshakeException;
import org.java_websocket.handshake.ClientHandshakeBuilder;
import org.java_websocket.handshake.ServerHandshake;

public final class WsJavaWebSocketInstrumentation {
    /**
     * Holds clients from connect until their onClose or onError. Iterating it needs a lock on the
     * list itself, as findClientBySocket does.
     */
    private static final List<WebSocketClient> clients = Collections.synchronizedList(new LinkedList<WebSocketClient>());

    /**
     * Registers the client before calling connect, so the later socket-level connect hook can
     * match its Socket. When collection is on and init produced a WsWebSocketImpl, the library's
     * private resolver is wrapped to time DNS, and then the transaction is begun.
     */
    public static void connect(WebSocketClient webSocketClient) {
        clients.add(webSocketClient);
        String url = webSocketClient.getURI().toString();
        if (WsHttpCollectEngine.getInstance().enableNetworkCollect(url)) {
            WebSocket webSocket = webSocketClient.getConnection();
            if (webSocket instanceof WsWebSocketImpl) {
                WsTransactionState transactionState = ((WsWebSocketImpl) webSocket).getTransactionState();
                Class<?> clz = findWebSocketClientClass(webSocketClient);
                if (clz != null) {
                    try {
                        // The resolver is a private field of the library class, so it is read and
                        // replaced by reflection. Checking for WsJavaWsDns keeps a second connect
                        // from wrapping a resolver that is already wrapped.
                        Field dnsResolverField = clz.getDeclaredField("dnsResolver");
                        dnsResolverField.setAccessible(true);
                        DnsResolver dnsResolver = (DnsResolver) dnsResolverField.get(webSocketClient);
                        if (!(dnsResolver instanceof WsJavaWsDns)) {
                            dnsResolverField.set(webSocketClient, new WsJavaWsDns(dnsResolver, transactionState));
                        }
                    } catch (Exception e) {
                        // Any reflection failure leaves the resolver untouched. DNS is then
                        // recorded through the async path instead of being timed.
                        WsJavaWsTransactionStateUtil.recordDnsFailure(webSocketClient.getURI().getHost(), transactionState);
                    }
                }
                WsJavaWsTransactionStateUtil.beginClientTransaction(transactionState, webSocketClient);
            }
        }
        // The real connect runs in every case, so instrumentation never blocks the connection.
        webSocketClient.connect();
    }

    /**
     * Marks the connection as proxied by the app itself, but only for a real proxy. The
     * socket-level connect then skips its own proxy routing, so the app's proxy wins.
     */
    public static void setProxy(WebSocketClient webSocketClient, Proxy proxy) {
        String url = webSocketClient.getURI().toString();
        if (WsHttpCollectEngine.getInstance().enableNetworkCollect(url)) {
            WebSocket webSocket = webSocketClient.getConnection();
            if (webSocket instanceof WsWebSocketImpl && proxy != Proxy.NO_PROXY) {
                ((WsWebSocketImpl) webSocket).setProxy(true);
            }
        }
        webSocketClient.setProxy(proxy);
    }

    /**
     * Only a client whose URL passes the collect check gets the instrumented impl. Every other
     * hook looks for that impl, so a plain WebSocketImpl turns all of them into simple
     * pass-throughs.
     */
    public static WebSocketImpl init(WebSocketListener webSocketListener, Draft draft) {
        if (webSocketListener instanceof WebSocketClient && WsHttpCollectEngine.getInstance().enableNetworkCollect(((WebSocketClient) webSocketListener).getURI().toString())) {
            WsTransactionState transactionState = new WsTransactionState();
            transactionState.setEnableCollect(true);
            WsTransactionStateUtil.setActionId(transactionState);
            return new WsWebSocketImpl(transactionState, webSocketListener, draft);
        }
        return new WebSocketImpl(webSocketListener, draft);
    }

    /**
     * Moves the monitor's record from the plain socket to the TLS socket wrapped around it.
     * Traffic on the TLS layer then stays attributed to the same connection.
     */
    public static Socket createSocket(SSLSocketFactory sslSocketFactory, Socket socket, String host, int port, boolean autoClose) throws IOException {
        Socket sslSocket = sslSocketFactory.createSocket(socket, host, port, autoClose);
        SocketMonitor.transferRecord(socket, sslSocket);
        return sslSocket;
    }

    /**
     * Copies the impl's headers into the opening request: the tracking id, plus any proxy headers
     * added by setupProxyTunnel.
     */
    public static void startHandshake(WebSocketImpl webSocketImpl, ClientHandshakeBuilder builder) throws InvalidHandshakeException {
        if (webSocketImpl instanceof WsWebSocketImpl) {
            for (Map.Entry<String, String> entry : ((WsWebSocketImpl) webSocketImpl).getHeaders().entrySet()) {
                builder.put(entry.getKey(), entry.getValue());
            }
            WsTransactionState transactionState = ((WsWebSocketImpl) webSocketImpl).getTransactionState();
            URI uri = ((WsWebSocketImpl) webSocketImpl).getUri();
            if (transactionState.isProxy() && uri != null && "ws".equals(uri.getScheme())) {
                String desUrlStr = uri.toString().replaceFirst("ws", "http");
                builder.setResourceDescriptor(desUrlStr);
            }
        }
        webSocketImpl.startHandshake(builder);
    }

    /**
     * The server can echo a request id header, which is stored as the response tag.
     * finishOnHandshake then completes and reports the transaction before the app's onOpen runs.
     */
    public static void onOpen(WebSocketClient webSocketClient, ServerHandshake handshakedata) {
        String url = webSocketClient.getURI().toString();
        if (WsHttpCollectEngine.getInstance().enableNetworkCollect(url)) {
            WebSocket webSocket = webSocketClient.getConnection();
            if (webSocket instanceof WsWebSocketImpl) {
                WsTransactionState transactionState = ((WsWebSocketImpl) webSocket).getTransactionState();
                String value = handshakedata.getFieldValue("X-Ws-Request-Id");
                if (!TextUtils.isEmpty(value)) {
                    transactionState.setResTag(value);
                }
                WsJavaWsTransactionStateUtil.finishOnHandshake(transactionState, handshakedata);
            }
        }
        webSocketClient.onOpen(handshakedata);
    }

    /**
     * Records an error code parsed from the close reason and ends the transaction, then drops the
     * client from the shared list.
     */
    public static void onClose(WebSocketClient webSocketClient, int code, String reason, boolean remote) {
        String url = webSocketClient.getURI().toString();
        if (WsHttpCollectEngine.getInstance().enableNetworkCollect(url)) {
            WebSocket webSocket = webSocketClient.getConnection();
            if (webSocket instanceof WsWebSocketImpl) {
                WsTransactionState transactionState = ((WsWebSocketImpl) webSocket).getTransactionState();
                WsJavaWsTransactionStateUtil.recordCloseError(transactionState, reason);
            }
        }
        webSocketClient.onClose(code, reason, remote);
        clients.remove(webSocketClient);
    }

    /**
     * Same as onClose, but the error code comes from the exception.
     */
    public static void onError(WebSocketClient webSocketClient, Exception ex) {
        String url = webSocketClient.getURI().toString();
        if (WsHttpCollectEngine.getInstance().enableNetworkCollect(url)) {
            WebSocket webSocket = webSocketClient.getConnection();
            if (webSocket instanceof WsWebSocketImpl) {
                WsTransactionState transactionState = ((WsWebSocketImpl) webSocket).getTransactionState();
                WsJavaWsTransactionStateUtil.recordException(transactionState, ex);
            }
        }
        webSocketClient.onError(ex);
        clients.remove(webSocketClient);

    }

    /**
     * Matches by identity against each client's current socket, and returns null when no client
     * matches.
     */
    private static WebSocketClient findClientBySocket(Socket socket) {
        synchronized (clients) {
            for (WebSocketClient client : clients) {
                if (socket == client.getSocket()) {
                    return client;
                }
            }
        }
        return null;
    }


    /**
     * For a socket owned by a tracked client whose URL is collected, the proxy route is tried
     * first unless the app set its own proxy. The direct connect runs only when no tunnel was
     * made. Other sockets connect normally.
     */
    public static void connect(Socket socket, SocketAddress remoteAddr, int timeout) throws IOException {

        WebSocketClient webSocketClient = findClientBySocket(socket);

        if (webSocketClient != null) {
            String url = webSocketClient.getURI().toString();
            if (!WsHttpCollectEngine.getInstance().enableNetworkCollect(url)) {
                socket.connect(remoteAddr, timeout);
                return;
            }
            // Assumes that a collected client's connection is the impl built by init.
            WsTransactionState transactionState = ((WsWebSocketImpl) webSocketClient.getConnection()).getTransactionState();
            boolean isProxy = false;

            if (!((WsWebSocketImpl) webSocketClient.getConnection()).hasSetProxyByClient()) {
                isProxy = setupProxyTunnel(webSocketClient, transactionState, socket, timeout);
            }

            if (!isProxy) {
                connectAndRecordDest(socket, remoteAddr, timeout, transactionState);
            }
        } else {
            socket.connect(remoteAddr, timeout);
        }
    }

    /**
     * Returns true once the socket is connected to the proxy, and false when no proxy matches the
     * URL. For wss it also opens an HTTP CONNECT tunnel, and any tunnel failure throws an
     * IOException.
     */
    private static boolean setupProxyTunnel(WebSocketClient client, WsTransactionState transactionState, Socket socket, int timeout) throws IOException {
        String url = client.getURI().toString();

        ProxyConfig proxyConfig;
        if ((proxyConfig = ProxyRouter.getInstance().findProxyForUrl(url)) == null) {
            return false;
        }

        // startHandshake reads this flag to rewrite the request line of ws requests for the proxy.
        transactionState.setIsProxy(true);
        SocketMonitor.connect(socket, proxyConfig.proxy.address(), timeout);


        // Plain ws needs no tunnel, because the handshake itself is sent to the proxy with an
        // absolute URI.
        if (!"wss".equals(client.getURI().getScheme())) {
            return true;
        }
        // wss goes through an HTTP CONNECT tunnel on the proxy
        WsProxyConnect proxyConnect = new WsProxyConnect(client.getURI(), socket);
        InputStream istream = proxyConnect.socket.getInputStream();
        OutputStream ostream = proxyConnect.socket.getOutputStream();

        StringBuilder request = new StringBuilder(100);
        request.append("CONNECT ").append(proxyConnect.getHostPort()).append(" HTTP/1.1");
        request.append("\r\n");

        Map<String, String> tunnelHeaders = new HashMap<>();
        tunnelHeaders.put("Host", proxyConnect.getHostPort());
        tunnelHeaders.put("Proxy-Connection", "Keep-Alive");
        for (Map.Entry<String, String> entry : tunnelHeaders.entrySet()) {
            request.append(entry.getKey());
            request.append(": ");
            request.append(entry.getValue());
            request.append("\r\n");
        }
        request.append("\r\n");
        ostream.write(request.toString().getBytes());

        byte[] buffer = new byte[16384];
        // Only the first read is parsed, with up to 16384 bytes, so the proxy's status line has to
        // arrive in that chunk. A response such as "HTTP/1.1 200 Connection established" passes
        // the check.
        int read = istream.read(buffer);
        if (read < 0) {
            throw new IOException("proxy connect tunnel failure");
        }
        String response = WsProxyConnect.readResponseLine(ByteBuffer.wrap(buffer, 0, read));
        ApmLog.d("[WSAPM]", "proxy connect tunnel response: " + response);
        if (response == null || !response.contains("200")) {
            throw new IOException("proxy connect tunnel failure");
        }
        // The custom headers are only queued here. startHandshake later sends them inside the
        // tunnel with the WebSocket request.
        if (proxyConfig.enabled) {
            applyCustomHeaders((WsWebSocketImpl) client.getConnection(), url);
        }
        return true;
    }

    /**
     * An empty or null header map leaves the impl unchanged.
     */
    private static void applyCustomHeaders(WsWebSocketImpl impl, String url) {
        Map<String, String> customHeaders = AccHeaderProvider.buildHeaders(url);
        if (customHeaders != null && !customHeaders.isEmpty()) {
            impl.putHeaders(customHeaders);
        }
    }

    /**
     * Stores the resolved IP as the destination. An unresolved address stores nothing, but the
     * socket still connects.
     */
    private static void connectAndRecordDest(Socket socket, SocketAddress remoteAddr, int timeout, WsTransactionState transactionState) throws IOException {
        if (remoteAddr instanceof InetSocketAddress && ((InetSocketAddress) remoteAddr).getAddress() != null) {
            transactionState.setDestHost(((InetSocketAddress) remoteAddr).getAddress().getHostAddress());
        }
        SocketMonitor.connect(socket, remoteAddr, timeout);
    }

    /**
     * Returns the stream tracked by the socket monitor, so bytes read can be counted.
     */
    public static InputStream getInputStream(Socket socket) throws IOException {
        return SocketMonitor.getTrackedInputStream(socket);
    }

    public static OutputStream getOutputStream(Socket socket) throws IOException {
        return SocketMonitor.getTrackedOutputStream(socket);
    }

    /**
     * Does the same resolver wrapping as the client-level connect, for a client and state passed
     * in.
     */
    private static void hookDnsResolver(WebSocketClient webSocketClient, WsTransactionState transactionState) {
        Class<?> clz = findWebSocketClientClass(webSocketClient);
        if (clz != null) {
            try {
                Field dnsResolverField = clz.getDeclaredField("dnsResolver");
                dnsResolverField.setAccessible(true);
                DnsResolver dnsResolver = (DnsResolver) dnsResolverField.get(webSocketClient);
                if (!(dnsResolver instanceof WsJavaWsDns)) {
                    dnsResolverField.set(webSocketClient, new WsJavaWsDns(dnsResolver, transactionState));
                }
            } catch (Exception e) {
                WsJavaWsTransactionStateUtil.recordDnsFailure(webSocketClient.getURI().getHost(), transactionState);
            }
        }
    }

    /**
     * Walks up from the runtime class, so a subclass of the client still reaches the class that
     * declares the resolver field. Returns null if no class in the chain has that simple name.
     */
    private static Class<?> findWebSocketClientClass(WebSocketClient webSocketClient) {
        Class<?> clz = webSocketClient.getClass();
        while (clz != Object.class) {
            if ("WebSocketClient".equals(clz.getSimpleName())) {
                return clz;
            }
            clz = clz.getSuperclass();
        }
        return null;
    }
}
