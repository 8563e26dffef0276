/*
 * Wraps an HTTPS connection so that each request through it is measured and reported as a
 * transaction, while the caller keeps working with a normal HttpsURLConnection. The constructor
 * tags the request with a generated id header, creates the transaction state (which decides per
 * URL whether collection is enabled) and then installs or removes SSL socket factory wrappers on
 * API levels below O_MR1. Response accessors set the action id, call the wrapped connection and
 * then inspect the response while the transaction is still open. Body streams are wrapped in
 * counting streams whose listeners fill in byte counts and report the transaction. Failures go
 * through handleException, which records an error code, ends the transaction and reports it. The
 * lazily created transaction state, the collect flag and the cached streams are shared by all
 * these paths, and isComplete checks keep an ended transaction from being reported again on most
 * of them.
 */
package com.alberio.apm.agent.impl.instrumentation;

import android.os.Build;

import com.alberio.apm.agent.impl.instrumentation.io.WsCountingInputStream;
import com.alberio.apm.agent.impl.instrumentation.io.WsCountingOutputStream;
import com.alberio.apm.agent.impl.instrumentation.io.WsStreamCompleteEvent;
import com.alberio.apm.agent.impl.instrumentation.io.WsStreamCompleteListener;
import com.alberio.apm.agent.impl.socket.WsSSLSocketFactory;
import com.alberio.apm.agent.impl.socket.WsSSLSocketFactory14;
import com.alberio.apm.agent.impl.utils.CrossProcessUtil;
import com.alberio.apm.core.ApmLog;
import com.alberio.apm.core.engine.ApmDataReporter;
import com.alberio.apm.core.report.http.TransactionRecord;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

import org.jetbrains.annotations.NotNull;

/**
 * The overridden methods read and write the wrapped connection rather than any state the
 * superclass keeps for the URL passed to its constructor.
 */
public class WsHttpsURLConnectionExtension extends HttpsURLConnection {

    /**
     * The real connection; request settings, response reads and SSL settings are forwarded to it.
     */
    private HttpsURLConnection connection;
    /**
     * Null until getOrCreateTransactionState first runs and never reassigned after that, so one
     * connection maps to one transaction state; the stream listeners capture this same object.
     */
    private WsTransactionState transactionState;
    /**
     * Cached so that repeated getInputStream calls return one counting wrapper with one listener,
     * instead of stacking new wrappers over the same body.
     */
    private WsCountingInputStream cachedInputStream ;
    /**
     * Replaced by getErrorStream whenever it is null or reports zero available bytes.
     */
    private WsCountingInputStream cachedErrorStream = null;
    private WsCountingOutputStream cachedOutputStream;
    /**
     * Set only inside getOrCreateTransactionState from the collect engine's answer for the URL; it
     * stays false until then and also when the URL is null.
     */
    private boolean collectEnabled;
    private boolean isProxy;

    /**
     * The order of steps matters: the id header is set before the state is created so that the
     * non-collecting branch can copy it into the request tag, and the state (and so
     * collectEnabled) must exist before the SSL wrapper decision reads the flag.
     */
    WsHttpsURLConnectionExtension(HttpsURLConnection conn, boolean isProxy) {
        super(conn.getURL());
        connection = conn;
        this.isProxy = isProxy;
        connection.setRequestProperty("X-Ws-APM-Id", CrossProcessUtil.generateId());
        getOrCreateTransactionState();

        // Apply the SSL Socket Factory Wrapper
        applySSLSocketFactoryWrapper();
    }

    /**
     * Picks the wrapper class by API level: WsSSLSocketFactory14 below KITKAT, WsSSLSocketFactory
     * from KITKAT up to just below O_MR1, and nothing at O_MR1 or later. When collecting it wraps
     * the current factory unless it is already wrapped, which prevents double wrapping; when not
     * collecting it unwraps a wrapper back to its delegate.
     */
    private void applySSLSocketFactoryWrapper() {
        // Apply the SSL Socket Factory Wrapper
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Install the WsSSLSocketFactory14 SSL socket factory wrapper
            if (collectEnabled && !(connection.getSSLSocketFactory() instanceof WsSSLSocketFactory14)) {
                // Wraps the connection's existing factory, so its settings stay in effect
                // underneath the wrapper.
                WsSSLSocketFactory14 sf = new WsSSLSocketFactory14(connection.getSSLSocketFactory());
                connection.setSSLSocketFactory(sf);
            } else if(!collectEnabled && connection.getSSLSocketFactory() instanceof WsSSLSocketFactory14) {
                // Restores the delegate so a connection whose URL is not collected does not go
                // through the wrapper.
                connection.setSSLSocketFactory(((WsSSLSocketFactory14)connection.getSSLSocketFactory()).getDelegate());
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            // Install the custom SSL socket factory wrapper
            if (collectEnabled && !(connection.getSSLSocketFactory() instanceof WsSSLSocketFactory)) {
                WsSSLSocketFactory sf = new WsSSLSocketFactory(connection.getSSLSocketFactory());
                connection.setSSLSocketFactory(sf);
            } else if(!collectEnabled && connection.getSSLSocketFactory() instanceof WsSSLSocketFactory) {
                connection.setSSLSocketFactory(((WsSSLSocketFactory)connection.getSSLSocketFactory()).getDelegate());
            }
        }
    }

    @Override
    public String getCipherSuite() {
        return connection.getCipherSuite();
    }

    @Override
    public Certificate[] getLocalCertificates() {
        return connection.getLocalCertificates();
    }

    @Override
    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
        // Records the failure on the transaction, then rethrows the same exception so the caller
        // sees it unchanged.
        try {
            return connection.getServerCertificates();
        } catch (SSLPeerUnverifiedException e) {
            handleException(e);
            throw e;
        }
    }

    @Override
    public void addRequestProperty(String field, String newValue) {
        connection.addRequestProperty(field, newValue);
    }

    @Override
    public void disconnect() {
        // Reports only an open transaction that is being collected. If the body stream has already
        // returned bytes, error code 905 is set before reporting; either way the wrapped
        // connection is disconnected afterwards.
        if(collectEnabled && transactionState != null && !transactionState.isComplete()){
            if (cachedInputStream != null && cachedInputStream.getReadCount() > 0) {
                transactionState.setErrorCode(905);
            }
            reportTransaction(transactionState);
        }
        connection.disconnect();
    }

    @Override
    public boolean usingProxy() {
        return connection.usingProxy();
    }

    @Override
    public void connect() throws IOException {
        // Creating the state here also guarantees transactionState is non-null for the setConnect
        // call below.
        WsTransactionStateUtil.setActionId(getOrCreateTransactionState());
        try {
            long before = System.currentTimeMillis();
            connection.connect();
            // Connect time is the wall-clock difference around the delegate call, for example 1000
            // ms before and 1150 ms after gives 150. It is recorded only on success; a failure
            // goes to handleException instead.
            long after = System.currentTimeMillis();
            transactionState.setConnect(after - before);
        } catch (IOException e) {
            handleException(e);
            throw e;
        }
    }

    @Override
    public boolean getAllowUserInteraction() {
        return connection.getAllowUserInteraction();
    }

    @Override
    public int getConnectTimeout() {
        return connection.getConnectTimeout();
    }

    @Override
    public Object getContent() throws IOException {
        // Without collection the call is passed straight through and no transaction work is done.
        if (!collectEnabled) return connection.getContent();

        WsTransactionStateUtil.setActionId(getOrCreateTransactionState());

        final Object content;
        try {
            // Only the first of these timestamp calls on a connection takes effect, so it marks
            // the earliest point at which the request could have been sent.
            markWriteTimestamp();
            content = connection.getContent();
        } catch (IOException e) {
            handleException(e);
            throw e;
        }

        // Look for the content length header field
        final int contentLength = connection.getContentLength();
        // getContentLength returns -1 when the length is unknown. Only a known length ends the
        // transaction here: a 512-byte Content-Length sets 512 bytes received and reports.
        // Otherwise the transaction stays open for the streams or a later accessor to finish.
        if (contentLength >= 0) {
            // we have a valid content length

            // Get the transaction state and check if it is already complete
            final WsTransactionState ts = getOrCreateTransactionState();
            if (!ts.isComplete()) {
                // the transaction is not yet complete so set the number of bytes read and end it

                ts.setBytesReceived(contentLength);
                reportTransaction(ts);
            }
        }

        return content;
    }

    @Override
    public Object getContent(Class[] types) throws IOException {
        // There is no collectEnabled check here; finishTransaction does its own check, so nothing
        // is inspected when collection is off.
        WsTransactionStateUtil.setActionId(getOrCreateTransactionState());

        final Object content;
        try {
            markWriteTimestamp();
            content = connection.getContent(types);
        } catch (IOException e) {
            handleException(e);
            throw e;
        }

        finishTransaction();
        return content;
    }

    @Override
    public String getContentEncoding() {
        // Header accessors like this one follow one pattern: set the action id, read from the
        // wrapped connection, then let finishTransaction inspect the response. None of them ends
        // or reports the transaction.
        WsTransactionStateUtil.setActionId(getOrCreateTransactionState());

        final String contentEncoding = connection.getContentEncoding();
        finishTransaction();
        return contentEncoding;
    }

    @Override
    public int getContentLength() {
        // Unlike getContent(), this only inspects the response; it does not record the length as
        // bytes received.
        WsTransactionStateUtil.setActionId(getOrCreateTransactionState());

        final int contentLength = connection.getContentLength();

        finishTransaction();

        return contentLength;
    }

    @Override
    public String getContentType() {
        WsTransactionStateUtil.setActionId(getOrCreateTransactionState());

        final String contentType = connection.getContentType();
        finishTransaction();

        return contentType;
    }

    @Override
    public long getDate() {
        WsTransactionStateUtil.setActionId(getOrCreateTransactionState());

        long date = connection.getDate();
        finishTransaction();
        return date;
    }

    @Override
    public InputStream getErrorStream() {
        // Without collection the raw error stream is returned, with no wrapper and no cache.
        if (!collectEnabled) return connection.getErrorStream();

        WsTransactionStateUtil.setActionId(getOrCreateTransactionState());

        InputStream inputStream;
        try {
            // Keeps the cached wrapper while it still has bytes available and builds a new one
            // when there is none yet or available() returns 0. If available() throws, the catch
            // below falls back to the raw stream.
            if (cachedErrorStream == null || cachedErrorStream.available() == 0) {
                // When the connection has no error stream, nothing is wrapped and whatever the
                // connection returns is passed through.
                if (connection.getErrorStream() == null) {
                    ApmLog.d("[WSAPM]", " getErrorStream : error stream implementation is null");
                    return connection.getErrorStream();
                }
                cachedErrorStream = new WsCountingInputStream(connection.getErrorStream(), true);
            }

            inputStream = cachedErrorStream;
        } catch (Exception e) {
            ApmLog.e("[WSAPM]", "getErrorStream : " + e.toString());
            return connection.getErrorStream();
        }

        return inputStream;
    }

    @Override
    public long getHeaderFieldDate(String field, long defaultValue) {
        WsTransactionStateUtil.setActionId(getOrCreateTransactionState());

        long headerFieldDate = connection.getHeaderFieldDate(field, defaultValue);
        finishTransaction();

        return headerFieldDate;
    }


    @Override
    public boolean getInstanceFollowRedirects() {
        return connection.getInstanceFollowRedirects();
    }

    @Override
    public Permission getPermission() throws IOException {
        return connection.getPermission();
    }

    @Override
    public String getRequestMethod() {
        return connection.getRequestMethod();
    }

    @Override
    public int getResponseCode() throws IOException {
        // The write timestamp is taken before the delegate call because reading the response code
        // can itself connect and send the request.
        WsTransactionStateUtil.setActionId(getOrCreateTransactionState());
        final int responseCode;
        try {
            markWriteTimestamp();
            responseCode = connection.getResponseCode();
        } catch (IOException e) {
            handleException(e);
            throw e;
        }

        finishTransaction();
        return responseCode;
    }

    @Override
    public String getResponseMessage() throws IOException {
        // Follows the same pattern as getResponseCode: it takes the timestamp, routes failures
        // through handleException and inspects a successful response without ending the
        // transaction.
        WsTransactionStateUtil.setActionId(getOrCreateTransactionState());

        final String responseMessage;
        try {
            markWriteTimestamp();
            responseMessage = connection.getResponseMessage();
        } catch (IOException e) {
            handleException(e);
            throw e;
        }

        finishTransaction();
        return responseMessage;
    }

    @Override
    public void setChunkedStreamingMode(int i) {
        connection.setChunkedStreamingMode(i);
    }

    @Override
    public void setFixedLengthStreamingMode(int i) {
        connection.setFixedLengthStreamingMode(i);
    }

    @Override
    public void setInstanceFollowRedirects(boolean b) {
        connection.setInstanceFollowRedirects(b);
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        try {
            // The delegate is set first, so an invalid method throws before any instrumentation
            // happens. Only after that is the state ensured and, when collecting, the URL and
            // method handed to inspectAndInstrument.
            connection.setRequestMethod(method);
            getOrCreateTransactionState();
            if(collectEnabled && connection.getURL() != null){
                WsTransactionStateUtil.inspectAndInstrument(transactionState, connection.getURL().toString(), method);
            }
        } catch (ProtocolException e) {
            // transactionState is non-null here because the constructor already created it.
            WsTransactionStateUtil.setActionId(transactionState);
            handleException(e);
            throw e;
        }
    }

    @Override
    public boolean getDefaultUseCaches() {
        return connection.getDefaultUseCaches();
    }

    @Override
    public boolean getDoInput() {
        return connection.getDoInput();
    }

    @Override
    public boolean getDoOutput() {
        return connection.getDoOutput();
    }

    @Override
    public long getExpiration() {
        WsTransactionStateUtil.setActionId(getOrCreateTransactionState());
        long expiration = connection.getExpiration();
        finishTransaction();

        return expiration;
    }

    @Override
    public String getHeaderField(int pos) {
        WsTransactionStateUtil.setActionId(getOrCreateTransactionState());

        final String headerField = connection.getHeaderField(pos);
        finishTransaction();
        return headerField;
    }

    @Override
    public String getHeaderField(String name) {
        WsTransactionStateUtil.setActionId(getOrCreateTransactionState());

        final String headerField = connection.getHeaderField(name);

        finishTransaction();

        return headerField;
    }

    @Override
    public int getHeaderFieldInt(String field, int defaultValue) {
        WsTransactionStateUtil.setActionId(getOrCreateTransactionState());

        int headerFieldInt = connection.getHeaderFieldInt(field, defaultValue);
        finishTransaction();

        return headerFieldInt;
    }

    @Override
    public String getHeaderFieldKey(int posn) {
        WsTransactionStateUtil.setActionId(getOrCreateTransactionState());

        final String headerFieldKey = connection.getHeaderFieldKey(posn);

        finishTransaction();

        return headerFieldKey;
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        WsTransactionStateUtil.setActionId(getOrCreateTransactionState());

        final Map<String, List<String>> headerFields = connection.getHeaderFields();

        finishTransaction();

        return headerFields;
    }

    @Override
    public long getIfModifiedSince() {
        WsTransactionStateUtil.setActionId(getOrCreateTransactionState());

        long ifModifiedSince = connection.getIfModifiedSince();
        finishTransaction();

        return ifModifiedSince;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Without collection each call returns the connection's own stream uncached.
        if (!collectEnabled) return this.connection.getInputStream();

        //Prevent creation of multiple CountingInputStreams.
        if (this.cachedInputStream != null) {
            return this.cachedInputStream;
        }

        // Marks the write time before the delegate's getInputStream, which can send the request.
        markWriteTimestamp();

        // Get a transaction state object
        final WsTransactionState ts = getOrCreateTransactionState();
        WsTransactionStateUtil.setActionId(ts);

        try {
            // Create and return a counting input stream that will set the input count for
            // the transaction when the stream is closed
            this.cachedInputStream = new WsCountingInputStream(this.connection.getInputStream(), ts);

            // Inspect the HttpURLConnection
            WsTransactionStateUtil.inspectConnectionResponse(ts, this.connection);
        } catch (IOException e) {
            handleException(e);
            throw e;
        }

        // When the body is fully read and the transaction is still open, the listener fills in the
        // status code and the X-Ws-Request-Id response header and then reports. Bytes received
        // prefers Content-Length: a header of 2048 gives 2048 even if the stream counted 1000,
        // while an absent header (-1) falls back to the counted bytes.
        this.cachedInputStream.addStreamCompleteListener(new WsStreamCompleteListener() {

            @Override
            public void streamComplete(WsStreamCompleteEvent event) {
                if (!ts.isComplete()) {
                    try {
                        ts.setStatusCode(connection.getResponseCode());
                        ts.setResTag(connection.getHeaderField("X-Ws-Request-Id"));
                    } catch (IOException e) {
                        // A failure to read the status code or header is only logged, and the
                        // transaction is still reported below.
                        ApmLog.e("[WSAPM]", "getInputStream.streamComplete: " + event);
                    }
                    long contentLength = connection.getContentLength();
                    long bytesReceived = contentLength >= 0
                            ? contentLength : event.getBytes();

                    ts.setBytesReceived(bytesReceived);
                    reportTransaction(ts);


                }
            }

            @Override
            public void streamError(WsStreamCompleteEvent event) {

                if (!ts.isComplete()) {
                    // The transaction has not been marked as complete so set the number of bytes received count and end the transaction
                    ts.setBytesReceived(event.getBytes());
                }
                // Call handleException to report the transaction
                handleException(event.getException());
            }

        });

        return this.cachedInputStream;
    }

    @Override
    public long getLastModified() {
        WsTransactionStateUtil.setActionId(getOrCreateTransactionState());

        long lastModified = connection.getLastModified();

        finishTransaction();

        return lastModified;
    }


    @Override
    public OutputStream getOutputStream() throws IOException {
        // Without collection the raw output stream is returned uncached; with collection one
        // counting wrapper is created and then reused.
        if (!collectEnabled) return this.connection.getOutputStream();
        if(cachedOutputStream != null){
            return cachedOutputStream;
        }
        // Get a transaction state object
        final WsTransactionState ts = getOrCreateTransactionState();
        WsTransactionStateUtil.setActionId(ts);

        try {
            // Create and return a counting output stream that will set the output count for
            // the transaction when the stream is closed
            cachedOutputStream = new WsCountingOutputStream(this.connection.getOutputStream(), ts);
        } catch (IOException e) {
            handleException(e);
            throw e;
        }

        // When the body is finished and the transaction is still open, the listener records the
        // status code and the request id header, takes bytes sent and reports.
        cachedOutputStream.addStreamCompleteListener(new WsStreamCompleteListener() {

            @Override
            public void streamComplete(WsStreamCompleteEvent event) {
                if (!ts.isComplete()) {
                    try {
                        ts.setStatusCode(connection.getResponseCode());
                        ts.setResTag(connection.getHeaderField("X-Ws-Request-Id"));
                    } catch (IOException e) {
                        ApmLog.e("[WSAPM]", "getOutputStream.streamComplete: " + event);
                    }
                    long bytesSent;
                    // Bytes sent prefers the request's "Content-length" property parsed as a long:
                    // "300" gives 300, while an unparsable value is logged and replaced by the
                    // counted bytes, as is a missing property.
                    String header = connection.getRequestProperty("Content-length");
                    if (header != null) {
                        try {
                            bytesSent = Long.parseLong(header);
                        } catch (NumberFormatException e) {
                            bytesSent = event.getBytes();
                            ApmLog.e("[WSAPM]", "parse header exception", e);
                        }
                    } else {
                        bytesSent = event.getBytes();
                    }

                    ts.setBytesSent(bytesSent);
                    reportTransaction(ts);
                }
            }

            @Override
            public void streamError(WsStreamCompleteEvent event) {
                // Mirrors the input-side error path: it keeps the bytes written so far, then
                // handleException ends and reports.
                if (!ts.isComplete()) {
                    ts.setBytesSent(event.getBytes());
                }
                handleException(event.getException());
            }

        });

        return cachedOutputStream;
    }

    @Override
    public int getReadTimeout() {
        return connection.getReadTimeout();
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return connection.getRequestProperties();
    }

    @Override
    public String getRequestProperty(String field) {
        return connection.getRequestProperty(field);
    }

    @Override
    public URL getURL() {
        return connection.getURL();
    }

    @Override
    public boolean getUseCaches() {
        return connection.getUseCaches();
    }

    @Override
    public void setAllowUserInteraction(boolean newValue) {
        connection.setAllowUserInteraction(newValue);
    }

    @Override
    public void setConnectTimeout(int timeoutMillis) {
        connection.setConnectTimeout(timeoutMillis);
    }

    @Override
    public void setDefaultUseCaches(boolean newValue) {
        connection.setDefaultUseCaches(newValue);
    }

    @Override
    public void setDoInput(boolean newValue) {
        connection.setDoInput(newValue);
    }

    @Override
    public void setDoOutput(boolean newValue) {
        connection.setDoOutput(newValue);
    }

    @Override
    public void setIfModifiedSince(long newValue) {
        connection.setIfModifiedSince(newValue);
    }

    @Override
    public void setReadTimeout(int timeoutMillis) {
        connection.setReadTimeout(timeoutMillis);
    }

    @Override
    public void setRequestProperty(String field, String newValue) {
        connection.setRequestProperty(field, newValue);
    }

    @Override
    public void setUseCaches(boolean newValue) {
        connection.setUseCaches(newValue);
    }

    @NotNull
    @Override
    public String toString() {
        return connection.toString();
    }

    @Override
    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        return connection.getPeerPrincipal();
    }

    @Override
    public Principal getLocalPrincipal() {
        return connection.getLocalPrincipal();
    }

    @Override
    public void setHostnameVerifier(HostnameVerifier v) {
        connection.setHostnameVerifier(v);
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        return connection.getHostnameVerifier();
    }

    @Override
    public void setSSLSocketFactory(SSLSocketFactory factory) {
        // Applies the same API-level rules as applySSLSocketFactoryWrapper to the factory the
        // caller supplies. When collecting it wraps the factory unless it is already the matching
        // wrapper, and at O_MR1 or later it passes the factory through. When not collecting it
        // unwraps a matching wrapper to its delegate; any other factory is passed through
        // unchanged.
        final SSLSocketFactory socketFactory;

        if (collectEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                socketFactory = factory instanceof WsSSLSocketFactory14 ? factory : new WsSSLSocketFactory14(factory);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1 && !(factory instanceof WsSSLSocketFactory)) {
                socketFactory = new WsSSLSocketFactory(factory);
            } else {
                socketFactory = factory;
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && factory instanceof WsSSLSocketFactory14) {
                socketFactory = ((WsSSLSocketFactory14) factory).getDelegate();
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1 && factory instanceof WsSSLSocketFactory) {
                socketFactory = ((WsSSLSocketFactory) factory).getDelegate();
            } else {
                socketFactory = factory;
            }
        }

        connection.setSSLSocketFactory(socketFactory);
    }

    @Override
    public SSLSocketFactory getSSLSocketFactory() {
        return connection.getSSLSocketFactory();
    }

    /**
     * Inspects the response without ending the transaction. It does nothing when collection is off
     * or the transaction is already complete.
     */
    private void finishTransaction() {
        if (collectEnabled) {
            // Only inspect the response while the transaction is still open
            if (!getOrCreateTransactionState().isComplete()) {
                // Inspect the HttpURLConnection
                WsTransactionStateUtil.inspectConnectionResponse(getOrCreateTransactionState(), connection);
            }
        }
    }

    /**
     * The first call creates the state and fixes collectEnabled for the life of the connection
     * from the collect engine's answer for the URL string. With a null URL the state is created
     * but gets no flags, no URL and no tag.
     */
    private WsTransactionState getOrCreateTransactionState() {
        // Check if there is an existing transaction state
        if (transactionState == null) {
            transactionState = new WsTransactionState();
            if (connection.getURL() != null) {

                collectEnabled = WsHttpCollectEngine.getInstance().enableSingleNetworkCollect(connection.getURL().toString());

                transactionState.setEnableCollect(collectEnabled);
                transactionState.setIsProxy(isProxy);
                if (collectEnabled) {
                    // When collecting, DNS lookup is recorded asynchronously against this state
                    // and the request side of the connection is inspected.
                    CrossProcessUtil.recordDnsAsync(connection.getURL().getHost(), transactionState);
                    WsTransactionStateUtil.inspectConnection(transactionState, connection);
                } else {
                    // When not collecting, only the generated request id and the URL are kept on
                    // the state.
                    transactionState.setReqTag(connection.getRequestProperty("X-Ws-APM-Id"));
                    transactionState.setUrl(connection.getURL().toString());
                }
            }
        }

        return transactionState;
    }

    /**
     * The error code is derived from the exception only when collecting, but ending and reporting
     * happen for any transaction that is still open.
     */
    private void handleException(Exception e) {
        WsTransactionStateUtil.setActionId(getOrCreateTransactionState());

        // Set the exception error code on the transaction
        if (collectEnabled) {
            WsTransactionStateUtil.setErrorCodeFromException(transactionState, e);
        }

        // Check that the transaction has not already been ended
        if (!transactionState.isComplete()) {
            // Inspect the HttpURLConnection
            WsTransactionStateUtil.inspectConnectionResponse(transactionState, connection);

            // End the transaction and add the measurement
            TransactionRecord transactionRecord = transactionState.end();
            // end() returning null means there is no record to report.
            if (transactionRecord == null) {
                return;
            }

            try {
                // The error stream's buffer is read before the record is reported; any exception
                // there is ignored so that reporting still happens.
                InputStream input = getErrorStream();
                if (input instanceof WsCountingInputStream) {
                    ((WsCountingInputStream) input).getBufferAsString();
                }
            } catch (Exception e1) {
                //ignored
            }
            ApmDataReporter.getInstance().report(transactionRecord);
        }
    }

    /**
     * Ends the state and reports the resulting record; a null record stops here. Most callers
     * check isComplete first, which keeps an already ended state from being reported again.
     */
    private void reportTransaction(WsTransactionState state) {
        TransactionRecord transactionRecord = state.end();
        if (transactionRecord == null) {
            return;
        }
        // For an errored or failed transaction, the error stream's buffer is read through
        // getBufferAsString before the record is reported.
        if (state.isErrorOrFailure()) {
            try {
                InputStream input = getErrorStream();
                if (input instanceof WsCountingInputStream) {
                    ((WsCountingInputStream) input).getBufferAsString();
                }
            } catch (Exception e) {
                //ignored
            }
            Map<String, String> attr = new TreeMap<String, String>();
            String contentType = connection.getContentType();
            if (contentType != null && !"".equals(contentType)) {
                attr.put("content_type", contentType);
            }
            String contentLength = state.getBytesReceived() + "";
            attr.put("content_length", contentLength);
        }
        ApmDataReporter.getInstance().report(transactionRecord);
    }

    /**
     * A value of zero or less means the timestamp is unset, so only the earliest call counts. For
     * example, getResponseCode at t=100 followed by getInputStream at t=200 keeps 100.
     */
    private void markWriteTimestamp() {
        getOrCreateTransactionState();
        if (transactionState.getLastWriteTimeStamp() <= 0) {
            transactionState.setLastWriteTimeStamp(System.currentTimeMillis());
        }
    }
}
