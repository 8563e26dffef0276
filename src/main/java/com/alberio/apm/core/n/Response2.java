/*
 * Holds a response's status code, content length and header map exactly as they were passed to the
 * constructor.
 */
package com.alberio.apm.core.n;

import java.util.Map;

public final class Response2 {
    public int statusCode;
    private int contentLength;
    private Map<String, String> headers;
    private String message;

    private int getStatusCode() {
        return statusCode;
    }

    private int getContentLength() {
        return contentLength;
    }

    private Map<String, String> getHeaders() {
        return headers;
    }

    private String getMessage() {
        return message;
    }

    /**
     * Stores the header map by reference; message is not assigned here.
     */
    public Response2(int statusCode, int contentLength, Map<String, String> headers) {
        this.statusCode = statusCode;
        this.contentLength = contentLength;
        this.headers = headers;
    }
}
