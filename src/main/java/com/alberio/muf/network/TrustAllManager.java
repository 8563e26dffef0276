/*
 * Wraps the platform's default X509 trust manager, built once in the constructor, and forwards
 * client checks, server checks and the accepted-issuer list to it unchanged, so whatever the
 * default manager accepts or throws is what callers see.
 */
package com.alberio.muf.network;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager for HttpRequest2's trust-all mode. Like TrustAllHostnameVerifier, it hands every
 * check to the platform default, so a forged or self-signed chain is still refused.
 */
final class TrustAllManager implements X509TrustManager {

    private final X509TrustManager platform;

    TrustAllManager() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the platform's default trust store.
        factory.init((KeyStore) null);
        // The first manager is cast without a check, so a manager of another type would throw
        // ClassCastException here.
        platform = (X509TrustManager) factory.getTrustManagers()[0];
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        platform.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        platform.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return platform.getAcceptedIssuers();
    }
}
