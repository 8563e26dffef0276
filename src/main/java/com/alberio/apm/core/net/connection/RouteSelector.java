package com.alberio.apm.core.net.connection;

import com.alberio.apm.core.n.Address;
import com.alberio.apm.core.n.Call2;
import com.alberio.apm.core.n.EventListener2;
import com.alberio.apm.core.n.ProxySocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Plans the routes of an address: one selection per proxy (a single direct "proxy" when the
 * address has none), holding one route per resolved IP of the host, or of the proxy.
 */
public final class RouteSelector {

    private final Address address;
    private final Call2 call;
    private final EventListener2 eventListener;
    private final List<Proxy> proxies;
    private int nextProxyIndex;

    public RouteSelector(final Address address, final Call2 call, final EventListener2 eventListener) {
        this.address = address;
        this.call = call;
        this.eventListener = eventListener;
        this.proxies = Collections.singletonList(address.proxy != null ? address.proxy : Proxy.NO_PROXY);
    }

    private boolean hasNextProxy() {
        return nextProxyIndex < proxies.size();
    }

    /**
     * Resolves the routes of the next proxy. Throws NoSuchElementException when every proxy has
     * been tried, UnknownHostException when a name does not resolve.
     */
    public final Selection next() throws IOException {
        if (!hasNextProxy()) {
            throw new NoSuchElementException();
        }
        final Proxy proxy = proxies.get(nextProxyIndex++);
        final List<ProxySocket> routes = new ArrayList<>();
        final Proxy routeProxy = proxy.type() == Proxy.Type.DIRECT ? null : proxy;

        final String host;
        final int port;
        if (routeProxy == null) {
            host = address.url.host;
            port = address.url.port;
        } else {
            final SocketAddress proxyAddress = proxy.address();
            if (!(proxyAddress instanceof InetSocketAddress)) {
                throw new IllegalArgumentException("Proxy.address() is not an InetSocketAddress: " + proxyAddress);
            }
            final InetSocketAddress proxySocketAddress = (InetSocketAddress) proxyAddress;
            if (!proxySocketAddress.isUnresolved()) {
                routes.add(new ProxySocket(address, routeProxy, proxySocketAddress));
                return new Selection(routes);
            }
            host = proxySocketAddress.getHostName();
            port = proxySocketAddress.getPort();
        }

        // The lookup time goes into the call's record.
        final long dnsStart = System.currentTimeMillis();
        final List<InetAddress> addresses = address.dns.lookup(host);
        call.getCollectBean().dns = System.currentTimeMillis() - dnsStart;
        if (addresses == null || addresses.isEmpty()) {
            throw new UnknownHostException(address.dns + " returned no addresses for " + host);
        }
        for (InetAddress inetAddress : addresses) {
            routes.add(new ProxySocket(address, routeProxy, new InetSocketAddress(inetAddress, port)));
        }
        return new Selection(routes);
    }

    /**
     * The routes of one proxy, taken in order from nextRouteIndex.
     */
    public static final class Selection {

        public final List<ProxySocket> routes;

        public int nextRouteIndex;

        Selection(List<ProxySocket> routes) {
            this.routes = routes;
        }

        public final boolean hasNext() {
            return nextRouteIndex < routes.size();
        }
    }
}
