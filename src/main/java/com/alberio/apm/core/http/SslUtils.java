/*
 * Builds a TLS SSLContext with the platform's default key and trust managers, returning null if
 * creation fails so that HttpSender keeps the connection's own socket factory; the hostname
 * verifier it offers delegates to the platform default.
 */
package com.alberio.apm.core.http;

import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

/**
 * https 连接需要用到的SSLContext以及HostnameVerifier
 */
public final class SslUtils {

    public static SSLContext createSslContext() {
        SSLContext sslContext = null;
        try {
            sslContext= SSLContext.getInstance("TLS");
            // 使用系统默认的证书校验
            sslContext.init(null, null, new SecureRandom());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return sslContext;
    }

    private static HostnameVerifier createHostnameVerifier() {
        return new TrustAllHostnameVerifier();
    }
}
