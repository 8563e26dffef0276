/*
 * Counts and times the bytes read from an OkHttp response body into a transaction, and passes the
 * response to inspectAndInstrumentResponse when the body ends or is closed. source() builds a
 * buffered source once, over a forwarding source. Its read records the first-read time, adds up
 * the bytes, and sets the shared failed flag when a read throws. Closing either that source or the
 * body records an error code if the flag is set. Inspection runs only while the transaction is not
 * complete and collection is enabled.
 */
package com.alberio.apm.agent.impl.instrumentation.okhttp3;

import com.alberio.apm.agent.impl.instrumentation.WsTransactionState;
import com.alberio.apm.core.ApmLog;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;
import okio.Timeout;

import org.jetbrains.annotations.NotNull;

public class WsPrebufferedResponseBody extends ResponseBody {

    /**
     * The wrapped body. Content type, length and the raw source all come from it, and close()
     * closes it.
     */
    private final ResponseBody upstream;
    /**
     * May be null. Every use below checks for that first.
     */
    final WsTransactionState transaction;
    private final Response response;
    /**
     * Built on the first source() call and returned on every later call, so all readers share one
     * stream and one byte count.
     */
    private BufferedSource bufferedSource;
    /**
     * Set when a read through either forwarding source throws. It is shared by both close paths,
     * so whichever one runs can record the error.
     */
    boolean failed;

    WsPrebufferedResponseBody(ResponseBody upstream, WsTransactionState transaction, Response response) {
        this.upstream = upstream;
        this.transaction = transaction;
        this.response = response;
    }

    @Override
    public MediaType contentType() {
        return upstream.contentType();
    }

    @Override
    public long contentLength() {
        return upstream.contentLength();
    }


    @Override
    public BufferedSource source() {
        if (bufferedSource == null) {
            BufferedSource source = upstream.source();
            bufferedSource = Okio.buffer(new ForwardingSource(source) {
                // Running total for this source only. It is compared with contentLength() to spot
                // the end.
                private long bytesRead;

                @Override
                public long read(@NotNull Buffer sink, long byteCount) throws IOException {
                    long bytes;
                    try {
                        // The exception is rethrown after marking failed, so the caller still sees
                        // it.
                        bytes = super.read(sink, byteCount);
                    } catch (IOException e) {
                        failed = true;
                        throw e;
                    }
                    // bytes will be -1 if the stream ends.
                    if (bytes >= 0) {
                        // A read that returns zero bytes also counts as the first read, because
                        // the check is bytes >= 0.
                        recordFirstRead();
                        bytesRead += bytes;
                    }
                    // The end is detected two ways: read returned -1, or the total equals the
                    // declared length. A contentLength() of -1 (unknown) never matches, so such
                    // bodies rely on the first. For example, a length of 1024 read as 512 + 512
                    // ends on the second read.
                    if ((bytes < 0 || bytesRead == contentLength()) &&
                            transaction != null && !transaction.isComplete() && transaction.isEnableCollect()) {
                        // The byte count and the end time are set before inspectResponse is
                        // called, so both are already on the transaction when it runs.
                        transaction.setBytesReceived(bytesRead);
                        transaction.setLastReadTimeStamp(System.currentTimeMillis());
                        inspectResponse();
                    }
                    return bytes;
                }

                @Override
                public void close() throws IOException {
                    // Close also inspects the response when the end was never reached. In that
                    // case the received byte count was never set by read, because that only
                    // happens at the end.
                    if (transaction != null && failed) {
                        transaction.setErrorCode(905);
                    }
                    inspectResponse();
                    super.close();
                }

                @NotNull
                @Override
                public Timeout timeout() {
                    return super.timeout();
                }

                @NotNull
                @Override
                public String toString() {
                    return super.toString();
                }
            });
        }

        return bufferedSource;
    }


    /**
     * Builds the same kind of counting source as source(), except that source.exhausted() also
     * counts as the end. In Okio that call can block until the upstream has more data or ends.
     */
    private Source wrapSource(final BufferedSource source) {

        return new ForwardingSource(source) {
            private long bytesRead;

            @Override
            public long read(@NotNull Buffer sink, long byteCount) throws IOException {
                long bytes;
                try {
                    bytes = super.read(sink, byteCount);
                } catch (IOException e) {
                    failed = true;
                    throw e;
                }
                // bytes will be -1 if the stream ends.
                if (bytes >= 0) {
                    recordFirstRead();
                    bytesRead += bytes;
                    failed = true;
                }
                // Three end tests here: -1 from read, the total matching the declared length, or
                // the source reporting exhausted. For example, a body of unknown length (-1) that
                // has just delivered its last 300 bytes ends on exhausted() without a further
                // read.
                if ((bytes < 0 || bytesRead == contentLength() || source.exhausted()) &&
                        transaction != null && !transaction.isComplete() && transaction.isEnableCollect()) {
                    transaction.setBytesReceived(bytesRead);
                    transaction.setLastReadTimeStamp(System.currentTimeMillis());
                    inspectResponse();
                }
                return bytes;
            }

            @Override
            public void close() throws IOException {
                if (transaction != null && failed) {
                    transaction.setErrorCode(905);
                }
                inspectResponse();
                super.close();
            }

            @NotNull
            @Override
            public Timeout timeout() {
                return super.timeout();
            }

            @NotNull
            @Override
            public String toString() {
                return super.toString();
            }
        };
    }

    /**
     * Keeps only the earliest read time. 0 means not yet recorded.
     */
    private void recordFirstRead() {
        if (transaction != null && transaction.getFistReadTimeStamp() == 0) {
            transaction.setFistReadTimeStamp(System.currentTimeMillis());
        }
    }

    /**
     * This is the body's own close, separate from the source's close. The error code and
     * inspection happen before upstream.close().
     */
    @Override
    public void close() {
        if (transaction != null && failed) {
            transaction.setErrorCode(905);
        }
        inspectResponse();
        upstream.close();
    }

    /**
     * This is the single gate for all three callers: end of read and both close paths. It reaches
     * the util only while the transaction is open and collecting.
     */
    final void inspectResponse() {
        if (transaction != null && !transaction.isComplete() && transaction.isEnableCollect()) {
            ApmLog.d("[WSAPM]", "response body close or reach end, inspecting and instrumenting response.");
            WsOkHttp3TransactionStateUtil.inspectAndInstrumentResponse(transaction, response);
        }
    }
}
