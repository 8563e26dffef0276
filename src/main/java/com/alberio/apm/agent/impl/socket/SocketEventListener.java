/*
 * Callback interface with three no-argument hooks: start, finish and error.
 */
package com.alberio.apm.agent.impl.socket;

public interface SocketEventListener {
    void onStart();
    void onFinish();
    void onError();
}
