/*
 * Holds one OkHttp ConnectionPool, created on first use. Its size comes from the http.keepAlive,
 * http.keepAliveDuration and http.maxConnections system properties, read once when the class
 * loads. The static block settles both limits and then creates the single instance. get() builds
 * the pool on its first call and returns that same pool afterwards.
 */
package com.alberio.apm.agent.impl.instrumentation.urlconnection;

import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;

/**
 * 连接池管理
 */
public class ConfigAwareConnectionPool {
    private static final ConfigAwareConnectionPool INSTANCE;

    /**
     * 5 * 60 * 1000 = 300000 ms. Used when http.keepAliveDuration is not set.
     */
    private static final long DEFAULT_KEEP_ALIVE_MILLIS = 5 * 60 * 1000;  // 5 minutes


    private static long keepAliveDuration;

    private static int maxConnections;

    private ConnectionPool connectionPool;

    private boolean enabled;

    static {
        String keepAlive = System.getProperty("http.keepAlive");
        String keepAliveDuration =
                System.getProperty("http.keepAliveDuration");
        String maxConnections = System.getProperty("http.maxConnections");
        // A non-numeric property makes parseLong, or parseInt below, throw during class
        // initialisation, and the class then cannot load.
        long keepAliveDurationMs = keepAliveDuration != null ? Long.parseLong(keepAliveDuration) :
                DEFAULT_KEEP_ALIVE_MILLIS;

        ConfigAwareConnectionPool.keepAliveDuration = keepAliveDurationMs;
        // Example: http.keepAlive=false gives 0 idle connections, whatever http.maxConnections
        // says. With neither property set the count is 5. Only an explicit false disables the
        // pool.
        if (keepAlive != null && !Boolean.parseBoolean(keepAlive)) {
            ConfigAwareConnectionPool.maxConnections = 0;
        } else if (maxConnections != null) {
            ConfigAwareConnectionPool.maxConnections =
                    Integer.parseInt(maxConnections);
        } else {
            ConfigAwareConnectionPool.maxConnections = 5;
        }
        INSTANCE = new ConfigAwareConnectionPool();
    }

    public static ConfigAwareConnectionPool getInstance() {
        return INSTANCE;
    }

    /**
     * 获取连接池
     */
    public synchronized ConnectionPool get() {
        if (connectionPool == null) {
            connectionPool = new ConnectionPool(maxConnections, keepAliveDuration, TimeUnit.MILLISECONDS);
        }
        return connectionPool;
    }
}
