package com.alberio.apm.core.n.a.d;

import javax.net.ssl.X509TrustManager;

/**
 * Holds the trust manager whose roots a server's certificate chain is checked against.
 */
public final class CertificateChainCleaner {

    private final X509TrustManager trustManager;

    private CertificateChainCleaner(X509TrustManager trustManager) {
        this.trustManager = trustManager;
    }

    public static CertificateChainCleaner create(X509TrustManager trustManager) {
        return new CertificateChainCleaner(trustManager);
    }
}
