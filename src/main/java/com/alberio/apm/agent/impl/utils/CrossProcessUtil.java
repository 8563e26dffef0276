/*
 * Helpers for request tracking. generateId builds request ids from the session id and a
 * process-wide counter. recordDns times a DNS lookup for a request's host in a background task and
 * stores the result in its WsTransactionState. The remaining methods find out which OkHttp version
 * is on the class path. Each version answer is computed on first use and cached in a static field,
 * and later calls return the cached value.
 */
package com.alberio.apm.agent.impl.utils;

import android.os.Looper;
import android.text.TextUtils;

import com.alberio.apm.agent.impl.instrumentation.WsTransactionState;
import com.alberio.apm.agent.impl.instrumentation.okhttp3.WsEventListenerExt;
import com.alberio.apm.core.async.ScheduledRunner;
import com.alberio.apm.core.config.ApmCore;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.OkHttpClient;

public final class CrossProcessUtil {

    public static final String LOG_PREFIX = "[WSAPM]";

    public static final String APM_ID_HEADER = "X-Ws-APM-Id";
    public static final String REQUEST_ID_HEADER = "X-Ws-Request-Id";

    /**
     * Starts at 1 and is shared by all threads; getAndIncrement gives concurrent callers distinct
     * values.
     */
    private static final AtomicInteger callCounter = new AtomicInteger(1);

    private static String userAgentCache = null;
    private static String okHttp2UserAgentCache = null;
    private static Boolean okHttp3CompatCache = null;
    private static Boolean eventListenerCache = null;

    public static String generateId() {
        int counter = callCounter.getAndIncrement();
        // Only the counter modulo 100000 is kept, so suffixes repeat within a session: counter
        // 100001 gives suffix 1, the same as the first call.
        return ApmCore.getInstance().sessionId + "-" + counter % 100000;

    }

    /**
     * Each address is followed by ';', so two addresses give "a;b;", and null or empty input gives
     * an empty string.
     */
    private static String joinAddresses(InetAddress[] addresses) {
        StringBuilder finalAddresses = new StringBuilder();
        if (addresses != null && addresses.length > 0) {
            for (InetAddress ipAddress : addresses) {
                finalAddresses.append(ipAddress.toString()).append(";");
            }
        }
        return finalAddresses.toString();
    }

    private static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void recordDns(URI uri, WsTransactionState transactionState) {
        // Nothing is scheduled on the main thread, or for a null URI, a null state or an empty
        // host.
        if (uri != null && !isMainThread() && transactionState != null) {
            String host = uri.getHost();
            if (!TextUtils.isEmpty(host)) {
                recordDnsAsync(host, transactionState);

            }

        }
    }

    public static void recordDnsAsync(final String host, final WsTransactionState transactionState) {
        // Requests whose state is marked as proxied get no DNS timing.
        if (!transactionState.isProxy()) {
            ScheduledRunner.submit(new Runnable() {
                @Override
                public final void run() {
                    CrossProcessUtil.resolveDns(host, transactionState);
                }
            });

        }
    }

    private static void resolveDns(String host, WsTransactionState transactionState) {
        if (!TextUtils.isEmpty(host) && !isMainThread() && transactionState != null) {
            try {
                long start = System.currentTimeMillis();
                // The destination address is stored only when the host resolves to exactly one
                // address. The elapsed time is stored in either case unless resolution throws
                // UnknownHostException.
                InetAddress[] inetAddress = InetAddress.getAllByName(host);
                if (inetAddress.length == 1) {
                    transactionState.setDestHost(inetAddress[0].getHostAddress());
                }

                long dnsTime = System.currentTimeMillis() - start;
                transactionState.setDnsTime(dnsTime);

            } catch (UnknownHostException e) {
                e.printStackTrace();
            }

        }
    }

    // Checks whether the OkHttp builder keeps a custom EventListener.Factory
    private static boolean hasEventListenerFactory() {
        if (eventListenerCache == null) {
            try {
                EventListener.Factory eventListenerFactory = new EventListener.Factory() {
                    @Override
                    public final EventListener create(Call call) {
                        return new WsEventListenerExt(null);
                    }
                };

                OkHttpClient okHttpClient = new OkHttpClient.Builder().eventListenerFactory(eventListenerFactory).build();
                // Builds a throwaway client with a new factory and checks that the client returns
                // that same instance. Any Throwable, such as a NoSuchMethodError when the builder
                // has no such method, caches false.
                eventListenerCache = eventListenerFactory == okHttpClient.eventListenerFactory();
            } catch (Throwable e) {
                eventListenerCache = Boolean.FALSE;
            }
        }

        return eventListenerCache;
    }

    // True for OkHttp 3.9 and later
    public static boolean isOkHttp3Compatible() {
        if (okHttp3CompatCache == null) {
            try {
                boolean omitEnd = false;
                String userAgent = getOkHttp3UserAgent();
                // Parses a user agent such as "okhttp/3.12.1": the part after '/' is split on dots
                // into major 3 and minor 12, which gives true, and "okhttp/4.9.0" gives true by
                // its major alone. The "ok3" fallback has no '/', so index 1 throws and the answer
                // comes from hasEventListenerFactory.
                String[] userAgentArray = userAgent.split("/");
                String version = userAgentArray[1];
                String[] versions = version.split("\\.");
                int major = Integer.parseInt(versions[0]);
                int minor = Integer.parseInt(versions[1]);
                if (major > 3) {
                    omitEnd = true;
                } else if (major == 3 && minor >= 9) {
                    omitEnd = true;
                }
                okHttp3CompatCache = omitEnd;
            } catch (Throwable e) {
                okHttp3CompatCache = hasEventListenerFactory();
            }

        }

        return okHttp3CompatCache;
    }

    public static String getOkHttp3UserAgent() {
        if (userAgentCache == null) {
            // Each member is tried in turn by reflection (Util.userAgent from 4.7, Version.userAgent
            // in 4.0-4.6, Version.userAgent() in 3.x; no one version has all three), and a missing
            // one throws and is caught. "ok3" marks that none of them resolved.
            try {
                userAgentCache = (String) Class.forName("okhttp3.internal.Util").getField("userAgent").get(null);
            } catch (Throwable e) {
                try {
                    userAgentCache = (String) Class.forName("okhttp3.internal.Version").getField("userAgent").get(null);
                } catch (Throwable e1) {
                    try {
                        userAgentCache = (String) Class.forName("okhttp3.internal.Version").getMethod("userAgent").invoke(null);
                    } catch (Throwable e2) {
                        userAgentCache = "ok3";
                    }

                }

            }

        }

        return userAgentCache;
    }

    /**
     * True when OkHttp 3 is on the class path and compatible (3.9 or later), so an HTTPS
     * URLConnection can be served by UrlConnectionProxy.
     */
    public static boolean useUrlConnectionProxy() {
        // The version probes run only when okhttp3.OkHttpClient can be loaded; otherwise the
        // answer is false without touching the caches.
        try {
            Class.forName("okhttp3.OkHttpClient");
        } catch (Throwable e) {
            return false;
        }
        return isOkHttp3Compatible();
    }

    public static String getOkHttp2UserAgent() {
        if (okHttp2UserAgentCache == null) {
            try {
                // Calls OkHttp 2's Version class directly; if it is absent, the resulting error is
                // caught as a Throwable and "ok2" is cached.
                okHttp2UserAgentCache = com.squareup.okhttp.internal.Version.userAgent();
            } catch (Throwable e) {
                okHttp2UserAgentCache = "ok2";
            }

        }

        return okHttp2UserAgentCache;
    }

}
