/*
 * Each write reaches the wrapped stream before it is counted, so getCount holds only bytes the
 * wrapped stream accepted. The notified flag means close and any failing call race to tell the
 * listeners, and whichever comes first is the only one they hear.
 */
package com.alberio.apm.agent.impl.instrumentation.io;

import com.alberio.apm.agent.impl.instrumentation.WsTransactionState;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Counts the bytes an app writes to a request body and tells its listeners once: complete when
 * the stream is closed, error at the first IOException. With a transaction state, every write
 * stamps the state's last write time, so it ends up at the end of sending.
 */
public final class WsCountingOutputStream extends OutputStream {

    private final OutputStream impl;

    private final WsTransactionState state;

    private final List<WsStreamCompleteListener> listeners = new ArrayList<WsStreamCompleteListener>();

    private long count = 0;

    // True once the listeners were told, so they hear of each stream only once.
    private boolean notified = false;

    /**
     * Without a state, no timestamps are set. WsHttpResponseEntityImpl uses this form and reads
     * getCount itself.
     */
    public WsCountingOutputStream(OutputStream impl) {
        this(impl, null);
    }

    public WsCountingOutputStream(OutputStream impl, WsTransactionState state) {
        this.impl = impl;
        this.state = state;
    }

    public void addStreamCompleteListener(WsStreamCompleteListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public long getCount() {
        return count;
    }

    @Override
    public void write(int b) throws IOException {
        try {
            impl.write(b);
        } catch (IOException e) {
            notifyError(e);
            throw e;
        }
        // The byte is counted only after the wrapped write returns, so a throwing write adds
        // nothing. For example, 100 bytes written and then a failing call leaves 100 in the error
        // event.
        onBytesWritten(1);
    }

    @Override
    public void write(byte[] b) throws IOException {
        // This delegates to the three-argument form, so the bytes are counted once and not by both
        // overloads.
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        try {
            impl.write(b, off, len);
        } catch (IOException e) {
            notifyError(e);
            throw e;
        }
        onBytesWritten(len);
    }

    @Override
    public void flush() throws IOException {
        try {
            // A flush never completes the stream. Only a failing flush tells the listeners, as an
            // error.
            impl.flush();
        } catch (IOException e) {
            notifyError(e);
            throw e;
        }
    }

    @Override
    public void close() throws IOException {
        try {
            impl.close();
        } catch (IOException e) {
            notifyError(e);
            throw e;
        }
        // If an earlier error already told the listeners, notified is set and this does nothing. A
        // failing close takes the error path instead, so listeners get one outcome.
        notifyComplete();
    }

    private void onBytesWritten(long n) {
        count += n;
        if (state != null) {
            state.setLastWriteTimeStamp(System.currentTimeMillis());
        }
    }

    /**
     * The copy is taken under the lock, and the listeners run outside it, so a listener that adds
     * another listener never changes the list being iterated. Any later caller gets null.
     */
    private List<WsStreamCompleteListener> takeListeners() {
        synchronized (listeners) {
            if (notified) {
                return null;
            }
            notified = true;
            return new ArrayList<WsStreamCompleteListener>(listeners);
        }
    }

    private void notifyComplete() {
        List<WsStreamCompleteListener> toNotify = takeListeners();
        if (toNotify == null) {
            return;
        }
        WsStreamCompleteEvent event = new WsStreamCompleteEvent(this, count);
        for (WsStreamCompleteListener listener : toNotify) {
            listener.streamComplete(event);
        }
    }

    private void notifyError(Exception exception) {
        List<WsStreamCompleteListener> toNotify = takeListeners();
        if (toNotify == null) {
            return;
        }
        WsStreamCompleteEvent event = new WsStreamCompleteEvent(this, count, exception);
        for (WsStreamCompleteListener listener : toNotify) {
            listener.streamError(event);
        }
    }
}
