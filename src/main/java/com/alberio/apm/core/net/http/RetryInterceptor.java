/*
 * Drives one call through the rest of the chain and retries failures that allow it. It builds an
 * Address from the client settings and one StreamAllocator for the whole call, then calls proceed
 * with that allocator, closing its connection after every attempt. A failure is retried only when
 * isRecoverable accepts it and the allocator still has untried routes. Otherwise a failure code is
 * recorded on the collect bean and the exception is rethrown. cancel can be called from another
 * thread: it sets the volatile flag checked before each attempt and closes the allocator's socket.
 */
package com.alberio.apm.core.net.http;

import com.alberio.apm.core.n.Address;
import com.alberio.apm.core.n.Call2;
import com.alberio.apm.core.n.EventListener2;
import com.alberio.apm.core.n.HttpClient2;
import com.alberio.apm.core.n.HttpUrl2;
import com.alberio.apm.core.n.Interceptor2;
import com.alberio.apm.core.n.Request2;
import com.alberio.apm.core.n.Response2;
import com.alberio.apm.core.net.connection.RouteException;
import com.alberio.apm.core.net.connection.StreamAllocator;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

public final class RetryInterceptor implements Interceptor2 {
    /**
     * The count is raised before the check, so attempts 1 to 5 run and the sixth pass throws with
     * status 904, unless the request carries a fixed address.
     */
    private static final int    MAX_FOLLOW_UPS = 5;
    private        HttpClient2     client;
    /**
     * Kept so that cancel, running on another thread, can reach the allocator of the running call.
     */
    private        StreamAllocator streamAllocation;
    public volatile boolean        canceled;


    public RetryInterceptor(final HttpClient2 client) {
        this.client = client;
    }

    @Override
    public final Response2 intercept(final Chain chain) throws IOException {
        final Request2             request = chain.getRequest();
        final InterceptorChain realChain =    (InterceptorChain) chain;
        int                        followUpCount = 0;
        final Call2                call = realChain.call;

        call.getCollectBean().usingProxy = this.client.proxy != null;

        EventListener2 eventListener = realChain.eventListener;

        final StreamAllocator streamAllocation = new StreamAllocator(request,
                this.createAddress(request.url),
                call,
                eventListener);

        this.streamAllocation = streamAllocation;

        while (!this.isCanceled()) {
             ++followUpCount;
            if (followUpCount > MAX_FOLLOW_UPS && request.address == null) {
                // too many retries
                call.getCollectBean().status = 904;
                throw new ProtocolException("retry too many request: " + followUpCount);
            }

            try {
               // Each attempt passes the same allocator, so route progress carries over between
               // attempts; codec and connection start out null.
               return realChain.proceed(request, streamAllocation, null, null);
            } catch (final RouteException ex) {
                // A RouteException is judged by its last cause, but its first cause is the one
                // rethrown.
                if (!recover(ex.lastException, streamAllocation)) {
                    recordFailure(call, ex);
                    throw ex.firstException;
                }
            } catch (final IOException ex2) {
                if (!recover(ex2, streamAllocation)) {
                    recordFailure(call, ex2);
                    throw ex2;
                }
            } finally {
                // Runs after success too, so no connection outlives an attempt.
                streamAllocation.isCanceled();
            }

        }
        // Reached only when canceled between attempts; status 905 marks that case.
        streamAllocation.isCanceled();
        // canceled
        call.getCollectBean().status = 905;
        throw new IOException("Canceled");
    }

    /**
     * Closes the current connection first, whatever the outcome. A retry needs both a recoverable
     * exception and another route in the current selection, so on a fixed route the result is
     * always false.
     */
    private static boolean recover(final IOException e,
            final StreamAllocator streamAllocation) {
        streamAllocation.isCanceled();

        if (!isRecoverable(e)) {
            return false;
        }

        if (!streamAllocation.hasMoreRoutes()) {
            return false;
        }

        return true;
    }

   private static boolean isRecoverable(final IOException e) {
       // Protocol errors, interruptions other than timeouts, certificate failures during the
       // handshake and unverified peers are final; any other IOException may be retried.
       if (e instanceof ProtocolException) {
           return false;
       } else if (e instanceof InterruptedIOException) {
           return e instanceof SocketTimeoutException;
       } else if ((e instanceof SSLHandshakeException) && (e.getCause() instanceof CertificateException)) {
           return false;
       } else if (e instanceof SSLPeerUnverifiedException) {
           return false;
       } else {
           return true;
       }
   }

   private static void recordFailure(final Call2 call, final Exception e) {
       // Only the first failure is recorded: a status already set elsewhere is kept.
       if (call.getCollectBean().status != -1) {
           return;
       }

       boolean route = false;
       Exception ex = e;
       int errorCode = -1;

       // For a RouteException its last cause is classified. If nothing more specific matches, any
       // IOException counts as a connect failure, 902. A timeout is also recognized by the
       // exception class name inside the message when it arrives wrapped.
       if (e instanceof RouteException) {
           route = true;
           ex = ((RouteException)e).lastException;
       }

       if (ex instanceof UnknownHostException) {
           // unknown host
           errorCode = 901;
       } else if ((ex instanceof SocketTimeoutException) || ((ex.getMessage() != null) && (ex.getMessage().contains("java.net.SocketTimeoutException")))) {
           // timeout
           errorCode = 903;
       } else if (ex instanceof SSLException) {
           // SSL error
           errorCode = 907;
       }

       if (errorCode == -1) {
           if (route && (ex instanceof IOException)) {
               // connect error
               errorCode = 902;
           }
       }

       // Stays -1 when no case matched.
       call.getCollectBean().status = errorCode;
   }

    private Address createAddress(final HttpUrl2 url) {
        SSLSocketFactory sslSocketFactory = null;
        HostnameVerifier hostnameVerifier = null;

        // The SSL socket factory and hostname verifier go into the Address only for https; plain
        // http gets null for both.
        if (url.isHttps()) {
            sslSocketFactory = this.client.sslSocketFactory;
            hostnameVerifier = this.client.hostnameVerifier;
        }

        return new Address(url, this.client.dns, this.client.socketFactory,
                sslSocketFactory, hostnameVerifier,this.client.proxy,
                this.client.protocols, this.client.connectionSpecs);
    }

    /**
     * The flag is set before closing, so the loop starts no further attempt after the blocked one
     * fails.
     */
    public final void cancel() {
        this.canceled = true;
        final StreamAllocator allocation = this.streamAllocation;
        if (allocation != null) {
            allocation.cancel();
        }
    }

    private boolean isCanceled() {
        return this.canceled;
    }
}
