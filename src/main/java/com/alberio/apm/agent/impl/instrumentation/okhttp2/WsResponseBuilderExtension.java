/*
 * Subclasses OkHttp 2's Response.Builder and forwards every builder call, body() included, to a
 * wrapped delegate without changing its arguments. Each setter returns the delegate's return value
 * rather than this wrapper, so a chain started here continues on the delegate, and build() returns
 * the delegate's response.
 */
package com.alberio.apm.agent.impl.instrumentation.okhttp2;

import com.squareup.okhttp.Handshake;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.alberio.apm.agent.impl.instrumentation.WsTransactionState;

/**
 * okhttp2 Response.Builder 替换类
 */
@SuppressWarnings("all")
public class WsResponseBuilderExtension extends Response.Builder {

    private Response.Builder delegate;

    /**
     * Set only by the two-argument constructor; the one-argument constructor leaves it null.
     */
    private WsTransactionState transactionState;

    /**
     * Package-private constructor that wraps a builder without any transaction state.
     */
    WsResponseBuilderExtension(Response.Builder delegate) {
        this.delegate = delegate;
    }

    /**
     * Public constructor that also keeps the transaction state the response belongs to.
     */
    public WsResponseBuilderExtension(Response.Builder delegate, WsTransactionState transactionState) {
        this.delegate = delegate;
        this.transactionState = transactionState;
    }

    @Override
    public Response.Builder request(Request request) {
        return delegate.request(request);
    }

    @Override
    public Response.Builder protocol(Protocol protocol) {
        return delegate.protocol(protocol);
    }

    @Override
    public Response.Builder code(int code) {
        return delegate.code(code);
    }

    @Override
    public Response.Builder message(String message) {
        return delegate.message(message);
    }

    @Override
    public Response.Builder handshake(Handshake handshake) {
        return delegate.handshake(handshake);
    }

    @Override
    public Response.Builder header(String name, String value) {
        return delegate.header(name, value);
    }

    @Override
    public Response.Builder addHeader(String name, String value) {
        return delegate.addHeader(name, value);
    }

    @Override
    public Response.Builder removeHeader(String name) {
        return delegate.removeHeader(name);
    }

    @Override
    public Response.Builder headers(Headers headers) {
        return delegate.headers(headers);
    }

    @Override
    public Response.Builder body(ResponseBody body) {
        // The body is passed on exactly as given and is not wrapped here.
        return delegate.body(body);
    }

    @Override
    public Response.Builder networkResponse(Response networkResponse) {
        return delegate.networkResponse(networkResponse);
    }

    @Override
    public Response.Builder cacheResponse(Response cacheResponse) {
        return delegate.cacheResponse(cacheResponse);
    }

    @Override
    public Response.Builder priorResponse(Response priorResponse) {
        return delegate.priorResponse(priorResponse);
    }

    @Override
    public Response build() {
        // Builds from the delegate's state alone, so the result matches what the delegate builder
        // would produce by itself.
        return delegate.build();
    }
}
