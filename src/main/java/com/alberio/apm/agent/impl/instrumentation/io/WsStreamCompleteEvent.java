package com.alberio.apm.agent.impl.instrumentation.io;

import java.util.EventObject;

/**
 * What a counting stream hands its listeners: the bytes counted so far and, for an error, the
 * exception that ended the stream (null on completion).
 */
public final class WsStreamCompleteEvent extends EventObject {

    private final long bytes;

    private final Exception exception;

    public WsStreamCompleteEvent(Object source, long bytes, Exception exception) {
        super(source);
        this.bytes = bytes;
        this.exception = exception;
    }

    public WsStreamCompleteEvent(Object source, long bytes) {
        this(source, bytes, null);
    }

    public long getBytes() {
        return bytes;
    }

    public Exception getException() {
        return exception;
    }

    @Override
    public String toString() {
        return "WsStreamCompleteEvent{bytes=" + bytes + ", exception=" + exception + '}';
    }
}
