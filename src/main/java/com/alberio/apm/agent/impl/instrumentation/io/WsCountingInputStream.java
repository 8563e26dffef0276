package com.alberio.apm.agent.impl.instrumentation.io;

import com.alberio.apm.agent.impl.instrumentation.WsTransactionState;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Counts the bytes an app reads from a response stream and tells its listeners once: complete at
 * EOF or close, error at the first IOException. With a transaction state, every read that returns
 * data stamps the state's last read time, and the first one its first read time. With
 * bufferContent, the head of the stream (up to 4096 bytes) is read ahead into a buffer that later
 * reads are served from, so getBufferAsString can show it (error bodies).
 */
public final class WsCountingInputStream extends InputStream {

    private static final int BUFFER_SIZE = 4096;

    private final InputStream impl;

    private final WsTransactionState state;

    private final List<WsStreamCompleteListener> listeners = new ArrayList<WsStreamCompleteListener>();

    private long count = 0;

    // True once the wrapped stream returned -1.
    private boolean endOfStream = false;

    // True once the listeners were told, so they hear of each stream only once.
    private boolean notified = false;

    private byte[] buffer;

    private int bufferLength = 0;

    private int bufferPosition = 0;

    public WsCountingInputStream(InputStream impl, WsTransactionState state) {
        this.impl = impl;
        this.state = state;
    }

    public WsCountingInputStream(InputStream impl, boolean bufferContent) throws IOException {
        this.impl = impl;
        this.state = null;
        if (bufferContent) {
            fillBuffer();
        }
    }

    /**
     * Reads ahead until the buffer is full or the stream ends. The bytes count only when the app
     * reads them.
     */
    private void fillBuffer() throws IOException {
        buffer = new byte[BUFFER_SIZE];
        while (bufferLength < BUFFER_SIZE) {
            int n = impl.read(buffer, bufferLength, BUFFER_SIZE - bufferLength);
            if (n < 0) {
                break;
            }
            bufferLength += n;
        }
    }

    private int bufferedRemaining() {
        return buffer == null ? 0 : bufferLength - bufferPosition;
    }

    public void addStreamCompleteListener(WsStreamCompleteListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public long getReadCount() {
        return count;
    }

    /**
     * The buffered head of the stream as text; "" when nothing was buffered.
     */
    public String getBufferAsString() {
        if (buffer == null || bufferLength == 0) {
            return "";
        }
        return new String(buffer, 0, bufferLength, Charset.forName("UTF-8"));
    }

    @Override
    public int read() throws IOException {
        if (bufferedRemaining() > 0) {
            onBytesRead(1);
            return buffer[bufferPosition++] & 0xff;
        }
        int b;
        try {
            b = impl.read();
        } catch (IOException e) {
            notifyError(e);
            throw e;
        }
        if (b < 0) {
            endOfStream = true;
            notifyComplete();
        } else {
            onBytesRead(1);
        }
        return b;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int buffered = bufferedRemaining();
        if (buffered > 0) {
            int n = Math.min(buffered, len);
            System.arraycopy(buffer, bufferPosition, b, off, n);
            bufferPosition += n;
            onBytesRead(n);
            return n;
        }
        int n;
        try {
            n = impl.read(b, off, len);
        } catch (IOException e) {
            notifyError(e);
            throw e;
        }
        if (n < 0) {
            endOfStream = true;
            notifyComplete();
        } else if (n > 0) {
            onBytesRead(n);
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = Math.min(bufferedRemaining(), n);
        bufferPosition += (int) skipped;
        try {
            if (skipped < n) {
                skipped += impl.skip(n - skipped);
            }
        } catch (IOException e) {
            notifyError(e);
            throw e;
        }
        if (skipped > 0) {
            onBytesRead(skipped);
        }
        return skipped;
    }

    @Override
    public int available() throws IOException {
        try {
            return bufferedRemaining() + impl.available();
        } catch (IOException e) {
            notifyError(e);
            throw e;
        }
    }

    /**
     * Closing after some bytes but short of the length the state expects (its Content-Length) is
     * a read abort: the listeners get an error with ReadAbortException (code 905). Otherwise closing
     * completes the stream.
     */
    @Override
    public void close() throws IOException {
        if (count > 0 && !endOfStream && state != null && count < state.getBytesReceived()) {
            notifyError(new ReadAbortException("stream closed after " + count + " of "
                    + state.getBytesReceived() + " bytes"));
        }
        try {
            impl.close();
        } catch (IOException e) {
            notifyError(e);
            throw e;
        }
        notifyComplete();
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    private void onBytesRead(long n) {
        count += n;
        if (state != null) {
            long now = System.currentTimeMillis();
            if (state.getFistReadTimeStamp() <= 0) {
                state.setFistReadTimeStamp(now);
            }
            state.setLastReadTimeStamp(now);
        }
    }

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

    /**
     * The app closed the stream before the response body was read to its end.
     */
    public static final class ReadAbortException extends IOException {

        public ReadAbortException(String message) {
            super(message);
        }
    }
}
