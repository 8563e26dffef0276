/*
 * Describes one outgoing request: its method, header map, parsed URL and an optional preset
 * InetAddress. A nested Builder assembles it, and build() requires a URL and falls back to GET
 * when no method was set.
 */
package com.alberio.apm.core.n;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

public final class Request2 {

    public String method;
    public Map<String, String> headers;
    public HttpUrl2 url;
    public InetAddress address;

    /**
     * Keeps the builder's header map itself, so headers added to that builder afterwards also
     * appear in this request.
     */
    private Request2(Request2.Builder builder) {
        this.method = builder.method;
        this.headers = builder.headers;
        this.url = builder.url;
        this.address = builder.address;
    }

    private Request2.Builder newBuilder() {
        return new Request2.Builder(this);
    }

    private Map<String, String> getHeaders() {
        return headers;
    }

    private HttpUrl2 getUrl() {
        return url;
    }

    private String getMethod() {
        return method;
    }

    private InetAddress getAddress() {
        return address;
    }

    /**
     * Delegates to the URL, which build() ensured was non-null when the request was created.
     */
    private boolean isHttps() {
        return url.isHttps();
    }

    private static HttpUrl2 urlOf(Request2 request) {
        return request.url;
    }

    private static String methodOf(Request2 request) {
        return request.method;
    }

    private static Map<String, String> headersOf(Request2 request) {
        return request.headers;
    }

    private static InetAddress addressOf(Request2 request) {
        return request.address;
    }


    public static final class Builder {

        HttpUrl2 url;
        public String method;
        /**
         * Starts as an empty HashMap in the public constructor.
         */
        Map<String, String> headers;
        public InetAddress address;

        public Builder() {
            this.headers = new HashMap<>();
        }

        /**
         * Reuses the request's header map instead of copying it, so addHeader or removeHeader here
         * also change the original request's headers.
         */
        Builder(Request2 req) {
            this.url = req.url;
            this.method = req.method;
            this.headers = req.headers;
            this.address = req.address;
        }

        /**
         * Uses Map.put, so adding the same name twice keeps only the second value.
         */
        public final Request2.Builder addHeader(String name, String value) {
            headers.put(name, value);
            return this;
        }

        private Request2.Builder removeHeader(String name) {
            headers.remove(name);
            return this;
        }

        private Request2.Builder get() {
            this.method = "GET";
            return this;
        }

        private Request2.Builder head() {
            this.method = "HEAD";
            return this;
        }

        /**
         * Any Throwable from parsing, errors included, is printed and then rethrown as
         * IllegalArgumentException with the original as its cause.
         */
        public final Request2.Builder setUrl(String url) {
            try {
                this.url = new HttpUrl2(url);
                return this;
            } catch (Throwable e) {
                e.printStackTrace();
                throw new IllegalArgumentException("Http Url Format Error!", e);
            }
        }

        private Request2.Builder setAddress(InetAddress address) {
            this.address = address;
            return this;
        }

        /**
         * For example, a builder with a URL and no method yields a GET request, while one without
         * a URL throws before the method is checked.
         */
        public final Request2 build() {
            if (this.url == null) {
                throw new IllegalArgumentException("Http Url is null");
            } else {
                if (this.method == null) {
                    this.method = "GET";
                }

                return new Request2(this);
            }
        }

        private static HttpUrl2 getUrl(Request2.Builder b) {
            return b.url;
        }

        private static String getMethod(Request2.Builder b) {
            return b.method;
        }

        private static Map<String, String> getHeaders(Request2.Builder b) {
            return b.headers;
        }

        private static InetAddress getAddress(Request2.Builder b) {
            return b.address;
        }
    }
}
