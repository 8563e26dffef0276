/*
 * Wraps an existing HttpURLConnection, forwards every call to it, and records one transaction
 * state per request (status, byte counts, error code, request and response tags). That only
 * happens when the collect engine turns collection on for the URL. getTransactionState creates the
 * state once and is the only code that decides collectEnabled. Response-reading methods set the
 * action id, delegate, and then re-inspect the response. Request and response bodies are wrapped
 * in counting streams whose listeners fill in byte counts and report the transaction. Delegate
 * exceptions go through handleException, and disconnect reports a transaction that is still open;
 * every reportTransaction call is guarded by an isComplete check.
 */
package com.alberio.apm.agent.impl.instrumentation;

import com.alberio.apm.agent.impl.instrumentation.io.WsCountingInputStream;
import com.alberio.apm.agent.impl.instrumentation.io.WsCountingOutputStream;
import com.alberio.apm.agent.impl.instrumentation.io.WsStreamCompleteEvent;
import com.alberio.apm.agent.impl.instrumentation.io.WsStreamCompleteListener;
import com.alberio.apm.agent.impl.utils.CrossProcessUtil;
import com.alberio.apm.core.ApmLog;
import com.alberio.apm.core.engine.ApmDataReporter;
import com.alberio.apm.core.report.http.TransactionRecord;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

/**
 * Subclasses HttpURLConnection so callers can keep their declared type. Only the delegate does
 * real work; the URL passed to super is read from it.
 */
public class WsHttpURLConnectionExtension extends HttpURLConnection {
    /**
     * The delegate connection that receives every call; the setters here forward to it instead of
     * changing the inherited settings.
     */
    private HttpURLConnection connection;
    /**
     * Created lazily by getTransactionState and never replaced afterwards. The stream listeners
     * capture the same object and update it.
     */
    private WsTransactionState transactionState;
    /**
     * Cached so repeated getOutputStream calls return one counting wrapper and register its
     * listener only once.
     */
    private WsCountingOutputStream outputStream;
    /**
     * Cached like outputStream; it also lets disconnect check how many response bytes were read
     * before an early close.
     */
    private WsCountingInputStream inputStream;
    /**
     * Reused by getErrorStream until its buffer is empty, then replaced by a fresh wrapper.
     */
    private WsCountingInputStream cachedErrorStream = null;
    /**
     * False until getTransactionState runs, and it stays false when the delegate has no URL. It
     * gates most instrumentation.
     */
    private boolean collectEnabled;
    /**
     * Copied into the transaction state when the state is created.
     */
    private boolean isProxy;

    /**
     * Tags the request with a generated id header before the state exists.
     */
    WsHttpURLConnectionExtension(HttpURLConnection connection, boolean isProxy) {
        super(connection.getURL());
        this.connection = connection;
        this.isProxy = isProxy;
        // This has to run before getTransactionState, because the no-collect branch there reads
        // this header back as the request tag.
        connection.setRequestProperty("X-Ws-APM-Id", CrossProcessUtil.generateId());
        // As in the HTTPS twin, the state is created now, so collectEnabled is decided before any
        // call reads it.
        getTransactionState();
    }

    @Override
    public void addRequestProperty(String field, String newValue) {
        this.connection.addRequestProperty(field, newValue);
    }

    /**
     * Reports a still-open transaction before closing the delegate, because reportTransaction may
     * read the content type and error stream from the connection.
     */
    public void disconnect() {
        if (this.collectEnabled) {
            if (this.transactionState != null && !this.transactionState.isComplete()) {
                // data was already read when the connection got closed before completion
                if (this.inputStream != null && this.inputStream.getReadCount() > 0L) {
                    transactionState.setErrorCode(905);
                }
                reportTransaction(transactionState);
            }
        }

        // Runs whether or not collection is on, so disconnect always reaches the real connection.
        this.connection.disconnect();
    }

    public boolean usingProxy() {
        return this.connection.usingProxy();
    }

    /**
     * Sets the action id even when collection is off. A connect failure is recorded through
     * handleException and then rethrown unchanged to the caller.
     */
    public void connect() throws IOException {
        WsTransactionStateUtil.setActionId(getTransactionState());
        try {
            this.connection.connect();
        } catch (IOException e) {
            handleException(e);
            throw e;
        }
    }

    public boolean getAllowUserInteraction() {
        return this.connection.getAllowUserInteraction();
    }

    public int getConnectTimeout() {
        return this.connection.getConnectTimeout();
    }

    /**
     * When collection is on, a known content length ends and reports the transaction right here,
     * without any counting stream.
     */
    public Object getContent() throws IOException {
        if (!collectEnabled) {
            return this.connection.getContent();
        }
        WsTransactionStateUtil.setActionId(getTransactionState());
        Object result = null;
        try {
            result = this.connection.getContent();
        } catch (IOException e) {
            handleException(e);
            throw e;
        }
        int contentLength = this.connection.getContentLength();
        // A length of -1 means unknown. In that case the state stays open for a later stream,
        // disconnect or error to finish. With Content-Length 512, bytesReceived becomes 512 and
        // the record is reported.
        if (contentLength >= 0) {
            WsTransactionState state = getTransactionState();
            if (!state.isComplete()) {
                state.setBytesReceived(contentLength);
                reportTransaction(state);
            }
        }
        return result;
    }

    /**
     * Unlike the no-argument variant, this one never ends the transaction; it only refreshes
     * response details through updateTransactionState.
     */
    public Object getContent(Class[] classes) throws IOException {
        if (!collectEnabled) {
            return this.connection.getContent(classes);
        }
        WsTransactionStateUtil.setActionId(getTransactionState());
        Object result = null;
        try {
            result = this.connection.getContent(classes);
        } catch (IOException e) {
            handleException(e);
            throw e;
        }
        updateTransactionState();
        return result;
    }

    /**
     * This pattern repeats for the header and metadata getters below: set the action id, delegate,
     * then let updateTransactionState copy response details while collection is on and the state
     * is open.
     */
    public String getContentEncoding() {
        WsTransactionStateUtil.setActionId(getTransactionState());
        String result = this.connection.getContentEncoding();
        updateTransactionState();
        return result;
    }

    public int getContentLength() {
        WsTransactionStateUtil.setActionId(getTransactionState());
        int result = this.connection.getContentLength();
        updateTransactionState();
        return result;
    }

    public String getContentType() {
        WsTransactionStateUtil.setActionId(getTransactionState());
        String result = this.connection.getContentType();
        updateTransactionState();
        return result;
    }

    public long getDate() {
        WsTransactionStateUtil.setActionId(getTransactionState());
        long result = this.connection.getDate();
        updateTransactionState();
        return result;
    }

    /**
     * Hands back a counting wrapper, built with the true flag, instead of the raw error stream so
     * error bodies are counted too. Any failure while wrapping falls back to the raw stream.
     */
    public InputStream getErrorStream() {
        if (!collectEnabled) {
            return this.connection.getErrorStream();
        }
        WsTransactionStateUtil.setActionId(getTransactionState());
        try {
            // reuse the counting wrapper while it still has buffered data
            if (cachedErrorStream == null) {
                cachedErrorStream = new WsCountingInputStream(this.connection.getErrorStream(), true);
            } else if (cachedErrorStream.available() == 0) {
                cachedErrorStream = new WsCountingInputStream(this.connection.getErrorStream(), true);
            }
        } catch (Exception e) {
            // The exception is logged rather than thrown, because callers of getErrorStream cannot
            // receive a checked exception.
            ApmLog.e("[WSAPM]", "getErrorStream : " + e.toString());
            return this.connection.getErrorStream();
        }
        return cachedErrorStream;
    }

    public long getHeaderFieldDate(String field, long defaultValue) {
        WsTransactionStateUtil.setActionId(getTransactionState());
        long result = this.connection.getHeaderFieldDate(field, defaultValue);
        updateTransactionState();
        return result;
    }

    public boolean getInstanceFollowRedirects() {
        return this.connection.getInstanceFollowRedirects();
    }

    public Permission getPermission() throws IOException {
        return this.connection.getPermission();
    }

    public String getRequestMethod() {
        return this.connection.getRequestMethod();
    }

    public int getResponseCode() throws IOException {
        WsTransactionStateUtil.setActionId(getTransactionState());
        // The -1 is never returned; a failing delegate call rethrows after handleException.
        int result = -1;
        try {
            result = this.connection.getResponseCode();
        } catch (IOException e) {
            handleException(e);
            throw e;
        }
        updateTransactionState();
        return result;
    }

    public String getResponseMessage() throws IOException {
        WsTransactionStateUtil.setActionId(getTransactionState());
        String result = null;
        try {
            result = this.connection.getResponseMessage();
        } catch (IOException e) {
            handleException(e);
            throw e;
        }
        updateTransactionState();
        return result;
    }

    public void setChunkedStreamingMode(int chunklen) {
        this.connection.setChunkedStreamingMode(chunklen);
    }

    public void setFixedLengthStreamingMode(int contentLength) {
        this.connection.setFixedLengthStreamingMode(contentLength);
    }

    public void setInstanceFollowRedirects(boolean followRedirects) {
        this.connection.setInstanceFollowRedirects(followRedirects);
    }

    /**
     * Delegates first, so a rejected method throws before any instrumentation runs.
     */
    public void setRequestMethod(String method) throws ProtocolException {
        try {
            this.connection.setRequestMethod(method);

            // Guarantees a non-null state for the instrumentation call and for the catch block,
            // which reads the field directly.
            getTransactionState();

            if ((this.collectEnabled) && (this.connection.getURL() != null)) {
                // Passes the URL and method to the instrumentation only when collecting and the
                // URL is known.
                WsTransactionStateUtil.inspectAndInstrument(this.transactionState, this.connection.getURL().toString(), method);
            }
        } catch (ProtocolException e) {
            // On a rejected method, the failure is still recorded against the transaction before
            // the exception propagates.
            WsTransactionStateUtil.setActionId(this.transactionState);
            handleException(e);
            throw e;
        }
    }

    public boolean getDefaultUseCaches() {
        return this.connection.getDefaultUseCaches();
    }

    public boolean getDoInput() {
        return this.connection.getDoInput();
    }

    public boolean getDoOutput() {
        return this.connection.getDoOutput();
    }

    public long getExpiration() {
        WsTransactionStateUtil.setActionId(getTransactionState());
        long result = this.connection.getExpiration();
        updateTransactionState();
        return result;
    }

    public String getHeaderField(int n) {
        WsTransactionStateUtil.setActionId(getTransactionState());
        String result = this.connection.getHeaderField(n);
        updateTransactionState();
        return result;
    }

    public String getHeaderField(String key) {
        WsTransactionStateUtil.setActionId(getTransactionState());
        String result = this.connection.getHeaderField(key);
        updateTransactionState();
        return result;
    }

    public int getHeaderFieldInt(String field, int defaultValue) {
        WsTransactionStateUtil.setActionId(getTransactionState());
        int result = this.connection.getHeaderFieldInt(field, defaultValue);
        updateTransactionState();
        return result;
    }

    public String getHeaderFieldKey(int posn) {
        WsTransactionStateUtil.setActionId(getTransactionState());
        String result = this.connection.getHeaderFieldKey(posn);
        updateTransactionState();
        return result;
    }

    public Map<String, List<String>> getHeaderFields() {
        WsTransactionStateUtil.setActionId(getTransactionState());
        Map<String, List<String>> result = this.connection.getHeaderFields();
        updateTransactionState();
        return result;
    }

    public long getIfModifiedSince() {
        WsTransactionStateUtil.setActionId(getTransactionState());
        long result = this.connection.getIfModifiedSince();
        updateTransactionState();
        return result;
    }

    /**
     * Only the first successful call builds the counting wrapper. If the delegate throws, the
     * field stays null, so a later call tries again.
     */
    public InputStream getInputStream() throws IOException {
        if (!collectEnabled) {
            return this.connection.getInputStream();
        }
        if (this.inputStream != null) {
            return this.inputStream;
        }
        final WsTransactionState state = getTransactionState();
        WsTransactionStateUtil.setActionId(state);
        try {
            // This wrapper receives the state directly, unlike the output wrapper. The response is
            // inspected right after the body stream opens.
            this.inputStream = new WsCountingInputStream(this.connection.getInputStream(), state);

            WsTransactionStateUtil.inspectConnectionResponse(state, this.connection);
        } catch (IOException e) {
            handleException(e);
            throw e;
        }
        // Registered after the wrapper exists, so the listener can never fire before the field is
        // set.
        this.inputStream.addStreamCompleteListener(new WsStreamCompleteListener() {
            // On a read error, records the bytes counted so far if the state is still open, then
            // lets handleException set the error code and report.
            public void streamError(WsStreamCompleteEvent e) {
                if (!state.isComplete()) {
                    state.setBytesReceived(e.getBytes());
                }
                handleException(e.getException());
            }

            // Fires once the body has been fully read; it fills in the status and response tag and
            // reports, unless another path already ended the state.
            public void streamComplete(WsStreamCompleteEvent e) {
                if (!state.isComplete()) {
                    try {
                        // A failure reading the status or the X-Ws-Request-Id header is only
                        // logged. The byte count and report still go ahead.
                        state.setStatusCode(WsHttpURLConnectionExtension.this.connection.getResponseCode());
                        state.setResTag(WsHttpURLConnectionExtension.this.connection.getHeaderField("X-Ws-Request-Id"));
                    } catch (IOException ex) {
                        ApmLog.e("[WSAPM]", "getInputStream.streamComplete: " + e);
                    }
                    // prefer the declared content length over the counted bytes
                    long contentLength = WsHttpURLConnectionExtension.this.connection.getContentLength();
                    long result = e.getBytes();
                    // Example: Content-Length 2048 with 1000 bytes counted reports 2048. With a
                    // length of -1, the counted 1000 is reported.
                    if (contentLength >= 0L) {
                        result = contentLength;
                    }

                    state.setBytesReceived(result);
                    WsHttpURLConnectionExtension.this.reportTransaction(state);
                }
            }
        });
        return this.inputStream;
    }

    public long getLastModified() {
        WsTransactionStateUtil.setActionId(getTransactionState());
        long result = this.connection.getLastModified();
        updateTransactionState();
        return result;
    }

    /**
     * When collection is on, the request body is wrapped in a counting stream. Its completion can
     * end the transaction before any response body is read.
     */
    public OutputStream getOutputStream() throws IOException {
        if (!collectEnabled) {
            return this.connection.getOutputStream();
        }
        if (this.outputStream != null) {
            return this.outputStream;
        }
        final WsTransactionState state = getTransactionState();
        WsTransactionStateUtil.setActionId(state);
        try {
            // The output wrapper gets no state, so its byte count reaches the state only through
            // the listener below.
            this.outputStream = new WsCountingOutputStream(this.connection.getOutputStream());
        } catch (IOException e) {
            handleException(e);
            throw e;
        }
        this.outputStream.addStreamCompleteListener(new WsStreamCompleteListener() {
            public void streamError(WsStreamCompleteEvent e) {
                if (!state.isComplete()) {
                    // Keeps the bytes written before the failure, then routes the error through
                    // handleException.
                    state.setBytesSent(e.getBytes());
                }
                handleException(e.getException());
            }

            public void streamComplete(WsStreamCompleteEvent e) {
                if (!state.isComplete()) {
                    try {
                        // Reading the status here makes the delegate obtain the response. Once
                        // this listener has reported, the input stream listener finds the state
                        // complete and does not report a second time.
                        state.setStatusCode(WsHttpURLConnectionExtension.this.connection.getResponseCode());
                        state.setResTag(WsHttpURLConnectionExtension.this.connection.getHeaderField("X-Ws-Request-Id"));
                    } catch (IOException ex) {
                        ApmLog.e("[WSAPM]", "HttpURLConnectionExtension.getOutputStream.streamComplete: " + e);
                    }
                    // prefer the declared request length over the counted bytes
                    String contentLengthHeader = WsHttpURLConnectionExtension.this.connection.getRequestProperty("Content-length");
                    long result = e.getBytes();
                    // Example: a header value of "300" reports 300 bytes sent. A value of "abc"
                    // fails to parse, is logged, and the counted bytes are kept. With no header,
                    // the counted bytes are used.
                    if (contentLengthHeader != null) {
                        try {
                            result = Long.parseLong(contentLengthHeader);
                        } catch (NumberFormatException ex) {
                            ApmLog.e("[WSAPM]", "HttpURLConnectionExtension parse header failed");
                        }
                    }

                    state.setBytesSent(result);
                    WsHttpURLConnectionExtension.this.reportTransaction(state);
                }
            }
        });
        return this.outputStream;
    }

    public int getReadTimeout() {
        return this.connection.getReadTimeout();
    }

    public Map<String, List<String>> getRequestProperties() {
        return this.connection.getRequestProperties();
    }

    public String getRequestProperty(String field) {
        return this.connection.getRequestProperty(field);
    }

    public URL getURL() {
        return this.connection.getURL();
    }

    public boolean getUseCaches() {
        return this.connection.getUseCaches();
    }

    public void setAllowUserInteraction(boolean newValue) {
        this.connection.setAllowUserInteraction(newValue);
    }

    public void setConnectTimeout(int timeoutMillis) {
        this.connection.setConnectTimeout(timeoutMillis);
    }

    public void setDefaultUseCaches(boolean newValue) {
        this.connection.setDefaultUseCaches(newValue);
    }

    public void setDoInput(boolean newValue) {
        this.connection.setDoInput(newValue);
    }

    public void setDoOutput(boolean newValue) {
        this.connection.setDoOutput(newValue);
    }

    public void setIfModifiedSince(long newValue) {
        this.connection.setIfModifiedSince(newValue);
    }

    public void setReadTimeout(int timeoutMillis) {
        this.connection.setReadTimeout(timeoutMillis);
    }

    public void setRequestProperty(String field, String newValue) {
        this.connection.setRequestProperty(field, newValue);
    }

    public void setUseCaches(boolean newValue) {
        this.connection.setUseCaches(newValue);
    }

    @NotNull
    public String toString() {
        return this.connection.toString();
    }

    /**
     * Does nothing when collection is off or the state has ended, so header reads after a report
     * leave the recorded data unchanged.
     */
    private void updateTransactionState() {
        if ((this.collectEnabled) && (!getTransactionState().isComplete())) {
            WsTransactionStateUtil.inspectConnectionResponse(getTransactionState(), this.connection);
        }
    }

    /**
     * Creates the state once (the constructor calls it first), and this is the only place
     * collectEnabled is set. With a null URL the state exists but collection stays off.
     */
    private WsTransactionState getTransactionState() {
        if (this.transactionState == null) {
            this.transactionState = new WsTransactionState();
            if (this.connection.getURL() != null) {
                // The collect engine decides per request, using the full URL string.
                this.collectEnabled = WsHttpCollectEngine.getInstance().enableSingleNetworkCollect(this.connection.getURL().toString());
                this.transactionState.setEnableCollect(this.collectEnabled);
                this.transactionState.setIsProxy(isProxy);
                // When collecting, a DNS lookup for the host is recorded asynchronously against
                // the state, and connection details are captured right away.
                if (this.collectEnabled) {
                    CrossProcessUtil.recordDnsAsync(this.connection.getURL().getHost(), this.transactionState);
                    WsTransactionStateUtil.inspectConnection(this.transactionState, this.connection);
                } else {
                    // When not collecting, only the request tag and URL are kept, so the state
                    // still identifies the request.
                    this.transactionState.setReqTag(this.connection.getRequestProperty("X-Ws-APM-Id"));
                    transactionState.setUrl(this.connection.getURL().toString());
                }
            }
        }
        return this.transactionState;
    }

    /**
     * Sets the error code only when collecting, but ends and reports an open state in either case.
     */
    private void handleException(Exception ex) {
        WsTransactionState state = getTransactionState();
        if (this.collectEnabled) {
            WsTransactionStateUtil.setErrorCodeFromException(state, ex);
        }
        if (!state.isComplete()) {
            WsTransactionStateUtil.inspectConnectionResponse(state, this.connection);
            // A null record from end() means there is nothing to report, so the method returns
            // without touching the error stream.
            TransactionRecord record = state.end();
            if (record == null) {
                return;
            }

            try {
                // Reads the error stream through getErrorStream so that, when collecting, the
                // error body passes through the counting wrapper before the record is reported.
                InputStream errorStream = getErrorStream();
                if ((errorStream instanceof WsCountingInputStream)) {
                    ((WsCountingInputStream) errorStream).getBufferAsString();
                }
            } catch (Exception e) {
                ApmLog.e("[WSAPM]", "error stream received");
            }
            ApmDataReporter.getInstance().report(record);
        }
    }

    /**
     * Ends the state and reports its record. For error or failure states, it first reads the error
     * stream and gathers response attributes.
     */
    private void reportTransaction(WsTransactionState state) {
        TransactionRecord record = state.end();
        if (record == null) {
            return;
        }

        if (state.isErrorOrFailure()) {
            try {
                InputStream input = getErrorStream();
                if ((input instanceof WsCountingInputStream)) {
                    ((WsCountingInputStream) input).getBufferAsString();
                }
            } catch (Exception e) {
                ApmLog.e("[WSAPM]", "HttpURLConnectionExtension.addTransactionAndErrorData: " + e.toString());
            }

            StringBuilder contentTypeParamsBuff = new StringBuilder();
            String contentType = this.connection.getContentType();
            // The content type is added only when it is non-null and non-empty, while
            // content_length is always set. Example: "text/html" with 120 bytes received gives
            // content_length "120" and content_type "text/html", in key order.
            if ((contentType != null) && (!"".equals(contentType))) {
                contentTypeParamsBuff.append(contentType);
            }

            Map msgTypeAttributes = new TreeMap();
            if ((contentTypeParamsBuff != null) && (contentTypeParamsBuff.length() > 0)) {
                msgTypeAttributes.put("content_type", contentTypeParamsBuff.toString());
            }
            msgTypeAttributes.put("content_length", state.getBytesReceived() + "");
        }
        // Reached for successful and failed transactions alike; only a null record skips
        // reporting.
        ApmDataReporter.getInstance().report(record);
    }
}
