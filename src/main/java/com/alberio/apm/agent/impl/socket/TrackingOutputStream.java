/*
 * Wraps an OutputStream so that bytes written through any of the three write overloads are first
 * reported to a SocketSession through countWrite, then passed to the wrapped stream, then followed
 * by refreshRecords. flush, close and hashCode only delegate. Counting comes before the real
 * write, so bytes are recorded even if that write throws, while refreshRecords runs only after it
 * returns normally.
 */
package com.alberio.apm.agent.impl.socket;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

public final class TrackingOutputStream extends OutputStream {

    private OutputStream out;
    private SocketSession stats;

    TrackingOutputStream(OutputStream os, SocketSession stats) {
        out = os;
        this.stats = stats;
    }

    @Override
    public final void write(int oneByte) throws IOException {
        if (oneByte != -1) {
            // The session's shared writeBuffer carries the single byte to countWrite, and the mask
            // keeps only the low 8 bits, so 0x1FF is counted as 0xFF. An argument of exactly -1 is
            // not counted but is still handed to the wrapped stream.
            stats.writeBuffer[0] = (byte) (oneByte & 0xFF);
            stats.countWrite(stats.writeBuffer, 0, 1);
        }
        out.write(oneByte);
        stats.refreshRecords();
    }

    @Override
    public final void write(byte[] buffer) throws IOException {
        stats.countWrite(buffer, 0, buffer.length);
        out.write(buffer);
        stats.refreshRecords();
    }

    @Override
    public final void write(byte[] buffer, int offset, int count)
            throws IOException {
        stats.countWrite(buffer, offset, count);
        out.write(buffer, offset, count);
        stats.refreshRecords();
    }

    @Override
    public final void flush() throws IOException {
        out.flush();
    }

    @Override
    public final void close() throws IOException {
        out.close();
    }

    @Override
    public final int hashCode() {
        return out.hashCode();
    }

    private static void logDebug(String log) {
        Log.e("WsSocketImpl", "printLog: " + log);
    }
}
