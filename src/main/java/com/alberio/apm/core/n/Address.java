/*
 * Bundles the target URL with what is needed to reach it: name resolution, plain and TLS socket
 * factories, host check, proxy, and the protocol and TLS-spec lists. Every field is final. The
 * lists are stored as passed, so later changes the caller makes to them still show here.
 */
package com.alberio.apm.core.n;

import java.net.Proxy;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/**
 * Where a request goes and how to reach it. sslSocketFactory and hostnameVerifier are null for
 * plain http; proxy null means a direct connection.
 */
public final class Address {

    public final HttpUrl2 url;
    public final Dns2 dns;
    public final SocketFactory socketFactory;
    public final SSLSocketFactory sslSocketFactory;
    public final HostnameVerifier hostnameVerifier;
    public final Proxy proxy;
    public final List<Protocol2> protocols;
    public final List<ConnectionSpec> connectionSpecs;

    public Address(HttpUrl2 url, Dns2 dns, SocketFactory socketFactory,
                   SSLSocketFactory sslSocketFactory, HostnameVerifier hostnameVerifier, Proxy proxy,
                   List<Protocol2> protocols, List<ConnectionSpec> connectionSpecs) {
        this.url = url;
        this.dns = dns;
        this.socketFactory = socketFactory;
        this.sslSocketFactory = sslSocketFactory;
        this.hostnameVerifier = hostnameVerifier;
        this.proxy = proxy;
        this.protocols = protocols;
        this.connectionSpecs = connectionSpecs;
    }

    @Override
    public final String toString() {
        // Needs a non-null url; gives e.g. "Address{example.com:443}", adding ", proxy=..." only
        // when proxy is not null.
        return "Address{" + url.host + ":" + url.port + (proxy != null ? ", proxy=" + proxy : "") + "}";
    }
}
