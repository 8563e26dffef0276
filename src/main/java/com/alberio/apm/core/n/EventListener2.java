package com.alberio.apm.core.n;

/**
 * Per-call listener handed down the interceptor chain.
 */
public abstract class EventListener2 {

    public static final EventListener2 DEFAULT = new EventListener2() {
    };

    /**
     * Every call gets the same listener.
     */
    public static EventListener2.Factory factory(final EventListener2 listener) {
        return new EventListener2.Factory() {
            @Override
            public final EventListener2 create(Call2 call) {
                return listener;
            }
        };
    }

    public interface Factory {
        EventListener2 create(Call2 call);
    }
}
