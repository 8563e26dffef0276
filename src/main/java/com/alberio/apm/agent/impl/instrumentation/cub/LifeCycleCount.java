/*
 * Keeps, for one object, the lifecycle state it was last seen in and how deeply calls for that
 * state are nested, so callers can act on the outermost entry and exit alone.
 */
package com.alberio.apm.agent.impl.instrumentation.cub;

import java.util.concurrent.atomic.AtomicInteger;

class LifeCycleCount {

    private final AtomicInteger count = new AtomicInteger();
    private State state = State.UNKNOWN;

    // Returns the nesting depth before this entry; the counter restarts when the state changes.
    final int incrementCount(State state) {
        if (state != this.state) {
            count.set(0);
            this.state = state;
        }
        return count.getAndIncrement();
    }

    /**
     * Returns the depth left after this exit, or 0 after a reset when the state differs; enter,
     * enter, exit, exit in one state gives 0, 1, 1, 0.
     */
    final int decrementCount(State state) {
        if (state != this.state) {
            count.set(0);
            this.state = state;
            return 0;
        }
        return count.decrementAndGet();
    }

    public enum State {
        UNKNOWN,
        ON_APP_ATTACH,
        ON_CREATE,
        ON_CREATE_VIEW,
        ON_RESTART,
        ON_START,
        ON_RESUME,
        ON_PAUSE,
        ON_STOP,
        ON_DESTROY_VIEW,
        ON_DESTROY
    }
}
