/*
 * Builds the HTTP/1.1 request line from method, target and version, separated by single spaces and
 * without the trailing CRLF.
 */
package com.alberio.apm.core.net.http;

import com.alberio.apm.core.n.HttpUrl2;
import com.alberio.apm.core.n.Request2;

import java.net.Proxy;

public final class RequestLines {
    private RequestLines() {
    }

    public static String requestLine (final Request2 request, final Proxy.Type proxyType) {
        final StringBuilder requestLine = new StringBuilder();
        requestLine.append(request.method);
        requestLine.append(' ');
        // Plain http through an HTTP proxy sends the full URL; every other case sends only path
        // and query, e.g. "GET /a?b=1 HTTP/1.1".
        if (isProxyRequest(request, proxyType)) {
            requestLine.append(request.url);
        } else {
            requestLine.append(requestPath(request.url));
        }
        requestLine.append(Http1Codec.SPACE+Http1Codec.VERSION);
        return requestLine.toString();
    }

    private static boolean isProxyRequest(final Request2 request, final Proxy.Type proxyType) {
        return !request.url.isHttps() && proxyType == Proxy.Type.HTTP;
    }

    private static String requestPath(final HttpUrl2 url) {
        final String path = url.encodedPath();
        final String query = url.query();
        // The "?" is added only when the URL has a query.
        return query != null ? (path + '?' + query) : path;
    }
}
