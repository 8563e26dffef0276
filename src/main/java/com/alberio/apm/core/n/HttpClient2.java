/*
 * Holds the settings of a small HTTP client and creates them through a nested Builder. The
 * no-argument Builder fills in defaults: a fresh Dispatcher, an event listener factory wrapping
 * EventListener2.DEFAULT, a resolver built on InetAddress.getAllByName, the platform socket
 * factory, and a TLS socket factory and chain cleaner tied to one default trust manager. It also
 * sets HTTP/1.1 only, two connection specs and 10000 for each timeout. build() copies every
 * builder field into the client, newBuilder() seeds a Builder from an existing client, and newCall
 * hands the client and a Request2 to HttpCall.
 */
package com.alberio.apm.core.n;

import android.os.Build;

import com.alberio.apm.core.n.a.Util;
import com.alberio.apm.core.n.a.d.CertificateChainCleaner;
import com.alberio.apm.core.n.a.d.OkHostnameVerifier;

import java.net.InetAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class HttpClient2 {

    /**
     * Stays null unless the Builder's public proxy field or setProxy supplies one, because the
     * default Builder constructor never assigns it.
     */
    public final Proxy proxy;
    /**
     * Not final, unlike protocols, so it can be replaced after build; it defaults to
     * DEFAULT_CONNECTION_SPECS.
     */
    public List<ConnectionSpec> connectionSpecs;
    public final List<Protocol2> protocols;
    /**
     * Comes from the builder, whose setter rejects negative values; the default is 10000.
     */
    public final int connectTimeout;
    public final int readTimeout;
    public Dispatcher dispatcher;
    EventListener2.Factory eventListenerFactory;
    public Dns2 dns;
    public SocketFactory socketFactory;
    public SSLSocketFactory sslSocketFactory;
    public HostnameVerifier hostnameVerifier;
    /**
     * In the default Builder this is made from the same trust manager as sslSocketFactory.
     */
    private CertificateChainCleaner certificateChainCleaner;

    /**
     * Assigns each builder field by reference, so the lists and helper objects are shared with the
     * builder, not duplicated.
     */
    private HttpClient2(HttpClient2.Builder builder) {
        this.dispatcher = builder.dispatcher;
        this.eventListenerFactory = builder.eventListenerFactory;
        this.dns = builder.dns;
        this.socketFactory = builder.socketFactory;
        this.sslSocketFactory = builder.sslSocketFactory;
        this.certificateChainCleaner = builder.certificateChainCleaner;
        this.hostnameVerifier = builder.hostnameVerifier;
        this.protocols = builder.protocols;
        this.connectionSpecs = builder.connectionSpecs;
        this.connectTimeout = builder.connectTimeout;
        this.readTimeout = builder.readTimeout;
        this.proxy = builder.proxy;
    }

    private Dispatcher getDispatcher() {
        return dispatcher;
    }

    private EventListener2.Factory getEventListenerFactory() {
        return eventListenerFactory;
    }

    private Dns2 getDns() {
        return dns;
    }

    private SocketFactory getSocketFactory() {
        return socketFactory;
    }

    private Proxy getProxy() {
        return proxy;
    }

    private SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }

    private CertificateChainCleaner getCertificateChainCleaner() {
        return certificateChainCleaner;
    }

    private HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }

    private List<ConnectionSpec> getConnectionSpecs() {
        return connectionSpecs;
    }

    private List<Protocol2> getProtocols() {
        return protocols;
    }

    private int getConnectTimeout() {
        return connectTimeout;
    }

    private int getReadTimeout() {
        return readTimeout;
    }

    /**
     * Seeds a Builder with this client's current values; the event listener, DNS, proxy and
     * timeouts can still be replaced there, while the other Builder fields are final.
     */
    private Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Delegates call creation to HttpCall, passing both this client and the request.
     */
    private Call2 newCall(Request2 request) {
        return HttpCall.newCall(this, request);
    }

    /**
     * Creates a TLS context with no key managers, only the given trust manager and the default
     * random source, then returns that context's socket factory.
     */
    private static SSLSocketFactory newSslSocketFactory(X509TrustManager trustManager) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            return sslContext.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // The two-argument AssertionError constructor exists only from KITKAT on, so older
            // devices get a plain Error carrying the same cause.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                throw new AssertionError("No System TLS", e);
            }
            throw new Error("No System TLS", e);
        }
    }

    /**
     * Only HTTP/1.1 is offered by default.
     */
    private static final List<Protocol2> DEFAULT_PROTOCOLS = Util.toList(new Protocol2[]{Protocol2.HTTP_1_1});

    /**
     * Order is kept as given: DEFAULT_SPEC first, then FALLBACK_SPEC.
     */
    private static final List<ConnectionSpec> DEFAULT_CONNECTION_SPECS = Util.toList(new ConnectionSpec[]{ConnectionSpec.DEFAULT_SPEC, ConnectionSpec.FALLBACK_SPEC});


    /**
     * Collects settings for HttpClient2. The dispatcher, socket factories, chain cleaner, hostname
     * verifier, connection specs and protocols are final, so they are fixed once a constructor
     * sets them.
     */
    public static final class Builder {

        final Dispatcher dispatcher;
        final SocketFactory socketFactory;
        final SSLSocketFactory sslSocketFactory;
        final CertificateChainCleaner certificateChainCleaner;
        final HostnameVerifier hostnameVerifier;
        final List<ConnectionSpec> connectionSpecs;
        final List<Protocol2> protocols;
        public Proxy proxy;
        EventListener2.Factory eventListenerFactory;
        Dns2 dns;
        int connectTimeout;
        int readTimeout;

        public Builder() {
            this.dispatcher = new Dispatcher();
            this.eventListenerFactory = EventListener2.factory(EventListener2.DEFAULT);
            // The default resolver returns every address that InetAddress.getAllByName yields for
            // the host, as a fixed-size list.
            this.dns = new Dns2() {
                @Override
                public final List<InetAddress> lookup(String host) throws UnknownHostException {
                    // A null host is reported as UnknownHostException instead of being passed to
                    // the resolver.
                    if (host == null) {
                        throw new UnknownHostException("hostname == null");
                    } else {
                        try {
                            return Arrays.asList(InetAddress.getAllByName(host));
                        } catch (NullPointerException e) {
                            // Some platforms throw NPE from the resolver instead of UnknownHostException
                            UnknownHostException unknownHostException = new UnknownHostException("Broken system behaviour for dns lookup of " + host);
                            unknownHostException.initCause(e);
                            throw unknownHostException;
                        }
                    }
                }
            };
            this.socketFactory = SocketFactory.getDefault();
            // One trust manager instance is shared by the socket factory and the chain cleaner.
            X509TrustManager trustManager = Util.defaultTrustManager();
            // Fails with an Error, not a checked exception, when the platform offers no TLS
            // context.
            this.sslSocketFactory = HttpClient2.newSslSocketFactory(trustManager);
            this.certificateChainCleaner = CertificateChainCleaner.create(trustManager);
            this.hostnameVerifier = OkHostnameVerifier.INSTANCE;
            this.connectionSpecs = HttpClient2.DEFAULT_CONNECTION_SPECS;
            this.protocols = HttpClient2.DEFAULT_PROTOCOLS;
            // Both defaults are 10000; the setters accept 0 and above.
            this.connectTimeout = 10000;
            this.readTimeout = 10000;
        }

        /**
         * Copies references, so the new builder shares lists and helpers with the given client; a
         * null client throws NullPointerException on the first field read.
         */
        public Builder(HttpClient2 mHttpClient) {
            this.dispatcher = mHttpClient.dispatcher;
            this.eventListenerFactory = mHttpClient.eventListenerFactory;
            this.dns = mHttpClient.dns;
            this.socketFactory = mHttpClient.socketFactory;
            this.sslSocketFactory = mHttpClient.sslSocketFactory;
            this.certificateChainCleaner = mHttpClient.certificateChainCleaner;
            this.hostnameVerifier = mHttpClient.hostnameVerifier;
            this.protocols = mHttpClient.protocols;
            this.connectionSpecs = mHttpClient.connectionSpecs;
            this.connectTimeout = mHttpClient.connectTimeout;
            this.readTimeout = mHttpClient.readTimeout;
            this.proxy = mHttpClient.proxy;
        }

        /**
         * Wraps a single listener in a factory through EventListener2.factory; null is rejected
         * here, at set time, rather than at build time.
         */
        private HttpClient2.Builder setEventListener(EventListener2 mEventListener) {
            if (mEventListener == null) {
                throw new NullPointerException("eventListener == null");
            } else {
                this.eventListenerFactory = EventListener2.factory(mEventListener);
                return this;
            }
        }

        /**
         * For example, setConnectTimeout(-1) throws IllegalArgumentException, while
         * setConnectTimeout(0) stores 0.
         */
        private HttpClient2.Builder setConnectTimeout(int timeout) {
            if (timeout < 0) {
                throw new IllegalArgumentException("timeout < 0");
            } else {
                this.connectTimeout = timeout;
                return this;
            }
        }

        private HttpClient2.Builder setReadTimeout(int timeout) {
            if (timeout < 0) {
                throw new IllegalArgumentException("timeout < 0");
            } else {
                this.readTimeout = timeout;
                return this;
            }
        }

        /**
         * Has no null check, unlike setEventListener, so a null resolver passes to the built
         * client unchanged.
         */
        private HttpClient2.Builder setDns(Dns2 mDns) {
            this.dns = mDns;
            return this;
        }

        /**
         * Null is accepted and is also the value the default constructor leaves.
         */
        private HttpClient2.Builder setProxy(Proxy mProxy) {
            this.proxy = mProxy;
            return this;
        }

        /**
         * Each call makes a new client; clients from the same builder share its dispatcher, lists
         * and helper objects.
         */
        public final HttpClient2 build() {
            return new HttpClient2(this);
        }

        private static Dispatcher getDispatcher(HttpClient2.Builder b) {
            return b.dispatcher;
        }

        private static EventListener2.Factory getEventListenerFactory(HttpClient2.Builder b) {
            return b.eventListenerFactory;
        }

        private static Dns2 getDns(HttpClient2.Builder b) {
            return b.dns;
        }

        private static SocketFactory getSocketFactory(HttpClient2.Builder b) {
            return b.socketFactory;
        }

        private static SSLSocketFactory getSslSocketFactory(HttpClient2.Builder b) {
            return b.sslSocketFactory;
        }

        private static CertificateChainCleaner getCertificateChainCleaner(HttpClient2.Builder b) {
            return b.certificateChainCleaner;
        }

        private static HostnameVerifier getHostnameVerifier(HttpClient2.Builder b) {
            return b.hostnameVerifier;
        }

        private static List<ConnectionSpec> getConnectionSpecs(HttpClient2.Builder b) {
            return b.connectionSpecs;
        }

        private static List<Protocol2> getProtocols(HttpClient2.Builder b) {
            return b.protocols;
        }

        private static int getConnectTimeout(HttpClient2.Builder b) {
            return b.connectTimeout;
        }

        private static int getReadTimeout(HttpClient2.Builder b) {
            return b.readTimeout;
        }

        private static Proxy getProxy(HttpClient2.Builder b) {
            return b.proxy;
        }
    }
}
