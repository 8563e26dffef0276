/*
 * Wraps another SSLSocketFactory and passes every socket it makes through enableTls before
 * returning it. The six createSocket overloads differ only in which delegate overload they call,
 * and cipher-suite queries go straight to the delegate. The enabled protocol list is therefore the
 * only way these sockets differ from the delegate's own.
 */
package com.alberio.apm.core.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSLSocketFactory wrapper used by HttpSender: every socket it creates has all the TLS versions
 * the platform supports enabled (older Android versions support TLS 1.1/1.2 but leave them off),
 * and no SSL version.
 */
final class TlsSocketFactory extends SSLSocketFactory {

    /**
     * Does the actual socket creation; it is set once in the constructor.
     */
    private final SSLSocketFactory delegate;

    TlsSocketFactory(SSLSocketFactory delegate) {
        super();
        this.delegate = delegate;
    }

    @Override
    public final String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public final String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public final Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the already connected socket s; autoClose decides whether closing the
        // TLS socket also closes s.
        return enableTls(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public final Socket createSocket() throws IOException {
        // The unconnected socket gets its protocols set here, before any connect or handshake can
        // use them.
        return enableTls(delegate.createSocket());
    }

    @Override
    public final Socket createSocket(String host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public final Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public final Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public final Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Enables every supported protocol whose name starts with "TLS", e.g. supported SSLv3, TLSv1,
     * TLSv1.1, TLSv1.2 gives enabled TLSv1, TLSv1.1, TLSv1.2. A socket that is not an SSLSocket is
     * returned untouched.
     */
    private static Socket enableTls(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            List<String> protocols = new ArrayList<>();
            for (String protocol : sslSocket.getSupportedProtocols()) {
                // The prefix match is case-sensitive, so "SSLv3" and every other name without that
                // prefix are dropped.
                if (protocol.startsWith("TLS")) {
                    protocols.add(protocol);
                }
            }
            // Keeps the platform's choice when it supports no TLS version by name.
            if (!protocols.isEmpty()) {
                sslSocket.setEnabledProtocols(protocols.toArray(new String[protocols.size()]));
            }
        }
        return socket;
    }
}
