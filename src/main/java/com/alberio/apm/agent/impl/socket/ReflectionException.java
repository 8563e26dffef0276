/*
 * Unchecked wrapper that the reflective socket delegate uses to carry a failed reflective call out
 * to the socket methods, which convert it.
 */
package com.alberio.apm.agent.impl.socket;

final class ReflectionException
        extends RuntimeException {
    private ReflectionException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    private ReflectionException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * The only constructor visible in the package; with this form the exception's message becomes
     * the cause's toString().
     */
    ReflectionException(Throwable throwable) {
        super(throwable);
    }
}
