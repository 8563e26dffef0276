/*
 * Replaces an HTTPS URLConnection with a WsOkUrlFactory.OkHttpsURLConnection backed by a shared
 * OkHttpClient, and returns any other connection unchanged. proxy() checks the scheme and then
 * calls proxyHttps(), which checks it again and picks the client, adding the given Proxy if there
 * is one. Any exception falls back to the original connection.
 */
package com.alberio.apm.agent.impl.instrumentation.urlconnection;

import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * UrlConnection代理
 *
 */
public class UrlConnectionProxy {
    /**
     * One client for all HTTPS connections. In OkHttp a zero timeout means no timeout, and
     * retryOnConnectionFailure lets it retry a failed connection on its own.
     */
    private final static OkHttpClient client = new OkHttpClient.Builder().retryOnConnectionFailure(true)
            .readTimeout(0L, TimeUnit.MILLISECONDS)
            .writeTimeout(0L, TimeUnit.MILLISECONDS)
            .connectTimeout(0L, TimeUnit.MILLISECONDS).build();

    /**
     * 返回代理连接
     */
    public static URLConnection proxy(URLConnection uc, Proxy proxy) {
        try {
            if (uc.getURL() != null) {
                // Re-parsing the URL can throw MalformedURLException. The catch below handles that
                // by returning uc.
                URL oriUrl = new URL(uc.getURL().toString());
                boolean isHttps = "https".equalsIgnoreCase(oriUrl.getProtocol().toLowerCase());
                if (isHttps) {
                    return proxyHttps(uc, proxy);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached for http, for a null URL, and after any exception, so the caller always gets a
        // usable connection object.
        return uc;
    }

    private static URLConnection proxyHttps(URLConnection uc, Proxy proxy) throws Exception {
        if (uc.getURL() != null) {
            URL oriUrl = new URL(uc.getURL().toString());
            boolean isHttps = "https".equalsIgnoreCase(oriUrl.getProtocol().toLowerCase());
            if (isHttps) {
                OkHttpClient httpClient = client;
                if (proxy != null) {
                    // newBuilder keeps the base client's settings and shares its pool. A new
                    // client is built on every call that passes a proxy.
                    httpClient = client.newBuilder().proxy(proxy).build();
                }
                return new WsOkUrlFactory.OkHttpsURLConnection(oriUrl, httpClient);
            } else {
                return uc;
            }
        } else {
            return uc;
        }
    }


}
