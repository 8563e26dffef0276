// Compile-time stand-in for the OpenSSL socket of the old conscrypt bundled in Android API 19-26
// (com.android.org.conscrypt), in the shape ParamsSSLSocket uses: public, with the six protected
// constructors taking an SSLParametersImpl. Every body throws: the device brings the real class.
// Compiled, removed from the classes before tests, never packaged.
package com.android.org.conscrypt;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * The platform's OpenSSL-backed SSLSocket, built from an SSLParametersImpl: either connecting by
 * itself (host or address, optionally bound to a local address) or layered over a connected
 * socket. ParamsSSLSocket extends it through these six constructors.
 */
public class OpenSSLSocketImpl extends SSLSocket {

    /**
     * Every constructor here throws UnsupportedOperationException, whereas the platform's
     * conscrypt OpenSSLSocketImpl builds a working socket from the given SSLParametersImpl, so no
     * subclass can be instantiated against this class.
     */
    protected OpenSSLSocketImpl(SSLParametersImpl sslParameters) throws IOException {
        throw new UnsupportedOperationException("compile-time stand-in");
    }

    protected OpenSSLSocketImpl(String host, int port, SSLParametersImpl sslParameters)
            throws IOException {
        throw new UnsupportedOperationException("compile-time stand-in");
    }

    protected OpenSSLSocketImpl(InetAddress address, int port, SSLParametersImpl sslParameters)
            throws IOException {
        throw new UnsupportedOperationException("compile-time stand-in");
    }

    protected OpenSSLSocketImpl(String host, int port, InetAddress clientAddress, int clientPort,
            SSLParametersImpl sslParameters) throws IOException {
        throw new UnsupportedOperationException("compile-time stand-in");
    }

    protected OpenSSLSocketImpl(InetAddress address, int port, InetAddress clientAddress,
            int clientPort, SSLParametersImpl sslParameters) throws IOException {
        throw new UnsupportedOperationException("compile-time stand-in");
    }

    protected OpenSSLSocketImpl(Socket socket, String host, int port, boolean autoClose,
            SSLParametersImpl sslParameters) throws IOException {
        throw new UnsupportedOperationException("compile-time stand-in");
    }

    /**
     * Each overridden SSLSocket method also throws here, where the platform class would handshake
     * or return the socket's cipher suites, protocols, session and client-auth settings.
     */
    @Override
    public void startHandshake() throws IOException {
        throw new UnsupportedOperationException("compile-time stand-in");
    }

    @Override
    public String[] getSupportedCipherSuites() {
        throw new UnsupportedOperationException("compile-time stand-in");
    }

    @Override
    public String[] getEnabledCipherSuites() {
        throw new UnsupportedOperationException("compile-time stand-in");
    }

    @Override
    public void setEnabledCipherSuites(String[] suites) {
        throw new UnsupportedOperationException("compile-time stand-in");
    }

    @Override
    public String[] getSupportedProtocols() {
        throw new UnsupportedOperationException("compile-time stand-in");
    }

    @Override
    public String[] getEnabledProtocols() {
        throw new UnsupportedOperationException("compile-time stand-in");
    }

    @Override
    public void setEnabledProtocols(String[] protocols) {
        throw new UnsupportedOperationException("compile-time stand-in");
    }

    @Override
    public SSLSession getSession() {
        throw new UnsupportedOperationException("compile-time stand-in");
    }

    @Override
    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
        throw new UnsupportedOperationException("compile-time stand-in");
    }

    @Override
    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
        throw new UnsupportedOperationException("compile-time stand-in");
    }

    @Override
    public void setUseClientMode(boolean mode) {
        throw new UnsupportedOperationException("compile-time stand-in");
    }

    @Override
    public boolean getUseClientMode() {
        throw new UnsupportedOperationException("compile-time stand-in");
    }

    @Override
    public void setNeedClientAuth(boolean need) {
        throw new UnsupportedOperationException("compile-time stand-in");
    }

    @Override
    public boolean getNeedClientAuth() {
        throw new UnsupportedOperationException("compile-time stand-in");
    }

    @Override
    public void setWantClientAuth(boolean want) {
        throw new UnsupportedOperationException("compile-time stand-in");
    }

    @Override
    public boolean getWantClientAuth() {
        throw new UnsupportedOperationException("compile-time stand-in");
    }

    @Override
    public void setEnableSessionCreation(boolean flag) {
        throw new UnsupportedOperationException("compile-time stand-in");
    }

    @Override
    public boolean getEnableSessionCreation() {
        throw new UnsupportedOperationException("compile-time stand-in");
    }
}
