/*
 * Serves URLConnection requests through OkHttp with a nested HttpsURLConnection subclass. Setters
 * fill a header builder, and getOutputStream fills a byte buffer. The first response accessor
 * calls execute, which builds one Request and a client derived from the given one, sends it
 * through WsOkHttp3Instrumentation and caches the Response. Every later getter reads that cached
 * response. Headers must therefore be set before connecting, and the body must be written before
 * any response getter, because execute sends only once.
 */
package com.alberio.apm.agent.impl.instrumentation.urlconnection;

import com.alberio.apm.agent.impl.instrumentation.WsOkHttp3EventTraceData;
import com.alberio.apm.agent.impl.instrumentation.WsTransactionState;
import com.alberio.apm.agent.impl.instrumentation.okhttp3.WsOkHttp3Instrumentation;
import com.alberio.apm.agent.impl.instrumentation.okhttp3.WsOkhttp3Utils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.Call;
import okhttp3.Handshake;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * URL connections served by OkHttp 3/4 (UrlConnectionProxy, API 27+). OkHttp 4 ships no
 * URLConnection of its own (okhttp-urlconnection ended with 3.12).
 */
public final class WsOkUrlFactory {

    private WsOkUrlFactory() {
    }

    /**
     * A lean HttpsURLConnection on OkHttp: request properties, method, timeouts, redirects and a
     * body the app writes (buffered, sent when the response is first asked for) go into one call
     * made through WsOkHttp3Instrumentation, so it is recorded as a "urlconn" transaction. The
     * response answers status, headers, body, error body and the TLS handshake.
     */
    public static class OkHttpsURLConnection extends HttpsURLConnection {

        /**
         * Base client. Each execute derives its own client with newBuilder, so this connection's
         * settings never change it.
         */
        private final OkHttpClient client;

        private final Headers.Builder requestHeaders = new Headers.Builder();

        /**
         * Stays null until getOutputStream. Once it is non-null, execute sends its bytes as the
         * request body.
         */
        private ByteArrayOutputStream requestBody;

        /**
         * Set by execute. disconnect cancels it while no response has arrived yet.
         */
        private Call call;

        /**
         * Non-null once the request has been sent. execute returns it instead of sending again.
         */
        private Response response;

        public OkHttpsURLConnection(URL url, OkHttpClient client) {
            super(url);
            this.client = client;
        }

        /**
         * With doOutput set, nothing is sent here, so the body can still be written. Either way
         * connected turns true, so the request-property setters throw afterwards.
         */
        @Override
        public void connect() throws IOException {
            // A request with a body is sent once the body is written.
            if (!getDoOutput()) {
                execute();
            }
            connected = true;
        }

        /**
         * Before execute, neither the response nor the call exists and this does nothing.
         */
        @Override
        public void disconnect() {
            if (response != null) {
                response.close();
            } else if (call != null) {
                call.cancel();
            }
        }

        @Override
        public boolean usingProxy() {
            return client.proxy() != null;
        }

        @Override
        public void setRequestProperty(String field, String newValue) {
            checkNotConnected();
            requestHeaders.set(field, newValue);
        }

        @Override
        public void addRequestProperty(String field, String newValue) {
            checkNotConnected();
            requestHeaders.add(field, newValue);
        }

        @Override
        public String getRequestProperty(String field) {
            // Unlike getRequestProperties, this works after connecting too.
            return field != null ? requestHeaders.get(field) : null;
        }

        @Override
        public Map<String, List<String>> getRequestProperties() {
            // Each call builds a fresh Headers snapshot from the builder.
            checkNotConnected();
            return requestHeaders.build().toMultimap();
        }

        /**
         * Repeated calls return the same buffer, so writes add up. A GET becomes POST because
         * OkHttp's Request.Builder rejects a body on GET.
         */
        @Override
        public OutputStream getOutputStream() throws IOException {
            if (!getDoOutput()) {
                throw new ProtocolException("cannot write request body: setDoOutput(true) was not called");
            }
            if (response != null) {
                throw new ProtocolException("cannot write request body after response has been read");
            }
            if ("GET".equals(method)) {
                method = "POST";
            }
            if (requestBody == null) {
                requestBody = new ByteArrayOutputStream();
            }
            connected = true;
            return requestBody;
        }

        /**
         * The response is cached before the status check, so after a 404 or 410
         * (FileNotFoundException) or any other code of 400 or more, the error body is still
         * reachable through getErrorStream.
         */
        @Override
        public InputStream getInputStream() throws IOException {
            if (!getDoInput()) {
                throw new ProtocolException("this protocol does not support input");
            }
            Response response = execute();
            int code = response.code();
            if (code >= 400) {
                if (code == 404 || code == 410) {
                    throw new FileNotFoundException(url.toString());
                }
                throw new IOException("Server returned HTTP response code: " + code + " for URL: " + url);
            }
            return response.body().byteStream();
        }

        @Override
        public InputStream getErrorStream() {
            // Never sends the request. It returns null before a response exists and for codes
            // below 400.
            if (response == null || response.code() < 400 || response.body() == null) {
                return null;
            }
            return response.body().byteStream();
        }

        @Override
        public int getResponseCode() throws IOException {
            return execute().code();
        }

        @Override
        public String getResponseMessage() throws IOException {
            return execute().message();
        }

        /**
         * A null name gives the status line, as in HttpURLConnection. Any failure gives null.
         */
        @Override
        public String getHeaderField(String name) {
            Response response = executeQuietly();
            if (response == null) {
                return null;
            }
            return name == null ? statusLine(response) : response.header(name);
        }

        @Override
        public String getHeaderField(int n) {
            Response response = executeQuietly();
            if (response == null) {
                return null;
            }
            // Index 0 is the status line, and index n is header n-1. For example, n = 3 reads
            // headers.value(2), and an index past the last header gives null.
            if (n == 0) {
                return statusLine(response);
            }
            Headers headers = response.headers();
            return n - 1 < headers.size() ? headers.value(n - 1) : null;
        }

        @Override
        public String getHeaderFieldKey(int n) {
            Response response = executeQuietly();
            // The status line has no name, so key 0 is null.
            if (response == null || n == 0) {
                return null;
            }
            Headers headers = response.headers();
            return n - 1 < headers.size() ? headers.name(n - 1) : null;
        }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            Response response = executeQuietly();
            if (response == null) {
                return Collections.emptyMap();
            }
            // A LinkedHashMap keeps the wire order. Repeated names share one list, so two
            // Set-Cookie lines give a two-element list.
            Map<String, List<String>> fields = new LinkedHashMap<String, List<String>>();
            fields.put(null, Collections.singletonList(statusLine(response)));
            Headers headers = response.headers();
            for (int i = 0; i < headers.size(); i++) {
                List<String> values = fields.get(headers.name(i));
                if (values == null) {
                    values = new ArrayList<String>();
                    fields.put(headers.name(i), values);
                }
                values.add(headers.value(i));
            }
            return Collections.unmodifiableMap(fields);
        }

        @Override
        public String getCipherSuite() {
            // Throws IllegalStateException before a response, or when the response has no
            // handshake, as on plain HTTP.
            return handshake().cipherSuite().javaName();
        }

        @Override
        public Certificate[] getLocalCertificates() {
            List<Certificate> certificates = handshake().localCertificates();
            // An empty list (no client authentication) is answered with null.
            return certificates.isEmpty() ? null : certificates.toArray(new Certificate[0]);
        }

        @Override
        public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
            List<Certificate> certificates = handshake().peerCertificates();
            if (certificates.isEmpty()) {
                throw new SSLPeerUnverifiedException("no peer certificates");
            }
            return certificates.toArray(new Certificate[0]);
        }

        /**
         * Shared by the three certificate and cipher getters above.
         */
        private Handshake handshake() {
            Handshake handshake = response != null ? response.handshake() : null;
            if (handshake == null) {
                throw new IllegalStateException("Connection has not yet been established");
            }
            return handshake;
        }

        private void checkNotConnected() {
            if (connected) {
                throw new IllegalStateException("Already connected");
            }
        }

        /**
         * Any protocol other than HTTP/1.0, HTTP/2 included, is reported as HTTP/1.1. For example,
         * an HTTP/2 "200 OK" becomes "HTTP/1.1 200 OK".
         */
        private static String statusLine(Response response) {
            return (response.protocol() == okhttp3.Protocol.HTTP_1_0 ? "HTTP/1.0 " : "HTTP/1.1 ")
                    + response.code() + " " + response.message();
        }

        /**
         * For the header getters, whose signatures cannot throw IOException, a failed send becomes
         * null.
         */
        private Response executeQuietly() {
            try {
                return execute();
            } catch (IOException e) {
                return null;
            }
        }

        /**
         * Sends the request once; later calls return the same response.
         */
        private synchronized Response execute() throws IOException {
            // Synchronized with the cache check, so concurrent getters send at most one request.
            // If a send fails, response stays null and the next getter builds a new call.
            if (response != null) {
                return response;
            }
            // Set before sending, so request setters throw even when the send fails.
            connected = true;
            RequestBody body = null;
            if (requestBody != null) {
                String contentType = requestHeaders.get("Content-Type");
                // The Content-Type request header types the body. Without it, the body has no
                // media type.
                body = RequestBody.create(contentType != null ? MediaType.parse(contentType) : null, requestBody.toByteArray());
            } else if ("POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method)) {
                // OkHttp requires a body for POST, PUT and PATCH, so when nothing was written, an
                // empty one is sent.
                body = RequestBody.create(null, new byte[0]);
            }
            Request request = new Request.Builder()
                    .url(url)
                    .headers(requestHeaders.build())
                    .method(method, body)
                    .build();
            // Timeouts are in milliseconds, and 0 means none in both APIs. One redirect flag
            // drives both followRedirects and followSslRedirects. The connection pool comes from
            // ConfigAwareConnectionPool, not from the base client.
            OkHttpClient.Builder builder = client.newBuilder()
                    .connectTimeout(getConnectTimeout(), TimeUnit.MILLISECONDS)
                    .readTimeout(getReadTimeout(), TimeUnit.MILLISECONDS)
                    .followRedirects(getInstanceFollowRedirects())
                    .followSslRedirects(getInstanceFollowRedirects())
                    .connectionPool(ConfigAwareConnectionPool.getInstance().get());
            // Compared by reference: only a verifier other than the default replaces the client's
            // own.
            if (getHostnameVerifier() != HttpsURLConnection.getDefaultHostnameVerifier()) {
                builder.hostnameVerifier(getHostnameVerifier());
            }
            if (getSSLSocketFactory() != HttpsURLConnection.getDefaultSSLSocketFactory()) {
                // The factory's own trust decides the handshake; OkHttp reads the trust manager
                // only to clean chains for certificate pins.
                builder.sslSocketFactory(getSSLSocketFactory(), client.x509TrustManager());
            }
            // The call is made through the instrumentation so it is collected. Its state is read
            // from the typed tag on OkHttp 3.11 and later, or from the single untyped tag before
            // that.
            call = WsOkHttp3Instrumentation.newCall(builder.build(), request);
            // A collected call carries its state as a tag: its timings are reported as urlconn.
            Object state = WsOkhttp3Utils.hasAbove311TagMethod()
                    ? call.request().tag(WsTransactionState.class) : call.request().tag();
            // Requests without a WsTransactionState tag are sent untouched.
            if (state instanceof WsTransactionState) {
                ((WsTransactionState) state).setData(new WsOkHttp3EventTraceData(true));
            }
            // Blocks until headers arrive. An exception propagates and leaves response null.
            response = call.execute();
            return response;
        }
    }
}
