/*
 * Wraps an InputStream, passes each read to the wrapped stream and reports only the bytes actually
 * returned to the shared SocketSession; end of stream and zero-length reads report nothing. close
 * and hashCode delegate to the wrapped stream, so the wrapper hashes like the stream it wraps.
 */
package com.alberio.apm.agent.impl.socket;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class TrackingInputStream
        extends InputStream {
    private InputStream stream;
    private SocketSession session;

    TrackingInputStream(InputStream realInputStream, SocketSession socketSession) {
        stream = realInputStream;
        session = socketSession;
    }

    public final int read()
            throws IOException {
        int data = stream.read();
        if (data != -1) {
            // Reuses the session's one-byte buffer, and the mask keeps the low byte of the
            // returned int.
            session.readBuffer[0] = (byte) (data & 0xFF);
            session.countRead(session.readBuffer, 1);
        }
        return data;
    }

    public final int read(byte[] buffer)
            throws IOException {
        int data = stream.read(buffer);
        // -1 (end of stream) and 0 are not counted.
        if (data > 0) {
            session.countRead(buffer, data);
        }
        return data;
    }

    public final int read(byte[] buff, int off, int len)
            throws IOException {
        int data = stream.read(buff, off, len);
        // The counter reads from index 0, so bytes read at an offset are handed over as a copy.
        if (data > 0) {
            // Example: with off 4 and 10 bytes read, indices 4 to 13 are copied into a new 10-byte
            // array before counting.
            session.countRead(off == 0 ? buff : Arrays.copyOfRange(buff, off, off + data), data);
        }
        return data;
    }

    public final void close()
            throws IOException {
        stream.close();
    }

    /**
     * Hashes as the wrapped stream, so a wrapper and its stream give the same hash code.
     */
    public final int hashCode() {
        return stream.hashCode();
    }

    private static void logDebug(String msg) {
        Log.e("WsSocketImpl", "printLog: " + msg);
    }
}
