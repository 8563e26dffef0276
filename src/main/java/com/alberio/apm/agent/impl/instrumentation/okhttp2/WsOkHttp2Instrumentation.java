/*
 * Hooks OkHttp 2 call creation so that selected requests are tagged, timed and routed. newCall
 * asks WsHttpCollectEngine whether the URL should be collected. If so, it creates a
 * WsTransactionState, adds an id header and uses the state as the request tag. It then either
 * wraps the client's SSL socket factory and adds WsOkHttp2Interceptor, or unwraps the factory. The
 * request then passes through newProxiedCall, which may route it through a proxy from ProxyRouter
 * and add headers from AccHeaderProvider, and the resulting call is wrapped in WsCallExtension.
 */
package com.alberio.apm.agent.impl.instrumentation.okhttp2;

import android.os.Build;
import android.text.TextUtils;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.alberio.apm.agent.impl.instrumentation.WsHttpCollectEngine;
import com.alberio.apm.agent.impl.instrumentation.WsTransactionState;
import com.alberio.apm.agent.impl.socket.WsSSLSocketFactory;
import com.alberio.apm.agent.impl.socket.WsSSLSocketFactory14;
import com.alberio.apm.agent.impl.utils.CrossProcessUtil;
import com.alberio.apm.agent.impl.utils.ReflectUtil;
import com.alberio.apm.core.ApmLog;
import com.alberio.apm.core.loader.AccHeaderProvider;
import com.alberio.apm.core.loader.ProxyConfig;
import com.alberio.apm.core.loader.ProxyRouter;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

public class WsOkHttp2Instrumentation {
    /**
     * Fully qualified name of OkHttp 2's cache response body class.
     */
    static final String CACHE_RESPONSE_BODY_CLASS = "com.squareup.okhttp.Cache$CacheResponseBody";

    /**
     * Builds once to read the tag and, if the tag is a WsTransactionState, stores the request URL
     * on it; the returned request comes from another build of the same builder.
     */
    public static Request build(Request.Builder builder) {
        Request request = builder.build();
        Object transactionState = request.tag();

        if (transactionState instanceof WsTransactionState) {
            ((WsTransactionState) transactionState).setUrl(request.url().toString());
        }
        return builder.build();

    }

    public static Call newCall(OkHttpClient client, Request request) {
        // URLs the engine does not select get a plain call with no tag, header or wrapper.
        if (!WsHttpCollectEngine.getInstance().enableSingleNetworkCollect(request.url().toString())) {
            return client.newCall(request);
        }
        WsTransactionState state = new WsTransactionState();
        String id = CrossProcessUtil.generateId();
        state.setReqTag(id);
        // The state becomes the request tag so WsOkHttp2Interceptor can find it through
        // request.tag(). The generated id is sent as a header and also kept on the state through
        // setReqTag.
        request = request.newBuilder().header("X-Ws-APM-Id", id).tag(state).build();
        if (!TextUtils.isEmpty(request.urlString())) {
            // The collection check is repeated on urlString. Its result both flags the state and
            // decides whether the client is instrumented or its SSL factory unwrapped. An empty
            // URL leaves the flag unset and the client unchanged.
            boolean enable = WsHttpCollectEngine.getInstance().enableSingleNetworkCollect(request.urlString());
            state.setEnableCollect(enable);
            if (enable) {
                enableSslCollection(client);

                installInterceptor(client);
            } else {
                setSslWrapping(client, false);
            }
        }
        Call call = newProxiedCall(client, request, state);

        return new WsCallExtension(client, request, call, state);
    }

    /**
     * Synchronized on the class so two threads cannot both find no WsOkHttp2Interceptor and each
     * add one. The scan makes installation happen at most once per client. On OkHttp 2.6 and later
     * a timing Dns is put in place before the interceptor is added. The interceptor keeps the
     * client so it can later attach each transaction to that Dns.
     */
    private static synchronized void installInterceptor(OkHttpClient client) {

        List<Interceptor> interceptors = client.interceptors();
        boolean installed = false;
        if (interceptors.size() > 0) {
            for (Interceptor i : interceptors) {
                if (i instanceof WsOkHttp2Interceptor) {
                    installed = true;

                    break;
                }
            }
            if (installed) {
                return;
            }
        }
        if (WsOkHttp2TransactionStateUtil.isVersionAtLeast26()) {
            WsOkhttp2Dns.installDns(client);
        }
        WsOkHttp2Interceptor interceptor = new WsOkHttp2Interceptor();
        client.interceptors().add(interceptor);
        interceptor.client = client;

    }

    private static void enableSslCollection(OkHttpClient client) {
        setSslWrapping(client, true);
    }

    /**
     * Reads the private sslSocketFactory field by reflection. With enable true, the factory is
     * wrapped in WsSSLSocketFactory14 below KitKat and in WsSSLSocketFactory from KitKat up to but
     * not including O_MR1. On O_MR1 and later it is left unchanged. The instanceof checks keep a
     * factory from being wrapped twice. With enable false, the matching wrapper is replaced by its
     * delegate, but only when that delegate is non-null.
     */
    private static void setSslWrapping(OkHttpClient client, boolean enable) {
        try {
            Field field = ReflectUtil.findField(client.getClass(), "sslSocketFactory");

            SSLSocketFactory sslSocketFactory = (SSLSocketFactory) ReflectUtil.getFieldValue(field, client);

            if (enable) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    if (!(sslSocketFactory instanceof WsSSLSocketFactory14)) {
                        field.set(client, new WsSSLSocketFactory14(sslSocketFactory));
                    }
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
                    if (!(sslSocketFactory instanceof WsSSLSocketFactory)) {
                        field.set(client, new WsSSLSocketFactory(sslSocketFactory));
                    }
                }
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    if (sslSocketFactory instanceof WsSSLSocketFactory14) {
                        if (((WsSSLSocketFactory14) sslSocketFactory).getDelegate() != null) {
                            field.set(client, ((WsSSLSocketFactory14) sslSocketFactory).getDelegate());
                        }
                    }
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
                    if (sslSocketFactory instanceof WsSSLSocketFactory) {
                        if (((WsSSLSocketFactory) sslSocketFactory).getDelegate() != null) {
                            field.set(client, ((WsSSLSocketFactory) sslSocketFactory).getDelegate());
                        }
                    }

                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            ApmLog.e("[WSAPM]","socket could not collect because SSLSocketFactory proxy failed");
        } catch (Throwable t) {
            ApmLog.e("[WSAPM]","socket could not collect because SSLSocketFactory proxy failed");
        }

    }
    /**
     * Builds a fresh client with the interceptor already attached, and with the timing Dns on
     * OkHttp 2.6 or later, so it needs no later installation check.
     */
    public static OkHttpClient init(){
        WsOkHttp2Interceptor interceptor = new WsOkHttp2Interceptor();
        OkHttpClient client = new OkHttpClient();
        if (WsOkHttp2TransactionStateUtil.isVersionAtLeast26()) {
            WsOkhttp2Dns.installDns(client);
        }
        client.interceptors().add(interceptor);
        interceptor.client = client;
        return client;
    }
    /**
     * Routes Response.Builder.body through WsResponseBuilderExtension; each call makes a new
     * wrapper around the given builder.
     */
    public static Response.Builder body(Response.Builder responseBuilder, ResponseBody body) {
        WsResponseBuilderExtension responseBuilderExtension = new WsResponseBuilderExtension(responseBuilder);

        return responseBuilderExtension.body(body);
    }

    /**
     * Returns the wrapper itself in place of the builder, so later builder calls go through it.
     */
    public static Response.Builder newBuilder(Response.Builder responseBuilder) {

        WsResponseBuilderExtension builderExtension = new WsResponseBuilderExtension(responseBuilder);

        return builderExtension;
    }

    public static ResponseBody body(Response response) {

        return response.body();
    }

    /**
     * If the client already has a proxy, the proxy's address is checked against ProxyRouter's
     * bound host and port. When it matches, the extra headers are added, and the client itself is
     * not touched. Otherwise ProxyRouter is asked for a proxy for this URL.
     */
    private static Call newProxiedCall(OkHttpClient client, Request request, WsTransactionState state) {
        if (client == null || request == null) {
            return null;
        }
        Proxy proxy;
        synchronized (client) {
            proxy = client.getProxy();
        }
        if (proxy != null) {
            try {
                // An address that is not an InetSocketAddress, or any router error, lands in the
                // empty catch, so the call is still created but without the headers.
                InetSocketAddress address = (InetSocketAddress) proxy.address();
                boolean isProxyHost = ProxyRouter.getInstance().matchesBind(address.getHostName(),address.getPort());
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
            // A lookup failure or a null config falls back to a direct call, and isProxy is left
            // unset.
            proxyConfig = ProxyRouter.getInstance().findProxyForUrl(request.url().toString());
        } catch (Exception e) {
            ApmLog.e("[WSAPM]","setupOk2Proxy error : " + e.getMessage(), e);
            return client.newCall(request);
        }
        if (proxyConfig == null) {
            return client.newCall(request);
        }

        Call call;
        // Setting the proxy, creating the call and clearing the proxy all happen under the client
        // lock, so other threads that lock the same client never see the temporary proxy. Clearing
        // to null restores the earlier value, because this branch is reached only when getProxy
        // returned null.
        synchronized (client) {

            client.setProxy(proxyConfig.proxy);
            if (proxyConfig.enabled) {
                request = withAccHeaders(request);
            }

            call = client.newCall(request);

            client.setProxy(null);
        }
        // isProxy is set whether or not proxyConfig.enabled caused headers to be added.
        state.setIsProxy(true);
        return call;
    }

    /**
     * Adds each header from AccHeaderProvider with header(), which replaces any existing value of
     * the same name. An empty map or any exception returns the request unchanged.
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
            ApmLog.e("[WSAPM]","ok2 setAccRequestHead error: " + e.getMessage(), e);
            return request;
        }
    }
}
