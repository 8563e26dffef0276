package com.alberio.apm.core.n;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * An http or https URL, split into the parts a request needs.
 */
public final class HttpUrl2 {

    private final URL url;
    public final String scheme;
    public final String host;
    /**
     * The path as written in the URL, empty when there is none.
     */
    public final String path;
    public final int port;

    /**
     * Throws MalformedURLException for a URL that does not parse, a scheme other than http or
     * https, or a missing host.
     */
    public HttpUrl2(String url) throws MalformedURLException {
        this.url = new URL(url);
        this.scheme = this.url.getProtocol();
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            throw new MalformedURLException("Unexpected scheme: " + scheme);
        }
        this.host = this.url.getHost();
        if (host == null || host.length() == 0) {
            throw new MalformedURLException("Missing host: " + url);
        }
        this.path = this.url.getPath();
        this.port = this.url.getPort() != -1 ? this.url.getPort() : this.url.getDefaultPort();
    }

    public final boolean isHttps() {
        return "https".equals(scheme);
    }

    public final String encodedPath() {
        return path.length() == 0 ? "/" : path;
    }

    /**
     * The query without its '?', or null when there is none.
     */
    public final String query() {
        return url.getQuery();
    }

    @Override
    public final String toString() {
        return url.toString();
    }
}
