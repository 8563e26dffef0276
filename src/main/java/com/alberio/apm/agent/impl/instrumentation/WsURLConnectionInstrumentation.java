/*
 * Replaces URL.openConnection calls so that each HTTP or HTTPS connection comes back wrapped in a
 * monitoring extension, unless WsHttpCollectEngine turns collection off for that URL, in which
 * case the plain connection is returned. A proxy found by ProxyRouter may be applied, and when its
 * config is enabled, headers from AccHeaderProvider are added to the request. On API level O_MR1
 * and up, HTTPS connections go to UrlConnectionProxy instead when CrossProcessUtil asks for it,
 * and then get no extra headers.
 */
package com.alberio.apm.agent.impl.instrumentation;

import android.os.Build;

import com.alberio.apm.agent.impl.instrumentation.urlconnection.UrlConnectionProxy;
import com.alberio.apm.agent.impl.utils.CrossProcessUtil;
import com.alberio.apm.core.loader.ProxyRouter;
import com.alberio.apm.core.loader.ProxyConfig;
import com.alberio.apm.core.loader.AccHeaderProvider;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public final class WsURLConnectionInstrumentation {
    /**
     * The flag passed to the extension says whether ProxyRouter found a proxy config at all,
     * enabled or not. Here the headers are set on the raw connection before it is wrapped.
     */
    public static URLConnection openConnection(URL url) throws IOException {
        if (!WsHttpCollectEngine.getInstance().enableSingleNetworkCollect(url.toString())) {
            return url.openConnection();
        }

        ProxyConfig proxyConfig = ProxyRouter.getInstance().findProxy(url);
        URLConnection conn = (proxyConfig != null)
                ? url.openConnection(proxyConfig.proxy)
                : url.openConnection();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1
                && conn instanceof HttpsURLConnection && CrossProcessUtil.useUrlConnectionProxy()) {
            return UrlConnectionProxy.proxy(conn, proxyConfig != null ? proxyConfig.proxy : null);
        }

        if (proxyConfig != null && proxyConfig.enabled) {
            applyExtraHeaders(conn, url);
        }

        if (conn instanceof HttpsURLConnection) {
            return new WsHttpsURLConnectionExtension((HttpsURLConnection) conn, proxyConfig != null);
        } else if (conn instanceof HttpURLConnection) {
            return new WsHttpURLConnectionExtension((HttpURLConnection) conn, proxyConfig != null);
        } else {
            return conn;
        }
    }

    /**
     * A proxy supplied by the caller is used as is and ProxyRouter is not consulted, so no extra
     * headers are added and the extension flag is false. Only a null proxy is looked up.
     */
    public static URLConnection openConnectionWithProxy(URL url, Proxy proxy) throws IOException {
        if (!WsHttpCollectEngine.getInstance().enableSingleNetworkCollect(url.toString())) {
            return url.openConnection(proxy);
        }

        ProxyConfig proxyConfig = null;
        if (proxy == null) {
            proxyConfig = ProxyRouter.getInstance().findProxy(url);
            if (proxyConfig != null) {
                proxy = proxyConfig.proxy;
            }
        }

        URLConnection conn = url.openConnection(proxy);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1
                && conn instanceof HttpsURLConnection && CrossProcessUtil.useUrlConnectionProxy()) {
            return UrlConnectionProxy.proxy(conn, proxy);
        }

        if (conn instanceof HttpsURLConnection) {
            HttpsURLConnection httpsConnection = (HttpsURLConnection) conn;
            WsHttpsURLConnectionExtension httpsConnectionExtension = new WsHttpsURLConnectionExtension(httpsConnection, proxyConfig != null);
            // Here the headers are set on the raw connection after the extension is built, unlike
            // in openConnection.
            if (proxyConfig != null && proxyConfig.enabled) {
                applyExtraHeaders(conn, url);
            }
            return httpsConnectionExtension;
        } else if (conn instanceof HttpURLConnection) {
            HttpURLConnection httpConnection = (HttpURLConnection) conn;
            WsHttpURLConnectionExtension httpConnectionExtension = new WsHttpURLConnectionExtension(httpConnection, proxyConfig != null);
            if (proxyConfig != null && proxyConfig.enabled) {
                applyExtraHeaders(conn, url);
            }
            return httpConnectionExtension;
        } else {
            return conn;
        }
    }

    /**
     * Each header replaces any earlier request value with the same key; an empty map leaves the
     * connection unchanged.
     */
    private static void applyExtraHeaders(URLConnection conn, URL url) {
        Map<String, String> headers = AccHeaderProvider.buildHeaders(url.toString());
        if (headers.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            conn.setRequestProperty(entry.getKey(), entry.getValue());
        }
    }
}
