/*
 * Opens one connection on one route and leaves buffered streams on it. connect dials the raw
 * socket and, for https, wraps it in TLS using the address's connection specs, starting from the
 * first. A handshake failure that another spec may get past closes the socket and starts over on a
 * fresh one with the next spec, until one works or the list runs out. Each attempt writes the
 * dialed IP, connect time and handshake time into the call's CollectBean, so a later attempt
 * overwrites an earlier one.
 */
package com.alberio.apm.core.net.connection;

import com.alberio.apm.core.collect.CollectBean;
import com.alberio.apm.core.n.Address;
import com.alberio.apm.core.n.Call2;
import com.alberio.apm.core.n.Connection2;
import com.alberio.apm.core.n.ConnectionSpec;
import com.alberio.apm.core.n.ProxySocket;
import com.alberio.apm.core.n.a.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.Socket;
import java.net.UnknownServiceException;
import java.security.cert.CertificateException;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

/**
 * One connection on one route: the socket (through an HTTP proxy's CONNECT tunnel for https),
 * then TLS with the address's connection specs in order and a host name check. The connect,
 * TLS times and the address dialed go into the call's record.
 */
public final class RealConnection implements Connection2 {

    public final ProxySocket route;

    /**
     * The TCP socket.
     */
    public Socket rawSocket;

    /**
     * The socket requests go over: rawSocket for http, the TLS socket over it for https.
     */
    public Socket socket;

    public InputStream input;

    public OutputStream output;

    public RealConnection(final ProxySocket route) {
        this.route = route;
    }

    public final void connect(final int connectTimeout, final int readTimeout, final Call2 call)
            throws IOException {
        // A second connect on a live socket is refused; after a failed connect rawSocket is null
        // again.
        if (this.rawSocket != null) throw new IllegalStateException("already connected");

        final CollectBean collectBean = call.getCollectBean();
        final Address address = this.route.address;
        final List<ConnectionSpec> connectionSpecs = address.connectionSpecs;
        int specIndex = 0;

        // Each pass is one full attempt on a new TCP socket; with two specs, a first handshake
        // ending in a plain SSLException closes the socket, and the second pass uses spec 1.
        while (true) {
            // A TCP or tunnel failure is not caught here and ends connect at once; only TLS
            // failures below can lead to another pass.
            connectSocket(connectTimeout, readTimeout, collectBean);
            if (address.sslSocketFactory == null) {
                // Plain http uses the TCP socket directly and never looks at the specs.
                this.socket = this.rawSocket;
                break;
            }
            try {
                connectTls(connectionSpecs.get(specIndex), collectBean);
                break;
            } catch (final IOException e) {
                // The socket is closed and both fields cleared, so neither a retry nor a thrown
                // error leaves a half-open socket behind.
                Util.closeQuietly(this.rawSocket);
                this.rawSocket = null;
                this.socket = null;
                // A failed handshake is tried again on a new socket with the next spec.
                if (++specIndex >= connectionSpecs.size() || !isFallbackable(e)) {
                    throw e;
                }
            }
        }

        // Streams are created only after a successful attempt, so they always sit on the final
        // socket.
        this.input = new BufferedInputStream(this.socket.getInputStream());
        this.output = new BufferedOutputStream(this.socket.getOutputStream());
    }

    private void connectSocket(final int connectTimeout, final int readTimeout,
                               final CollectBean collectBean) throws IOException {
        final Proxy proxy = this.route.proxy;
        final InetSocketAddress socketAddress = this.route.socketAddress;

        // Direct and HTTP-proxy routes use the address's socket factory, since an HTTP proxy is
        // simply dialed; any other proxy type goes through a Socket built with the proxy.
        this.rawSocket = proxy == null || proxy.type() == Proxy.Type.HTTP
                ? this.route.address.socketFactory.createSocket()
                : new Socket(proxy);
        // The read timeout also bounds the wait for the proxy's CONNECT reply.
        this.rawSocket.setSoTimeout(readTimeout);

        // An unresolved address has no IP to record, so destHost keeps its previous value.
        if (socketAddress.getAddress() != null) {
            collectBean.destHost = socketAddress.getAddress().getHostAddress();
        }

        final long connStart = System.currentTimeMillis();
        try {
            // A connectTimeout of 0 means no limit, as in Socket.connect.
            this.rawSocket.connect(socketAddress, connectTimeout);
            if (this.route.requiresTunnel()) {
                createTunnel();
            }
        } catch (final IOException e) {
            Util.closeQuietly(this.rawSocket);
            this.rawSocket = null;
            throw e;
        }
        // conn covers the TCP connect plus any CONNECT exchange, and is set only when both
        // succeed.
        collectBean.conn = System.currentTimeMillis() - connStart;
    }

    /**
     * Asks the HTTP proxy for a tunnel to the target host and reads its answer byte by byte, so
     * nothing of the TLS stream that follows is consumed.
     */
    private void createTunnel() throws IOException {
        // The target's host and port, not the proxy's, since the proxy opens the onward
        // connection.
        final String hostPort = this.route.address.url.host + ":" + this.route.address.url.port;
        final String connect = "CONNECT " + hostPort + " HTTP/1.1\r\n"
                + "Host: " + hostPort + "\r\n"
                + "Proxy-Connection: Keep-Alive\r\n"
                + "User-Agent: WsHttp Client\r\n"
                + "\r\n";
        final OutputStream out = this.rawSocket.getOutputStream();
        out.write(connect.getBytes("UTF-8"));
        out.flush();

        final InputStream in = this.rawSocket.getInputStream();
        final String statusLine = readTunnelLine(in);
        // For "HTTP/1.1 200 Connection established", status[1] is "200"; a line with no space
        // makes status[1] throw, reported as a ProtocolException, which isFallbackable refuses.
        final String[] status = statusLine.split(" ");
        final int code;
        try {
            code = Integer.parseInt(status[1]);
        } catch (final RuntimeException e) {
            throw new ProtocolException("Unexpected status line: " + statusLine);
        }
        // Reading up to the blank line leaves the stream at the first byte of tunneled data.
        while (readTunnelLine(in).length() != 0) {
            // The proxy's headers are skipped.
        }
        // No proxy credentials are sent, so a 407 ends the attempt.
        if (code == 407) {
            throw new IOException("Failed to authenticate with proxy");
        }
        if (code != 200) {
            throw new IOException("Unexpected response code for CONNECT: " + code);
        }
    }

    private static String readTunnelLine(final InputStream in) throws IOException {
        final StringBuilder line = new StringBuilder();
        int b;
        while ((b = in.read()) != -1) {
            // Lines end at LF and a CR before it is dropped, so both CRLF and bare LF work.
            if (b == '\n') {
                final int length = line.length();
                if (length > 0 && line.charAt(length - 1) == '\r') {
                    line.setLength(length - 1);
                }
                return line.toString();
            }
            // Each byte is taken as one char, which is exact for ASCII status and header lines.
            line.append((char) b);
        }
        // End of stream before a newline means the proxy closed mid-reply; any partial line is
        // discarded.
        throw new IOException("unexpected end of stream from proxy");
    }

    private void connectTls(final ConnectionSpec connectionSpec, final CollectBean collectBean)
            throws IOException {
        final Address address = this.route.address;
        final String host = address.url.host;
        // autoClose true makes closing the TLS socket close the raw one as well.
        final SSLSocket sslSocket = (SSLSocket) address.sslSocketFactory.createSocket(
                this.rawSocket, host, address.url.port, true);
        // Set before the checks so that socket is the TLS socket even if they throw; connect
        // clears it on failure.
        this.socket = sslSocket;

        // UnknownServiceException is accepted by isFallbackable, so an unsupported spec moves on
        // to the next one.
        if (!connectionSpec.isCompatible(sslSocket)) {
            throw new UnknownServiceException("No TLS version of " + connectionSpec + " is supported");
        }
        connectionSpec.apply(sslSocket);

        final long tlsStart = System.currentTimeMillis();
        sslSocket.startHandshake();
        // tls measures only the handshake, not socket creation or spec setup.
        collectBean.tls = System.currentTimeMillis() - tlsStart;

        // Checked after the handshake against the certificate the session holds; a mismatch throws
        // SSLPeerUnverifiedException, which is not retried with another spec.
        if (!address.hostnameVerifier.verify(host, sslSocket.getSession())) {
            throw new SSLPeerUnverifiedException("Hostname " + host + " not verified");
        }
    }

    /**
     * Handshake failures other than an untrusted or unverified certificate may pass with an
     * older TLS version.
     */
    private static boolean isFallbackable(final IOException e) {
        // A malformed proxy reply or a timeout or interruption would not change under another TLS
        // version.
        if (e instanceof ProtocolException || e instanceof InterruptedIOException) {
            return false;
        }
        // A certificate the trust manager rejects stays rejected under any TLS version.
        if (e instanceof SSLHandshakeException && e.getCause() instanceof CertificateException) {
            return false;
        }
        if (e instanceof SSLPeerUnverifiedException) {
            return false;
        }
        return e instanceof SSLException || e instanceof UnknownServiceException;
    }

    @Override
    public final String toString() {
        return "Connection{" + this.route.address.url.host + ":" + this.route.address.url.port
                + ", " + this.route + "}";
    }
}
