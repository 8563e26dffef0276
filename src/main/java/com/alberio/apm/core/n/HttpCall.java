/*
 * Runs one request asynchronously. enqueue hands an AsyncCall to the client's dispatcher, whose
 * execute builds a fresh interceptor list and drives it from index 0. The outcome reaches the
 * listener as either onResponse or onFailure, and the dispatcher is told the call finished on
 * every path. The per-call RetryInterceptor also serves as the cancel switch, and the CollectBean
 * created with the call gathers its timings.
 */
package com.alberio.apm.core.n;

import com.alberio.apm.core.collect.CollectBean;
import com.alberio.apm.core.diagnosis.DiagnosisUtils;
import com.alberio.apm.core.n.a.NamedRunnable;
import com.alberio.apm.core.net.http.CallServerInterceptor;
import com.alberio.apm.core.net.http.ConnectInterceptor;
import com.alberio.apm.core.net.http.HeadersInterceptor;
import com.alberio.apm.core.net.http.InterceptorChain;
import com.alberio.apm.core.net.http.RetryInterceptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A call runs its request through Retry, Headers, Connect and CallServer interceptors on the
 * client's dispatcher, over a connection of its own.
 */
public final class HttpCall implements Call2 {

    private final HttpClient2 client;
    private final Request2 originalRequest;
    private final RetryInterceptor retryInterceptor;
    private final EventListener2 eventListener;
    private final CollectBean collectBean = new CollectBean();

    private HttpCall(HttpClient2 client, Request2 originalRequest) {
        this.client = client;
        this.originalRequest = originalRequest;
        // Kept as a field so cancel() can reach it and execute() can read its canceled flag after
        // the chain returns.
        this.retryInterceptor = new RetryInterceptor(client);
        // The listener factory is asked once, at construction, with this call.
        this.eventListener = client.eventListenerFactory.create(this);
        // The record is stamped when the call is created, not when the dispatcher runs it.
        this.collectBean.time = DiagnosisUtils.formatCurrentTime();
    }

    public static Call2 newCall(HttpClient2 client, Request2 request) {
        return new HttpCall(client, request);
    }

    @Override
    public final Request2 request() {
        return originalRequest;
    }

    @Override
    public final void enqueue(HttpResponseListener listener) {
        // Nothing runs here; the request goes out only when the dispatcher runs AsyncCall.execute.
        client.dispatcher.enqueue(new AsyncCall(listener));
    }

    @Override
    public final void cancel() {
        // Cancel goes through the retry interceptor, whose canceled flag execute checks once the
        // chain returns.
        retryInterceptor.cancel();
    }

    @Override
    public final CollectBean getCollectBean() {
        return collectBean;
    }

    private Response2 getResponseWithInterceptorChain() throws IOException {
        // Order matters: each interceptor reaches the next through the chain, so retry wraps all
        // the others and the connection is opened before CallServer writes.
        List<Interceptor2> interceptors = new ArrayList<>();
        interceptors.add(retryInterceptor);
        interceptors.add(new HeadersInterceptor());
        interceptors.add(new ConnectInterceptor(client));
        interceptors.add(new CallServerInterceptor());

        // The stream allocation, codec and connection start as null; interceptors further down
        // hand them on through proceed.
        Interceptor2.Chain chain = new InterceptorChain(interceptors, null, originalRequest, 0,
                this, null, null, eventListener);
        return chain.proceed(originalRequest);
    }

    final class AsyncCall extends NamedRunnable {

        private final HttpResponseListener responseListener;

        AsyncCall(HttpResponseListener responseListener) {
            super("WsHttp %s", originalRequest.url);
            this.responseListener = responseListener;
        }

        final HttpCall get() {
            return HttpCall.this;
        }

        @Override
        protected final void execute() {
            try {
                Response2 response;
                try {
                    response = getResponseWithInterceptorChain();
                } catch (IOException e) {
                    responseListener.onFailure(HttpCall.this, e);
                    return;
                } catch (RuntimeException e) {
                    // Unchecked failures (a route that cannot be made, a malformed status line)
                    // still end in onFailure, so a caller waiting on the listener is released.
                    responseListener.onFailure(HttpCall.this, new IOException(e.toString(), e));
                    return;
                }
                // A canceled call ends in onFailure even when the chain returned a response, so
                // the listener sees no response once cancel has taken effect.
                if (retryInterceptor.canceled) {
                    responseListener.onFailure(HttpCall.this, new IOException("Canceled"));
                } else {
                    responseListener.onResponse(HttpCall.this, response);
                }
            } finally {
                // Runs on every path, including when a listener throws, so the dispatcher learns
                // of each call's end.
                client.dispatcher.finished(this);
            }
        }
    }
}
