package com.alberio.apm.agent.impl.instrumentation.httpclient;

import com.alberio.apm.agent.impl.instrumentation.WsTransactionState;
import com.alberio.apm.agent.impl.instrumentation.WsTransactionStateUtil;
import com.alberio.apm.agent.impl.instrumentation.io.WsCountingInputStream;
import com.alberio.apm.agent.impl.instrumentation.io.WsCountingOutputStream;
import com.alberio.apm.agent.impl.instrumentation.io.WsStreamCompleteEvent;
import com.alberio.apm.agent.impl.instrumentation.io.WsStreamCompleteListener;
import com.alberio.apm.core.engine.ApmDataReporter;
import com.alberio.apm.core.report.http.TransactionRecord;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * Response entity wrapper: the body the app reads (getContent) or has written out (writeTo) is
 * counted, and once it has been read to its end, closed or failed, the transaction ends and is
 * reported. A transaction that is already complete (ended for a non-200 status) is left alone.
 */
public final class WsHttpResponseEntityImpl implements HttpEntity {

    private final HttpEntity impl;

    private final WsTransactionState transactionState;

    // The declared Content-Length, -1 when unknown. It wins over the counted bytes.
    private final long contentLengthFromHeader;

    private WsCountingInputStream contentStream;

    public WsHttpResponseEntityImpl(HttpEntity impl, WsTransactionState transactionState, long contentLengthFromHeader) {
        this.impl = impl;
        this.transactionState = transactionState;
        this.contentLengthFromHeader = contentLengthFromHeader;
    }

    @Override
    public boolean isRepeatable() {
        return impl.isRepeatable();
    }

    @Override
    public boolean isChunked() {
        return impl.isChunked();
    }

    @Override
    public long getContentLength() {
        return impl.getContentLength();
    }

    @Override
    public Header getContentType() {
        return impl.getContentType();
    }

    @Override
    public Header getContentEncoding() {
        return impl.getContentEncoding();
    }

    /**
     * One counting stream per entity, so repeated calls (e.g. EntityUtils.consume after toString)
     * count the body once.
     */
    @Override
    public InputStream getContent() throws IOException, IllegalStateException {
        if (contentStream != null) {
            return contentStream;
        }
        try {
            contentStream = new WsCountingInputStream(impl.getContent(), transactionState);
        } catch (IOException e) {
            endWithError(0, e);
            throw e;
        }
        contentStream.addStreamCompleteListener(new WsStreamCompleteListener() {
            @Override
            public void streamComplete(WsStreamCompleteEvent event) {
                endWithBytes(event.getBytes());
            }

            @Override
            public void streamError(WsStreamCompleteEvent event) {
                endWithError(event.getBytes(), event.getException());
            }
        });
        return contentStream;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        WsCountingOutputStream stream = new WsCountingOutputStream(outstream);
        try {
            impl.writeTo(stream);
        } catch (IOException e) {
            endWithError(stream.getCount(), e);
            throw e;
        }
        endWithBytes(stream.getCount());
    }

    @Override
    public boolean isStreaming() {
        return impl.isStreaming();
    }

    @Override
    @Deprecated
    public void consumeContent() throws IOException {
        impl.consumeContent();
        endWithBytes(contentStream != null ? contentStream.getReadCount() : 0);
    }

    private void endWithBytes(long bytes) {
        if (transactionState.isComplete()) {
            return;
        }
        transactionState.setBytesReceived(contentLengthFromHeader >= 0 ? contentLengthFromHeader : bytes);
        report();
    }

    private void endWithError(long bytes, Exception e) {
        if (transactionState.isComplete()) {
            return;
        }
        transactionState.setBytesReceived(bytes);
        WsTransactionStateUtil.setErrorCodeFromException(transactionState, e);
        report();
    }

    private void report() {
        // A null record (collection off) means nothing is reported.
        TransactionRecord record = transactionState.end();
        if (record != null) {
            ApmDataReporter.getInstance().report(record);
        }
    }
}
