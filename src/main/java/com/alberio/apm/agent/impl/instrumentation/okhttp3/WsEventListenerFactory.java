/*
 * Wraps an OkHttp 3 EventListener.Factory so that every listener it creates is wrapped in a
 * WsEventListenerExt.
 */
package com.alberio.apm.agent.impl.instrumentation.okhttp3;

import okhttp3.Call;
import okhttp3.EventListener;

class WsEventListenerFactory implements EventListener.Factory {

    final EventListener.Factory delegate;

    WsEventListenerFactory(EventListener.Factory delegate) {
        this.delegate = delegate;
    }

    private EventListener.Factory getDelegate() {
        return delegate;
    }

    @Override
    public EventListener create(Call call) {
        // The delegate's listener is created first and then wrapped, so it still receives every
        // event.
        EventListener eventListener = delegate.create(call);
        return new WsEventListenerExt(eventListener);
    }
}
