/*
 * Maps a Throwable from a network call to an integer error code, and returns -1 when none applies.
 * The static block checks whether the Apache HTTP client classes can be loaded. toErrorCode tests
 * Apache exception types only while that flag is set, and clears it if one fails to link. The
 * remaining tests form one ordered chain in which the first match wins. Messages are matched as
 * well as types, so an exception whose message mentions another exception's name maps like that
 * exception.
 */
package com.alberio.apm.agent.impl.utils;

import com.alberio.apm.agent.impl.instrumentation.io.WsCountingInputStream;
import com.alberio.apm.core.ApmLog;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

public class NetworkErrorCodes {

    /**
     * Set once at class load and cleared later if an Apache class fails to link during a check.
     */
    private static final AtomicBoolean dependencyAvailable = new AtomicBoolean();

    static {
        dependencyAvailable.set(false);
        try {
            NetworkErrorCodes.class.getClassLoader().loadClass("org.apache.http.client.ClientProtocolException");
            dependencyAvailable.set(true);
        } catch (ClassNotFoundException e) {
            // Apache HTTP client is not on the classpath
        }
    }

    public static int toErrorCode(Throwable exception) {
        int error = -1;
        if (exception == null) {
            return error;
        }
        ApmLog.d("ExceptionHelper",
                "exception " + exception.getClass().getName() + " to error code.the msg is " + exception.getMessage());
        // Apache HTTP exception types are only checked when the library could be loaded
        boolean apacheTypesUsable = false;
        try {
            if (dependencyAvailable.get()) {
                // Doing this first instanceof inside the try lets a NoClassDefFoundError be caught
                // here and recorded rather than escape the method.
                if (exception instanceof ClientProtocolException) {
                    error = 904;
                    return error;
                }
                apacheTypesUsable = true;
            }
        } catch (NoClassDefFoundError e) {
            dependencyAvailable.set(false);
        }

        // Reached only after the first Apache type was checked without a linkage error.
        if (apacheTypesUsable) {
            if (exception instanceof ConnectTimeoutException) {
                error = 903;
                return error;
            }
            if (exception instanceof AuthenticationException) {
                error = 907;
                return error;
            }
        }

        if (exception instanceof UnknownHostException) {
            error = 901;
        } else if (exception.getMessage() != null
                && (exception.getMessage().toLowerCase().contains("java.net.UnknownHostException".toLowerCase()))) {
            error = 901;

        } else if (exception instanceof NoRouteToHostException) {
            error = 902;
        } else if (exception instanceof PortUnreachableException) {
            error = 902;
        } else if (exception.getMessage() != null
                && exception.getMessage().toLowerCase().contains("java.net.ConnectException".trim().toLowerCase())) {
            error = 902;

        } else if (exception instanceof SocketTimeoutException
                || (exception.getMessage() != null && exception.getMessage().contains("java.net.SocketTimeoutException"))) {
            error = 903;
        } else if (exception instanceof ConnectException) {
            error = 902;
        } else if (exception instanceof MalformedURLException) {
            error = 904;
        } else if (exception instanceof SSLException) {
            error = 907;
        } else if (exception instanceof WsCountingInputStream.ReadAbortException) {
            error = 905;
        } else if (exception instanceof FileNotFoundException) {

            error = -1;
        } else if (exception instanceof EOFException) {

            error = -1;
        } else if (exception instanceof IOException) {
            if (isConnectionReset(exception)) {
                error = 411;
            } else {

                String message = exception.getMessage();
                if (null != message) {
                    if (message.contains("ftruncate failed: ENOENT (No such file or directory)")) {
                        error = 517;
                    } else if (message.contains("java.net.ConnectException")) {
                        error = 902;
                    } else {
                        // A trailing ":<code>" in the 901..989 range is taken as the error code
                        String[] split = message.split(":");
                        if (split.length > 0) {
                            try {
                                int i = Integer.parseInt(split[split.length - 1].trim());
                                if (i > 900 && i < 990) {
                                    error = i;
                                }
                            } catch (Throwable e) {
                            }
                        }
                    }
                }
            }
        } else if (exception instanceof RuntimeException) {
            error = -1;
        }

        return error;
    }

    /**
     * Requires a SocketException whose message contains the ECONNRESET text. A null message throws
     * NullPointerException inside the try, which is logged and yields false.
     */
    private static boolean isConnectionReset(Throwable exception) {
        boolean flag = false;
        try {
            if (exception != null && exception instanceof SocketException && exception.getMessage()
                    .contains("recvfrom failed: ECONNRESET (Connection reset by peer)")) {
                flag = true;
            }
        } catch (Exception e) {
            ApmLog.e("ExceptionHelper", "isSocketECONNRESET error", e);
        }
        return flag;
    }
}
