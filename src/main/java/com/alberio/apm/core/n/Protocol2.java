/*
 * Protocols a connection may speak; only HTTP/1.1, printed as "http/1.1".
 */
package com.alberio.apm.core.n;

public enum Protocol2 {
    HTTP_1_1("http/1.1");

    private final String protocol;

    Protocol2(String protocol) {
        this.protocol = protocol;
    }

    @Override
    public final String toString() {
        return protocol;
    }
}
