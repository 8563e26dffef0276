/*
 * Passes every hostname check straight to HttpsURLConnection's default verifier, so its result is
 * whatever the platform default decides.
 */
package com.alberio.apm.core.http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * 主机名验证器，使用系统默认的主机名校验
 */
final class TrustAllHostnameVerifier implements HostnameVerifier {

    TrustAllHostnameVerifier() {
        super();
    }

    @Override
    public final boolean verify(String host, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
    }
}
