/*
 * Subclasses OkHttp 2's Request.Builder and forwards every builder call unchanged to a wrapped
 * delegate builder. Each setter returns the delegate's return value rather than this wrapper, so a
 * chain started here continues on the delegate, and build() returns the delegate's request.
 */
package com.alberio.apm.agent.impl.instrumentation.okhttp2;

import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.net.URL;

/**
 * okhttp2 Request.Builder 包装类
 */
@SuppressWarnings("all")
public class WsRequestBuilderExtension extends Request.Builder {

    /**
     * Holds all request state; the wrapper keeps none of its own.
     */
    private Request.Builder delegate;

    /**
     * Private, so only code inside this class can create a wrapper.
     */
    private WsRequestBuilderExtension(Request.Builder delegate) {
        this.delegate = delegate;
    }

    @Override
    public Request.Builder url(String url) {
        return delegate.url(url);
    }

    @Override
    public Request.Builder url(URL url) {
        return delegate.url(url);
    }

    @Override
    public Request.Builder header(String name, String value) {
        return delegate.header(name, value);
    }

    @Override
    public Request.Builder addHeader(String name, String value) {
        return delegate.addHeader(name, value);
    }

    @Override
    public Request.Builder removeHeader(String name) {
        return delegate.removeHeader(name);
    }

    @Override
    public Request.Builder headers(Headers headers) {
        return delegate.headers(headers);
    }

    @Override
    public Request.Builder cacheControl(CacheControl cacheControl) {
        return delegate.cacheControl(cacheControl);
    }

    @Override
    public Request.Builder get() {
        return delegate.get();
    }

    @Override
    public Request.Builder head() {
        return delegate.head();
    }

    @Override
    public Request.Builder post(RequestBody body) {
        return delegate.post(body);
    }

    @Override
    public Request.Builder delete() {
        return delegate.delete();
    }

    @Override
    public Request.Builder put(RequestBody body) {
        return delegate.put(body);
    }

    @Override
    public Request.Builder patch(RequestBody body) {
        return delegate.patch(body);
    }

    @Override
    public Request.Builder method(String method, RequestBody body) {
        return delegate.method(method, body);
    }

    @Override
    public Request.Builder tag(Object tag) {
        return delegate.tag(tag);
    }

    @Override
    public Request build() {
        // The built request reflects every call made on the delegate, whether it came through this
        // wrapper or through a builder returned by a chained call.
        return delegate.build();
    }
}
