package com.alberio.apm.core.n;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;

/**
 * The TLS versions a secure connection offers. A client tries its specs in order: the modern one
 * first, the fallback when the handshake with the first fails.
 */
public final class ConnectionSpec {

    public static final ConnectionSpec DEFAULT_SPEC = new ConnectionSpec(new String[]{"TLSv1.3", "TLSv1.2"});

    public static final ConnectionSpec FALLBACK_SPEC = new ConnectionSpec(new String[]{"TLSv1.2", "TLSv1.1", "TLSv1"});

    private final String[] tlsVersions;

    private ConnectionSpec(String[] tlsVersions) {
        this.tlsVersions = tlsVersions;
    }

    /**
     * True when the socket supports at least one of this spec's versions.
     */
    public final boolean isCompatible(SSLSocket socket) {
        return supported(socket).length > 0;
    }

    /**
     * Enables only this spec's versions that the socket supports.
     */
    public final void apply(SSLSocket socket) {
        socket.setEnabledProtocols(supported(socket));
    }

    private String[] supported(SSLSocket socket) {
        List<String> platform = Arrays.asList(socket.getSupportedProtocols());
        List<String> result = new ArrayList<>();
        for (String version : tlsVersions) {
            if (platform.contains(version)) {
                result.add(version);
            }
        }
        return result.toArray(new String[result.size()]);
    }

    @Override
    public final String toString() {
        return "ConnectionSpec(tlsVersions=" + Arrays.toString(tlsVersions) + ")";
    }
}
