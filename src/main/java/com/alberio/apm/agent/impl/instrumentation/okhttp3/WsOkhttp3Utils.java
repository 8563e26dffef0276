package com.alberio.apm.agent.impl.instrumentation.okhttp3;

import okhttp3.Request;
import okhttp3.Response;

public final class WsOkhttp3Utils {
    private static final boolean ABOVE_311_TAG_METHOD;

    /**
     * Request.tag(Class) came with OkHttp 3.11. Before it a request had a single untyped tag.
     */
    public static boolean hasAbove311TagMethod() {
        return ABOVE_311_TAG_METHOD;
    }

    /**
     * A WebSocket handshake answer: 101 Switching Protocols with "Upgrade: websocket".
     */
    public static boolean isWebSocketResponse(Response response) {
        return response != null && response.code() == 101
                && "websocket".equalsIgnoreCase(response.header("Upgrade"));
    }

    static {
        boolean hasTagMethod = true;

        try {
            Request.class.getMethod("tag", Class.class);
        } catch (Throwable e) {
            hasTagMethod = false;
        }

        ABOVE_311_TAG_METHOD = hasTagMethod;
    }

}
