/*
 * Static helpers shared by the HTTP code: an immutable list from an array, the platform's default
 * X509 trust manager, US-locale formatting and quiet socket closing.
 */
package com.alberio.apm.core.n.a;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class Util {

    private Util() {
    }

    /**
     * An unmodifiable list over a copy of the array.
     */
    public static <T> List<T> toList(T[] elements) {
        // Cloning first means later writes to the caller's array do not show in the list.
        return Collections.unmodifiableList(Arrays.asList(elements.clone()));
    }

    /**
     * The platform's trust manager for its default roots.
     */
    public static X509TrustManager defaultTrustManager() {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trusted roots.
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // Anything other than exactly one X509 trust manager is treated as unusable rather
            // than guessed at.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:"
                        + Arrays.toString(trustManagers));
            }
            return (X509TrustManager) trustManagers[0];
        } catch (GeneralSecurityException e) {
            // AssertionError(String, Throwable) exists only from API 19.
            AssertionError error = new AssertionError("No System TLS");
            error.initCause(e);
            throw error;
        }
    }

    /**
     * String.format in Locale.US.
     */
    public static String format(String format, Object... args) {
        // A fixed locale keeps digits and separators the same whatever the device locale, so %d
        // always yields ASCII digits.
        return String.format(Locale.US, format, args);
    }

    /**
     * Closes the socket, ignoring null and any failure to close.
     */
    public static void closeQuietly(Socket socket) {
        if (socket != null) {
            try {
                // Unchecked failures from close are swallowed too, so a cleanup path never masks
                // the exception that led to it.
                socket.close();
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }
}
