package com.alberio.apm.agent.impl.socket;

import org.apache.harmony.xnet.provider.jsse.OpenSSLSocketImpl;
import org.apache.harmony.xnet.provider.jsse.SSLParametersImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * Harmony SSLSocket handed out by WsSSLSocketFactory14 (below API 19). It times the connect it makes
 * itself and the TLS handshake into its own SocketSession, and wraps the plaintext streams in the
 * tracking streams, so the traffic counter sees the HTTP requests and responses.
 */
public final class ParamsSSLSocket14 extends OpenSSLSocketImpl {
    /**
     * Created on first use and never in a field initializer: the connecting super constructors may
     * already call connect() on this object.
     */
    private SocketSession session;
    private boolean handshakeTimed;

    ParamsSSLSocket14(SSLParametersImpl sslParameters) throws IOException {
        super(sslParameters);
    }

    ParamsSSLSocket14(String host, int port, SSLParametersImpl sslParameters) throws IOException {
        super(host, port, sslParameters);
        trackPeer(host, getInetAddress());
    }

    ParamsSSLSocket14(InetAddress address, int port, SSLParametersImpl sslParameters) throws IOException {
        super(address, port, sslParameters);
        trackPeer(null, address);
    }

    ParamsSSLSocket14(String host, int port, InetAddress clientAddress, int clientPort,
                    SSLParametersImpl sslParameters) throws IOException {
        super(host, port, clientAddress, clientPort, sslParameters);
        trackPeer(host, getInetAddress());
    }

    ParamsSSLSocket14(InetAddress address, int port, InetAddress clientAddress, int clientPort,
                    SSLParametersImpl sslParameters) throws IOException {
        super(address, port, clientAddress, clientPort, sslParameters);
        trackPeer(null, address);
    }

    /**
     * Layers TLS over a connected socket, whose connect was timed elsewhere; only the peer is kept.
     */
    ParamsSSLSocket14(Socket socket, String host, int port, boolean autoClose,
                    SSLParametersImpl sslParameters) throws IOException {
        super(socket, host, port, autoClose, sslParameters);
        trackPeer(host, socket.getInetAddress());
    }

    private SocketSession session() {
        if (session == null) {
            session = new SocketSession();
        }
        return session;
    }

    /**
     * Host falls back to the numeric address, as in ReflectiveSocketImpl, so no reverse lookup is
     * made; address is the numeric address when known.
     */
    private void trackPeer(String host, InetAddress address) {
        SocketSession socketSession = session();
        if (host != null) {
            socketSession.host = host;
        } else if (address != null && socketSession.host == null) {
            socketSession.host = address.getHostAddress();
        }
        if (address != null) {
            socketSession.address = address.getHostAddress();
        }
    }

    @Override
    public void connect(SocketAddress endpoint, int timeout) throws IOException {
        SocketSession socketSession = session();
        long startTimestamp = System.currentTimeMillis();
        super.connect(endpoint, timeout);
        long endTimestamp = System.currentTimeMillis();
        socketSession.connectEndStamp = endTimestamp;
        socketSession.connectTime = (endTimestamp - startTimestamp);
        trackPeer(null, getInetAddress());
    }

    /**
     * Only the first handshake is timed; the session keeps it as its readTime, which the first
     * request on the connection takes as its sslTime.
     */
    @Override
    public void startHandshake() throws IOException {
        if (handshakeTimed) {
            super.startHandshake();
            return;
        }
        long startTimestamp = System.currentTimeMillis();
        super.startHandshake();
        session().readTime = (System.currentTimeMillis() - startTimestamp);
        handshakeTimed = true;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        InputStream inputStream = super.getInputStream();
        if ((inputStream == null) || (inputStream instanceof TrackingInputStream)) {
            return inputStream;
        }
        return new TrackingInputStream(inputStream, session());
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        OutputStream outputStream = super.getOutputStream();
        if ((outputStream == null) || (outputStream instanceof TrackingOutputStream)) {
            return outputStream;
        }
        return new TrackingOutputStream(outputStream, session());
    }
}
