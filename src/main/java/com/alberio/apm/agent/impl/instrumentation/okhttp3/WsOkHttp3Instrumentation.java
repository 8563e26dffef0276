package com.alberio.apm.agent.impl.instrumentation.okhttp3;

import com.alberio.apm.agent.impl.instrumentation.WsHttpCollectEngine;
import com.alberio.apm.agent.impl.instrumentation.WsTransactionState;
import com.alberio.apm.agent.impl.utils.CrossProcessUtil;
import com.alberio.apm.core.ApmLog;
import com.alberio.apm.core.loader.AccHeaderProvider;
import com.alberio.apm.core.loader.ProxyConfig;
import com.alberio.apm.core.loader.ProxyRouter;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Map;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Static entry points that stand in for OkHttp 3/4 client and builder calls (OkHttp 3.9 and
 * later: CrossProcessUtil.isOkHttp3Compatible), so that requests carry a transaction state.
 */
public class WsOkHttp3Instrumentation {

    /**
     * Stands in for OkHttpClient.Builder.build(): the built client times every call with the
     * event listener (wrapping the app's own factory) and runs the interceptor. Both are added
     * once per builder. On an older OkHttp the builder is built as it is.
     */
    public static OkHttpClient build(OkHttpClient.Builder builder) {
        if (!CrossProcessUtil.isOkHttp3Compatible()) {
            return builder.build();
        }
        boolean installed = false;
        for (Interceptor i : builder.interceptors()) {
            if (i instanceof WsOkHttp3Interceptor) {
                installed = true;
                break;
            }
        }
        if (!installed) {
            builder.addInterceptor(new WsOkHttp3Interceptor());
        }
        // Built once to read the app's factory, then again with it wrapped.
        EventListener.Factory factory = builder.build().eventListenerFactory();
        if (!(factory instanceof WsEventListenerFactory)) {
            builder.eventListenerFactory(new WsEventListenerFactory(factory));
        }
        return builder.build();
    }

    public static Call newCall(OkHttpClient client, Request request) {
        // URLs not selected for collection get the plain client call, with no state, header or
        // proxy routing.
        if (!CrossProcessUtil.isOkHttp3Compatible()
                || !WsHttpCollectEngine.getInstance().enableSingleNetworkCollect(request.url().toString())) {
            return client.newCall(request);
        }
        WsTransactionState state = new WsTransactionState();
        state.setEnableCollect(true);
        request = tagRequest(request, state);
        client = instrumentedClient(client);
        Call call = newProxiedCall(client, request, state);

        return new WsCallExtension(request, call, state);
    }

    public static WebSocket newWebSocket(OkHttpClient client, Request request, WebSocketListener listener) {
        if (!CrossProcessUtil.isOkHttp3Compatible()
                || !WsHttpCollectEngine.getInstance().enableWebSocketNetworkCollect(request.url().toString())) {
            return client.newWebSocket(request, listener);
        }
        WsTransactionState state = new WsTransactionState();
        state.setEnableCollect(true);
        // Set before the URL, so the recorded URL keeps its ws scheme.
        state.setIsWebSocket(true);
        request = tagRequest(request, state);

        return client.newWebSocket(request, new WsWebSocketListenerExt(request, listener, state));
    }

    /**
     * The extension is returned as the builder, so later builder calls go through it.
     */
    public static Response.Builder newBuilder(Response.Builder responseBuilder) {
        return new WsResponseBuilderExtension(responseBuilder);
    }

    /**
     * The generated id goes both into a request header and into the state's request tag. The
     * state itself becomes a request tag, which the event listener and the interceptor read back.
     */
    private static Request tagRequest(Request request, WsTransactionState state) {
        String id = CrossProcessUtil.generateId();
        state.setReqTag(id);
        Request.Builder builder = request.newBuilder().header("X-Ws-APM-Id", id);
        if (WsOkhttp3Utils.hasAbove311TagMethod()) {
            builder.tag(WsTransactionState.class, state);
        } else {
            builder.tag(state);
        }
        return builder.build();
    }

    /**
     * A client not built through build() (e.g. new OkHttpClient()) gets a derived one that has
     * the interceptor and the event listener and shares its pool and dispatcher.
     */
    private static OkHttpClient instrumentedClient(OkHttpClient client) {
        for (Interceptor i : client.interceptors()) {
            if (i instanceof WsOkHttp3Interceptor) {
                return client;
            }
        }
        return build(client.newBuilder());
    }

    private static Call newProxiedCall(OkHttpClient client, Request request, WsTransactionState state) {
        // An explicit proxy on the client wins. The router only decides whether it is a known
        // proxy host that needs the extra headers.
        Proxy proxy = client.proxy();
        if (proxy != null) {
            try {
                InetSocketAddress address = (InetSocketAddress) proxy.address();
                boolean isProxyHost = ProxyRouter.getInstance().matchesBind(address.getHostName(), address.getPort());
                state.setIsProxy(isProxyHost);

                if (isProxyHost) {
                    request = withAccHeaders(request);
                }
            } catch (Exception e) {
                // Ignore
            }
            return client.newCall(request);
        }

        ProxyConfig proxyConfig;
        try {
            proxyConfig = ProxyRouter.getInstance().findProxyForUrl(request.url().toString());
        } catch (Exception e) {
            ApmLog.e("[WSAPM]", "setupOk3Proxy error : " + e.getMessage(), e);
            return client.newCall(request);
        }
        if (proxyConfig == null) {
            return client.newCall(request);
        }
        if (proxyConfig.enabled) {
            request = withAccHeaders(request);
        }
        state.setIsProxy(true);
        // The client is immutable: the routed call runs on a derived client with the proxy.
        return client.newBuilder().proxy(proxyConfig.proxy).build().newCall(request);
    }

    /**
     * Provider headers replace any existing headers of the same name. An empty map or an error
     * returns the request unchanged.
     */
    private static Request withAccHeaders(Request request) {
        try {
            Map<String, String> headers = AccHeaderProvider.buildHeaders(request.url().toString());
            if (headers.isEmpty()) {
                return request;
            }
            Request.Builder builder = request.newBuilder();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.header(entry.getKey(), entry.getValue());
            }
            return builder.build();
        } catch (Exception e) {
            ApmLog.e("[WSAPM]", "ok3 setAccRequestHead error: " + e.getMessage(), e);
            return request;
        }
    }
}
