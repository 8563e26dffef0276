package com.alberio.apm.core.config;

/**
 * Constants shared with the APM servers.
 */
public final class ApmConstants {

    /**
     * XXTEA key of the configuration and slow-dispatch protocols (request fields and Base64
     * replies); the servers use the same key.
     */
    public static final String appKey = "apm-config-xxtea";

    private ApmConstants() {
    }
}
