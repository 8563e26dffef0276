/*
 * Wraps an app's WebSocketListener so the WebSocket handshake is recorded in a transaction. The
 * constructor makes a transaction if none is passed and instruments the request straight away.
 * onOpen and onFailure run the response through inspectAndInstrumentResponse and forward the
 * returned response. When a failure has no response, they record the throwable instead. Message
 * and closing callbacks are forwarded untouched. A null wrapped listener is allowed: each callback
 * then skips the forward.
 */
package com.alberio.apm.agent.impl.instrumentation.okhttp3;

import com.alberio.apm.agent.impl.instrumentation.WsTransactionState;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * okhttp3的WebSocket监听器
 */
public class WsWebSocketListenerExt extends WebSocketListener {
    /**
     * Never null after construction, because the constructor creates one when none is given.
     */
    private WsTransactionState transactionState;
    private Request request;
    private WebSocketListener listener;

    WsWebSocketListenerExt(Request request, WebSocketListener listener, WsTransactionState transactionState) {
        this.request = request;
        this.listener = listener;
        this.transactionState = transactionState;
        if (this.transactionState == null) {
            this.transactionState = new WsTransactionState();
        }
        // Runs when the listener is built, before OkHttp can call any callback, so the request is
        // recorded before onOpen or onFailure.
        WsOkHttp3TransactionStateUtil.inspectAndInstrument(this.transactionState, this.request);
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        // The response is replaced with the util's return value, so the wrapped listener receives
        // that result rather than the original.
        response = WsOkHttp3TransactionStateUtil.inspectAndInstrumentResponse(transactionState, response);
        if (listener != null) {
            listener.onOpen(webSocket, response);
        }
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        // OkHttp may pass a null response when the failure comes before any reply. Only then is
        // the throwable recorded on its own.
        if (response != null) {
            response = WsOkHttp3TransactionStateUtil.inspectAndInstrumentResponse(transactionState, response);
        } else {
            WsOkHttp3TransactionStateUtil.recordException(transactionState, t);
        }
        if (listener != null) {
            listener.onFailure(webSocket, t, response);
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        // Text and binary frames are passed on without being counted in the transaction.
        if (listener != null) {
            listener.onMessage(webSocket, text);
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        if (listener != null) {
            listener.onMessage(webSocket, bytes);
        }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        if (listener != null) {
            listener.onClosing(webSocket, code, reason);
        }
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        if (listener != null) {
            listener.onClosed(webSocket, code, reason);
        }
    }
}
