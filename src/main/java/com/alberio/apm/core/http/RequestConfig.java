/*
 * Holds the per-request settings HttpSender reads: method, millisecond timeouts, headers, cache
 * use and retry limit.
 */
package com.alberio.apm.core.http;

import java.util.HashMap;
import java.util.Map;

/**
 * 请求时含有的配置项
 */
public final class RequestConfig {

    /**
     * HttpSender treats a POST without a body as nothing to send, and GET as the only method
     * without output.
     */
    public static final String METHOD_POST = "POST";
    public static final String METHOD_GET = "GET";

    /**
     * 连接超时
     */
    public int connectTimeout = 10000;

    /**
     * 读取超时
     */
    public int readTimeout = 10000;

    /**
     * 请求类型
     */
    public String method = METHOD_POST;

    /**
     * header头
     */
    public Map<String, String> headers;

    /**
     * 是否使用缓存
     */
    public boolean useCaches = false;

    /**
     * 最大重连次数
     */
    public int maxRetries = 0;

    /**
     * Builds the same defaults as create(): POST, 10-second timeouts, no caching, no retries and
     * three headers, including a JSON content type.
     */
    private static RequestConfig createDefault() {
        RequestConfig b = new RequestConfig();
        b.method = RequestConfig.METHOD_POST;
        b.connectTimeout = 10000;
        b.readTimeout = 10000;
        b.useCaches = false;
        b.maxRetries = 0;
        b.headers = new HashMap<>();
        b.headers.put("accept", "*/*");
        b.headers.put("Charset", "UTF-8");
        b.headers.put("Content-Type", "application/json");
        return b;
    }

    public static RequestConfig create() {
        RequestConfig b = new RequestConfig();
        b.method = RequestConfig.METHOD_POST;
        b.connectTimeout = 10000;
        b.readTimeout = 10000;
        b.useCaches = false;
        b.maxRetries = 0;
        // Each call gets its own mutable map, so headers added to one config never leak into
        // another; HttpSender needs this map to be non-null.
        b.headers = new HashMap<>();
        b.headers.put("accept", "*/*");
        b.headers.put("Charset", "UTF-8");
        b.headers.put("Content-Type", "application/json");
        return b;
    }
}
