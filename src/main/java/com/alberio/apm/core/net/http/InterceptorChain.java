/*
 * Runs a list of interceptors in order, each one receiving a new chain object positioned at the
 * next index. proceed builds that next chain from the request, allocator, codec and connection it
 * is given, calls the interceptor at the current index and returns its response. Each interceptor
 * therefore either answers itself or calls proceed to hand on. The call and event listener stay
 * the same along the whole chain, while request, allocator, codec and connection can be replaced
 * per step through the four-argument proceed.
 */
package com.alberio.apm.core.net.http;

import com.alberio.apm.core.n.Connection2;
import com.alberio.apm.core.n.EventListener2;
import com.alberio.apm.core.n.Interceptor2;
import com.alberio.apm.core.n.Call2;
import com.alberio.apm.core.n.Request2;
import com.alberio.apm.core.n.Response2;
import com.alberio.apm.core.net.connection.StreamAllocator;

import java.io.IOException;
import java.util.List;

public final class InterceptorChain implements Interceptor2.Chain {
    /**
     * Position of the interceptor this chain runs on proceed; a chain built with index i runs
     * interceptor i.
     */
    private int                   index;

    private List<Interceptor2> interceptors;

    public Request2            request;

    Http1Codec codec;

    private Connection2        connection;

    public StreamAllocator     streamAllocation;

    final Call2                call;

    private int                calls;

    EventListener2             eventListener;


    public InterceptorChain(final List<Interceptor2> interceptors,
                            final StreamAllocator streamAllocation,
                            final Request2 request,
                            final int index,
                            final Call2 call,
                            final Http1Codec codec,
                            final Connection2 connection,
                            final EventListener2 eventListener) {
        this.interceptors = interceptors;
        this.streamAllocation = streamAllocation;
        this.request = request;
        this.index = index;
        this.call = call;

        this.codec = codec;
        this.connection = connection;
        this.eventListener = eventListener;
    }

    @Override
    public final Request2 getRequest() {
        return this.request;
    }

    private StreamAllocator getStreamAllocation() {
        return this.streamAllocation;
    }

    private Http1Codec getCodec() {
        return this.codec;
    }

    private EventListener2 getEventListener() {
        return this.eventListener;
    }

    @Override
    public final Connection2 getConnection() {
        return this.connection;
    }

    @Override
    public final Call2 getCall() {
        return this.call;
    }

    @Override
    public final Response2 proceed(final Request2 request) throws IOException {
        // Hands on the current allocator, codec and connection unchanged.
        return this.proceed(request, this.streamAllocation, this.codec, this.connection);
    }

    public final Response2 proceed(final Request2 request,
                                   final StreamAllocator streamAllocation,
                                   final Http1Codec codec,
                                   final Connection2 connection) throws IOException {
        // Running past the end means the last interceptor called proceed instead of producing a
        // response.
        if (this.index >= this.interceptors.size()) {
            throw new AssertionError();
        }
        ++this.calls;
        // A new chain per step leaves this one untouched, so an interceptor can call proceed
        // again, as on a retry, and the next interceptor is reached from the same index each time.
        InterceptorChain next = new InterceptorChain(this.interceptors,
                streamAllocation,
                request, this.index+1,
                this.call,
                codec,
                connection,
                this.eventListener);
        final Interceptor2 interceptor = this.interceptors.get(this.index);
        final Response2 response = interceptor.intercept(next);
        // A null response is rejected here, naming the interceptor, rather than failing later
        // elsewhere.
        if (response == null) {
            throw new NullPointerException("interceptor " + interceptor + " returned null");
        }
        return response;
    }

    @Override
    public final int connectTimeoutMillis() {
        return 0;
    }

    @Override
    public final Interceptor2.Chain withConnectTimeout() {
        return null;
    }

    @Override
    public final int readTimeoutMillis() {
        return 0;
    }

    @Override
    public final Interceptor2.Chain withReadTimeout() {
        return null;
    }

    @Override
    public final int writeTimeoutMillis() {
        return 0;
    }

    @Override
    public final Interceptor2.Chain withWriteTimeout() {
        return null;
    }
}
