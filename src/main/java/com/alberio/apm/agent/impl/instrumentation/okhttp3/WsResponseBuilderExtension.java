/*
 * A Response.Builder that forwards each overridden setter, and build(), to a wrapped builder. Each
 * setter returns the delegate's own result, not this instance, so a chain like
 * ext.code(200).message("OK") sends message straight to the delegate. The outcome is the same
 * because both calls land on the same builder. build() returns whatever the delegate builds.
 */
package com.alberio.apm.agent.impl.instrumentation.okhttp3;

import okhttp3.Handshake;
import okhttp3.Headers;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;

/*
   用于OkHttp3监控的Builder
 */
public class WsResponseBuilderExtension extends Response.Builder {

    /**
     * Receives every overridden call. Builder methods not overridden here act on the superclass's
     * own empty state, not on this delegate.
     */
    private Response.Builder delegate;

    /**
     * Package-private. The implicit superclass builder is created but never filled by the
     * overridden methods.
     */
    WsResponseBuilderExtension(Response.Builder delegate) {
        this.delegate = delegate;
    }

    @NotNull
    @Override
    public Response.Builder request(@NotNull Request request) {
        return delegate.request(request);
    }

    @NotNull
    @Override
    public Response.Builder protocol(@NotNull Protocol protocol) {
        return delegate.protocol(protocol);
    }

    @NotNull
    @Override
    public Response.Builder code(int code) {
        return delegate.code(code);
    }

    @NotNull
    @Override
    public Response.Builder message(@NotNull String message) {
        return delegate.message(message);
    }

    @NotNull
    @Override
    public Response.Builder handshake(Handshake handshake) {
        return delegate.handshake(handshake);
    }

    @NotNull
    @Override
    public Response.Builder header(String name, String value) {
        return delegate.header(name, value);
    }

    @NotNull
    @Override
    public Response.Builder addHeader(String name, String value) {
        return delegate.addHeader(name, value);
    }

    @NotNull
    @Override
    public Response.Builder removeHeader(@NotNull String name) {
        return delegate.removeHeader(name);
    }

    @NotNull
    @Override
    public Response.Builder headers(Headers headers) {
        return delegate.headers(headers);
    }

    @NotNull
    @Override
    public Response.Builder body(ResponseBody body) {
        // The body is stored on the delegate as given, with no wrapping in this class.
        return delegate.body(body);
    }

    @NotNull
    @Override
    public Response.Builder networkResponse(Response networkResponse) {
        return delegate.networkResponse(networkResponse);
    }

    @NotNull
    @Override
    public Response.Builder cacheResponse(Response cacheResponse) {
        return delegate.cacheResponse(cacheResponse);
    }

    @NotNull
    @Override
    public Response.Builder priorResponse(Response priorResponse) {
        return delegate.priorResponse(priorResponse);
    }

    @NotNull
    @Override
    public Response build() {
        // Anything set through this instance or through the returned delegate ends up in the same
        // built response.
        return delegate.build();
    }

}
