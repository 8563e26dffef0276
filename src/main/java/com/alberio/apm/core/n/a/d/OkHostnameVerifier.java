/*
 * Decides whether a TLS session's certificate covers the host that was dialed. verify takes the
 * first peer certificate and strips IPv6 brackets. IP literals are compared by InetAddress
 * equality with the IP entries; names are matched case-insensitively against the DNS entries. Any
 * single match suffices. The subject's common name is never consulted, only subject alternative
 * names.
 */
package com.alberio.apm.core.n.a.d;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

/**
 * Checks the host name against the subject alternative names of the server's certificate: IP
 * addresses against the IP entries, names against the DNS entries, where "*." may stand for the
 * single leftmost label.
 */
public final class OkHostnameVerifier implements HostnameVerifier {

    public static final OkHostnameVerifier INSTANCE = new OkHostnameVerifier();

    /**
     * Type codes of subjectAltName entries as returned by getSubjectAlternativeNames: 2 is
     * dNSName, 7 is iPAddress.
     */
    private static final int ALT_DNS_NAME = 2;
    private static final int ALT_IPA_NAME = 7;

    private OkHostnameVerifier() {
    }

    @Override
    public final boolean verify(String host, SSLSession session) {
        try {
            Certificate[] certificates = session.getPeerCertificates();
            // The peer's own certificate comes first in the chain.
            return verify(host, (X509Certificate) certificates[0]);
        } catch (SSLException e) {
            // A peer with no verified certificates counts as a mismatch.
            return false;
        }
    }

    private boolean verify(String host, X509Certificate certificate) {
        // Bracketed IPv6 literals such as "[::1]" are compared without the brackets.
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        return isIpAddress(host) ? verifyIpAddress(host, certificate) : verifyHostname(host, certificate);
    }

    private static boolean isIpAddress(String host) {
        return host.matches("[0-9.]+") || host.indexOf(':') >= 0;
    }

    private static boolean verifyIpAddress(String ipAddress, X509Certificate certificate) {
        try {
            InetAddress address = InetAddress.getByName(ipAddress);
            for (String altName : getSubjectAltNames(certificate, ALT_IPA_NAME)) {
                // Comparing parsed addresses lets different spellings of the same IPv6 address
                // match.
                if (address.equals(InetAddress.getByName(altName))) {
                    return true;
                }
            }
        } catch (UnknownHostException e) {
            return false;
        }
        return false;
    }

    private static boolean verifyHostname(String hostname, X509Certificate certificate) {
        // Lower-casing here, and the pattern in the two-argument form, makes the match
        // case-insensitive.
        hostname = hostname.toLowerCase(Locale.US);
        for (String altName : getSubjectAltNames(certificate, ALT_DNS_NAME)) {
            if (verifyHostname(hostname, altName)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> getSubjectAltNames(X509Certificate certificate, int type) {
        List<String> result = new ArrayList<>();
        try {
            Collection<List<?>> subjectAltNames = certificate.getSubjectAlternativeNames();
            if (subjectAltNames == null) {
                return result;
            }
            for (List<?> entry : subjectAltNames) {
                // Malformed entries are skipped instead of failing the whole check.
                if (entry == null || entry.size() < 2) {
                    continue;
                }
                Integer altNameType = (Integer) entry.get(0);
                if (altNameType != null && altNameType == type && entry.get(1) instanceof String) {
                    result.add((String) entry.get(1));
                }
            }
            return result;
        } catch (CertificateParsingException e) {
            // An extension that cannot be parsed yields an empty list, so no name matches.
            return result;
        }
    }

    /**
     * Matches one host name against one pattern from the certificate, both absolute (a trailing
     * dot is ignored on either).
     */
    private static boolean verifyHostname(String hostname, String pattern) {
        // A leading dot or a trailing double dot means an empty label, which never matches.
        if (hostname == null || hostname.length() == 0 || hostname.startsWith(".") || hostname.endsWith("..")) {
            return false;
        }
        if (pattern == null || pattern.length() == 0 || pattern.startsWith(".") || pattern.endsWith("..")) {
            return false;
        }
        // Both sides are made absolute so "example.com" and "example.com." compare equal.
        if (!hostname.endsWith(".")) {
            hostname += '.';
        }
        if (!pattern.endsWith(".")) {
            pattern += '.';
        }
        pattern = pattern.toLowerCase(Locale.US);

        if (!pattern.contains("*")) {
            return hostname.equals(pattern);
        }
        // Only "*." as the leftmost label, never "*.com." alone, and the star covers one label.
        if (!pattern.startsWith("*.") || pattern.indexOf('*', 1) != -1) {
            return false;
        }
        // The star must cover at least one character, so the hostname cannot be shorter than the
        // pattern.
        if (hostname.length() < pattern.length()) {
            return false;
        }
        // A bare "*" (now "*.") would match any single-label name.
        if ("*.".equals(pattern)) {
            return false;
        }
        // For "*.example.com." the suffix is ".example.com."; "api.example.com." has suffixStart 3
        // and no dot before it, so it matches, while "a.b.example.com." has a dot at index 1 and
        // fails.
        String suffix = pattern.substring(1);
        if (!hostname.endsWith(suffix)) {
            return false;
        }
        int suffixStart = hostname.length() - suffix.length();
        return suffixStart > 0 && hostname.lastIndexOf('.', suffixStart - 1) == -1;
    }
}
