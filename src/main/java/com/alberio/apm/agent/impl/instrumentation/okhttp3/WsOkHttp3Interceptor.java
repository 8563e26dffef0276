package com.alberio.apm.agent.impl.instrumentation.okhttp3;

import com.alberio.apm.agent.impl.instrumentation.WsTransactionState;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Application interceptor that restarts the clock of each collected request when it runs and
 * wraps its response body, which ends and reports the transaction once read or closed.
 */
class WsOkHttp3Interceptor implements Interceptor {

    WsOkHttp3Interceptor() {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Object tag = WsOkhttp3Utils.hasAbove311TagMethod() ? request.tag(WsTransactionState.class) : request.tag();
        if (!(tag instanceof WsTransactionState) || !((WsTransactionState) tag).isEnableCollect()) {
            return chain.proceed(request);
        }
        WsTransactionState state = (WsTransactionState) tag;

        // Time spent queued before this point is excluded.
        state.resetStartTimeStamp(System.currentTimeMillis());
        state.setLastWriteTimeStamp(System.currentTimeMillis());
        Response response = chain.proceed(request);
        if (state.getFistReadTimeStamp() <= 0) {
            state.setFistReadTimeStamp(System.currentTimeMillis());
        }

        // A WebSocket handshake keeps its response: the listener wrapper records it.
        if (WsOkhttp3Utils.isWebSocketResponse(response) || response.body() == null) {
            return response;
        }
        return response.newBuilder().body(new WsPrebufferedResponseBody(response.body(), state, response)).build();
    }
}
