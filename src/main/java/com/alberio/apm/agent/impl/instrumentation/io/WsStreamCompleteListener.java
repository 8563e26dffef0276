package com.alberio.apm.agent.impl.instrumentation.io;

/**
 * Told once per counting stream: at its end (EOF or close) or at its first I/O error.
 */
public interface WsStreamCompleteListener {

    void streamComplete(WsStreamCompleteEvent event);

    void streamError(WsStreamCompleteEvent event);
}
