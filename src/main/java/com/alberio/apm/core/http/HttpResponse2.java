/*
 * Carries the outcome of one HTTP call: status code, status message, the raw body bytes, and the
 * request body and tag it belongs to. HttpSender fills it through the setters while it performs
 * the request, and readBody keeps the whole response body in memory.
 */
package com.alberio.apm.core.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Http请求响应对象
 */
public final class HttpResponse2 {

    /**
     * 状态码
     */
    protected int statusCode = 0;

    /**
     * 响应消息内容
     */
    protected String message = null;

    /**
     * 自定义TAG
     */
    protected Object tag;

    /**
     * 响应体
     */
    protected byte[] bodyBytes = null;

    /**
     * 本次请求的参数
     */
    protected RequestBody2 request;

    public HttpResponse2() {
        super();
        // Starts at -1 so a response that never reached the network, such as one returned for an
        // empty URL, can be told apart from any real status; reset() instead clears it to 0.
        this.statusCode = -1;
        this.bodyBytes = null;
    }

    private void reset() {
        this.statusCode = 0;
        this.message = null;
        this.bodyBytes = null;
    }

    public final void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public final int getStatusCode() {
        return statusCode;
    }

    public final void setMessage(String message) {
        this.message = message;
    }

    public final String getMessage() {
        return message;
    }

    private Object getTag() {
        return tag;
    }

    public final void setTag(Object tag) {
        this.tag = tag;
    }

    private RequestBody2 getRequest() {
        return request;
    }

    public final void setRequest(RequestBody2 request) {
        this.request = request;
    }

    public final void readBody(InputStream stream) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int readBytes = 0;
        // Copies in 1024-byte chunks until read reports end of stream with -1; the stream is left
        // open for the caller to close.
        while ((readBytes = stream.read(buf, 0, buf.length)) >= 0) {
            bos.write(buf, 0, readBytes);
        }
        bodyBytes = bos.toByteArray();
        bos.close();
    }

    public final byte[] getBodyBytes() {
        return bodyBytes;
    }

    private String getBodyString() {
        String content = null;
        try {
            // Always decodes as UTF-8, whatever charset the server declared.
            content = new String(bodyBytes, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return content;
    }
}
