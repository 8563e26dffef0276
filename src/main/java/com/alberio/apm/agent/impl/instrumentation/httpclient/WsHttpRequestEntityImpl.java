package com.alberio.apm.agent.impl.instrumentation.httpclient;

import com.alberio.apm.agent.impl.instrumentation.WsTransactionState;
import com.alberio.apm.agent.impl.instrumentation.io.WsCountingOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * Request entity wrapper: the body the client writes goes through a counting stream, and the
 * bytes written become the transaction's bytes sent (which also marks it sent).
 */
public final class WsHttpRequestEntityImpl implements HttpEntity {

    private final HttpEntity impl;

    private final WsTransactionState transactionState;

    public WsHttpRequestEntityImpl(HttpEntity impl, WsTransactionState transactionState) {
        this.impl = impl;
        this.transactionState = transactionState;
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

    @Override
    public InputStream getContent() throws IOException, IllegalStateException {
        return impl.getContent();
    }

    /**
     * The client writes the body here. A failed write is left to the execute wrapper, which
     * records the exception and reports the transaction.
     */
    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        WsCountingOutputStream stream = new WsCountingOutputStream(outstream, transactionState);
        impl.writeTo(stream);
        if (!transactionState.isComplete()) {
            transactionState.setBytesSent(stream.getCount());
        }
    }

    @Override
    public boolean isStreaming() {
        return impl.isStreaming();
    }

    @Override
    @Deprecated
    public void consumeContent() throws IOException {
        impl.consumeContent();
    }
}
