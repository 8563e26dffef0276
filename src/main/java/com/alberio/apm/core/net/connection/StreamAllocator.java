/*
 * Opens a fresh socket connection for one HTTP/1.1 exchange and returns the codec that reads and
 * writes over it. newStream runs findConnection. findConnection takes either the fixed route built
 * in the constructor or the next route from the current RouteSelector selection, connects it, and
 * keeps it only if the socket is still open in both directions. The connection and codec are
 * shared state: streamFinished and isCanceled close the socket and clear both, so a stream must be
 * finished before newStream is called again. cancel can come from another thread and closes the
 * raw socket to end blocked I/O.
 */
package com.alberio.apm.core.net.connection;

import com.alberio.apm.core.n.Address;
import com.alberio.apm.core.n.Call2;
import com.alberio.apm.core.n.EventListener2;
import com.alberio.apm.core.n.HttpClient2;
import com.alberio.apm.core.n.ProxySocket;
import com.alberio.apm.core.n.Request2;
import com.alberio.apm.core.n.a.Util;
import com.alberio.apm.core.net.http.Http1Codec;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.NoSuchElementException;

public final class StreamAllocator {
    public final Address              address;

    /**
     * Current batch of routes; its nextRouteIndex marks the next route to try, so each route of a
     * batch is dialed once.
     */
    private RouteSelector.Selection   routeSelector;

    /**
     * Fixed route, set only when the request names its own address; when present, route selection
     * is skipped entirely.
     */
    private ProxySocket               route;

    public final Call2                call;

    public final  EventListener2 listener;

    private final RouteSelector       routeSelectorState;

    private int                       attemptCount;

    private RealConnection            connection;

    private boolean                   released;

    private boolean                   canceled;

    private Http1Codec                codec;

    private Request2                  request;



    public StreamAllocator(final Request2  request,
                           final Address   address,
                           final Call2     call,
                           final EventListener2 listener) {
        this.request = request;
        this.address = address;
        this.call = call;
        this.listener = listener;
        this.routeSelectorState = new RouteSelector(address, call, listener);

        // A request that carries its own address is sent there on the URL's port, e.g. with URL
        // port 8080 the socket targets port 8080 of request.address, and RouteSelector is never
        // consulted.
        if(this.request.address != null)
            this.route = new ProxySocket(address,
                    new InetSocketAddress(this.request.address, address.url.port));

    }

    /**
     * Connects and wraps the connection's streams in a new codec, which is also stored so
     * streamFinished can check it. Any IOException from connecting is rethrown as RouteException,
     * which RetryInterceptor handles apart from other IOExceptions.
     */
    public final Http1Codec newStream(final HttpClient2 client) {
        final int connectTimeout = client.connectTimeout;
        final int readTimeout    = client.readTimeout;

        try {
            RealConnection resultConnection = this.findConnection(connectTimeout, readTimeout);
            final Http1Codec resultCodec = new Http1Codec(client,this,
                resultConnection.output, resultConnection.input);
            this.codec = resultCodec;
            return resultCodec;
        } catch (final IOException e) {
            throw new RouteException(e);
        }
    }

    private RealConnection findConnection(final int connectTimeout,final int readTimeout)
            throws IOException
    {
        // Loops until a connection with a usable socket is made; an unusable one is closed and the
        // next route is tried, or, with a fixed route, the same address is dialed again.
        while(true) {
            if (this.canceled) throw new IOException("Canceled");
            // Only one stream per allocator at a time: the previous codec must be released through
            // streamFinished or isCanceled first.
            if (this.codec != null) throw new IllegalStateException("codec != null");

            final ProxySocket route;
            if(this.route != null)
                route = this.route;
            else {
                // A new selection is fetched when none exists yet or the current one is used up;
                // if even the new one is empty, NoSuchElementException ends the search.
                boolean newPlan = this.routeSelector == null || !this.routeSelector.hasNext();
                if (newPlan)
                    this.routeSelector = this.routeSelectorState.next();
                final RouteSelector.Selection selection = this.routeSelector;
                if (!selection.hasNext())
                    throw new NoSuchElementException();
                route = selection.routes.get(selection.nextRouteIndex++);
            }

            RealConnection results = new RealConnection(route);
            results.connect(connectTimeout, readTimeout, this.call);
            // Stored before the usability check so that isCanceled below can close it if it is
            // rejected.
            this.connection = results;

            // Keep the connection while its socket is usable, or when it has no route
            if ((!results.socket.isClosed() && !results.socket.isInputShutdown()
                    && !results.socket.isOutputShutdown()) || results.route == null) {
                return results;
            }

            this.connection = results;
            // Closes the rejected socket and clears connection and codec before the next pass.
            this.isCanceled();
        }
    }

    private RealConnection findConnectionOnce(final int connectTimeout,final int readTimeout)
            throws IOException
    {
        if (this.canceled) throw new IOException("Canceled");
        if (this.codec != null) throw new IllegalStateException("codec != null");

        final ProxySocket route;
        if(this.route != null)
            route = this.route;
        else {
            boolean newPlan = this.routeSelector == null || !this.routeSelector.hasNext();
            if (newPlan)
                this.routeSelector = this.routeSelectorState.next();
            final RouteSelector.Selection selection = this.routeSelector;
            if (!selection.hasNext())
                throw new NoSuchElementException();
            route = selection.routes.get(selection.nextRouteIndex++);
        }

        RealConnection results = new RealConnection(route);
        results.connect(connectTimeout, readTimeout, this.call);
        this.connection = results;

        return results;
    }

    /**
     * Ends the exchange begun by newStream: the codec passed in must be the one newStream stored,
     * else IllegalStateException. The socket is then closed, so a connection serves one exchange
     * and the next newStream dials anew.
     */
    public final void streamFinished(final Http1Codec codec) {
        if(codec == null
                || codec != this.codec)
            throw new IllegalStateException("expected "+this.codec+" but was "+codec);

        this.isCanceled();
    }

    private ProxySocket getRoute() {
        return this.route;
    }

    public final synchronized RealConnection getConnection() {
        return this.connection;
    }

    /**
     * Closes the current socket quietly and drops both the connection and the codec. It is called
     * after each exchange, on a rejected socket and around retries, and does nothing to the socket
     * when no connection is held.
     */
    public final void isCanceled() {
        RealConnection existing;
        if ((existing = this.connection) != null) {
            Util.closeQuietly(existing.socket);
            this.connection = null;
        }
        // The stream is released with its connection, so a retry can open a new one.
        this.codec = null;
    }

    /**
     * Sets the flag checked at the top of findConnection and closes the raw socket, which makes a
     * read or write blocked on another thread fail with an exception. With a codec the connection
     * is reached through the codec's allocator, otherwise through the stored one.
     */
    public final void cancel() {
        canceled = true;

        final Http1Codec      codec      = this.codec;
        final RealConnection  connection = this.connection;

        if (codec != null) {
            final RealConnection result;
            if((result = codec.streamAllocation.getConnection()) != null) {
                Util.closeQuietly(result.rawSocket);
            }
        } else if (connection != null) {
            Util.closeQuietly(connection.rawSocket);
        }
    }

    /**
     * True only while route selection is in use and the current selection still has untried
     * routes; with a fixed route it is always false, so failures there are not retried.
     */
    public final boolean hasMoreRoutes() {
        return route == null && routeSelector != null && routeSelector.hasNext();
    }

    @Override
    public final String toString() {
        final RealConnection connection = this.getConnection();
        // Describes the live connection when there is one, otherwise the target address.
        return connection != null ? connection.toString() : this.address.toString();
    }

}
