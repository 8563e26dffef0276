/*
 * Wraps an OkHttp 2 response body so that reading and closing it update a shared
 * WsTransactionState. The first source() call wraps the original source in a forwarding source.
 * Its read() stamps the first-read time and counts bytes, and at end of stream or the declared
 * length it records the byte total and last-read time and inspects the response. Closing the
 * wrapped source or this body sets error code 905 if the latest read threw, then inspects the
 * response and closes the underlying source or body. A null transactionState turns all recording
 * off, while reads still pass through.
 */
package com.alberio.apm.agent.impl.instrumentation.okhttp2;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.alberio.apm.agent.impl.instrumentation.WsTransactionState;
import com.alberio.apm.core.ApmLog;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;
import okio.Timeout;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("all")
public class WsPrebufferedResponseBody extends ResponseBody {

    /**
     * Every call that does not record anything, such as contentType() and contentLength(), goes
     * straight to this body.
     */
    private final ResponseBody originalBody;

    final WsTransactionState transactionState;
    private final Response response;

    /**
     * Created on the first source() call and returned on every later call, so all readers share
     * one wrapped source and one byte count.
     */
    private BufferedSource bufferedSource;

    /**
     * Set when a read throws and cleared by the next successful read, so close() only sees whether
     * the latest read failed.
     */
    boolean readFailed;

    WsPrebufferedResponseBody(ResponseBody body, WsTransactionState transactionState, Response response) {
        this.originalBody = body;
        this.transactionState = transactionState;
        this.response = response;
    }

    @Override
    public MediaType contentType() {
        return originalBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return originalBody.contentLength();
    }

    @Override
    public BufferedSource source() throws IOException {
        if (bufferedSource == null) {
            BufferedSource source = originalBody.source();
            bufferedSource = Okio.buffer(wrapSource(source));
        }
        return bufferedSource;
    }

    private Source wrapSource(BufferedSource source) {

        return new ForwardingSource(source) {

            // Running total across all reads of this source; the local of the same name in read()
            // holds only the current read's count.
            private long bytesRead;

            @Override
            public void close() throws IOException {

                if (WsPrebufferedResponseBody.this.transactionState != null && WsPrebufferedResponseBody.this.readFailed) {
                    WsPrebufferedResponseBody.this.transactionState.setErrorCode(905);
                }
                inspectResponse();
                super.close();
            }

            @Override
            public long read(@NotNull Buffer buffer, long byteCount) throws IOException {
                long bytesRead;

                try {
                    bytesRead = super.read(buffer, byteCount);
                } catch (IOException e) {
                    // The failure is noted and the same exception is rethrown, so the caller still
                    // sees it.
                    WsPrebufferedResponseBody.this.readFailed = true;
                    throw e;
                }

                if (bytesRead >= 0L) {

                    WsPrebufferedResponseBody.this.markFirstRead();
                    this.bytesRead += bytesRead;
                    WsPrebufferedResponseBody.this.readFailed = false;
                }

                // Reading counts as finished on end of stream (-1) or when the total equals the
                // declared length. Example: with length 1024, two 512-byte reads finish on the
                // second. With an unknown length (-1) the total never matches.
                if ((bytesRead < 0L || this.bytesRead == contentLength()) && WsPrebufferedResponseBody.this.transactionState != null) {
                    // contentLength() in the condition above resolves to the outer body, so the
                    // original body is asked for the declared length after each read.
                    WsPrebufferedResponseBody.this.transactionState.setBytesReceived(this.bytesRead);
                    WsPrebufferedResponseBody.this.transactionState.setLastReadTimeStamp(System.currentTimeMillis());
                    WsPrebufferedResponseBody.this.inspectResponse();
                }

                return bytesRead;
            }

            @Override
            public @NotNull Timeout timeout() {
                return super.timeout();
            }

            @Override
            public @NotNull String toString() {
                return super.toString();
            }
        };
    }

    private void markFirstRead() {
        // 0 means no read has been timed yet, so only the earliest read sets the timestamp.
        if (transactionState != null && transactionState.getFistReadTimeStamp() == 0L) {
            transactionState.setFistReadTimeStamp(System.currentTimeMillis());
        }
    }

    @Override
    public void close() throws IOException {
        // Same failure check as the wrapped source's close(), for callers that close the body
        // without closing its source.
        if (transactionState != null && readFailed) {
            transactionState.setErrorCode(905);
        }
        inspectResponse();
        originalBody.close();
    }

    final void inspectResponse() {
        // Skipped when there is no state or response, when the transaction is already complete, or
        // when collection is disabled; the same body can reach this from end of stream and from
        // both close paths.
        if (transactionState != null && response != null && !transactionState.isComplete() && transactionState.isEnableCollect()) {
            ApmLog.d("[WSAPM]", "response body close or reach end, inspecting and instrumenting response.");

            WsOkHttp2TransactionStateUtil.recordResponse(transactionState, response);
        }
    }
}
