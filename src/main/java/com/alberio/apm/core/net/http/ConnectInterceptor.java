/*
 * Sits between the headers and call-server steps: asks the call's StreamAllocator for a new
 * stream, giving an HTTP/1 codec and a connection, and passes both down the chain with the
 * unchanged request so the next interceptor can write it.
 */
package com.alberio.apm.core.net.http;

import com.alberio.apm.core.n.HttpClient2;
import com.alberio.apm.core.n.Interceptor2;
import com.alberio.apm.core.n.Response2;
import com.alberio.apm.core.net.connection.StreamAllocator;

import java.io.IOException;

/**
 * Opens the call's connection and hands its codec to the next interceptor.
 */
public final class ConnectInterceptor implements Interceptor2 {

    private final HttpClient2 client;

    public ConnectInterceptor(final HttpClient2 client) {
        this.client = client;
    }

    @Override
    public final Response2 intercept(final Chain chain) throws IOException {
        // The cast assumes the chain is an InterceptorChain, since the allocator can only be
        // reached through it.
        final InterceptorChain realChain = (InterceptorChain) chain;
        final StreamAllocator streamAllocation = realChain.streamAllocation;
        final Http1Codec codec = streamAllocation.newStream(this.client);
        return realChain.proceed(realChain.request, streamAllocation, codec,
                streamAllocation.getConnection());
    }
}
