package com.alberio.apm.core.n;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * A route: the address, the proxy on the way (null when direct) and the socket address to dial,
 * which is the proxy's when there is one.
 */
public final class ProxySocket {

    public final Address address;
    public final Proxy proxy;
    public final InetSocketAddress socketAddress;

    /**
     * A direct route to a known socket address.
     */
    public ProxySocket(Address address, InetSocketAddress socketAddress) {
        this(address, null, socketAddress);
    }

    public ProxySocket(Address address, Proxy proxy, InetSocketAddress socketAddress) {
        this.address = address;
        this.proxy = proxy;
        this.socketAddress = socketAddress;
    }

    /**
     * An https request through an HTTP proxy needs a CONNECT tunnel first.
     */
    public final boolean requiresTunnel() {
        return address.sslSocketFactory != null && proxy != null && proxy.type() == Proxy.Type.HTTP;
    }

    @Override
    public final String toString() {
        return "Route{" + socketAddress + (proxy != null ? ", proxy=" + proxy : "") + "}";
    }
}
