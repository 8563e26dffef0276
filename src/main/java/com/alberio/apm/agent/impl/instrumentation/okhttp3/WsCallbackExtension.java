/*
 * Wraps an OkHttp 3 Callback so that asynchronous outcomes reach the transaction state shared with
 * WsCallExtension before the app's callback sees them.
 */
package com.alberio.apm.agent.impl.instrumentation.okhttp3;

import com.alberio.apm.agent.impl.instrumentation.WsTransactionState;
import com.alberio.apm.core.ApmLog;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

/**
 * Hooked call back reference.
 */
@SuppressWarnings("all")
public class WsCallbackExtension implements Callback {

    private WsTransactionState transactionState;

    private Callback delegate;

    WsCallbackExtension(Callback delegate, WsTransactionState transactionState) {

        this.delegate = delegate;

        this.transactionState = transactionState;
    }

    @Override
    public void onFailure(@NotNull Call call, @NotNull IOException e) {
        // Recorded first, then the original exception is forwarded unchanged.
        WsOkHttp3TransactionStateUtil.recordException(transactionState, e);
        delegate.onFailure(call, e);
    }

    @Override
    public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {

        // The app callback receives the possibly replaced response, not necessarily the one OkHttp
        // delivered.
        Response newResponse = checkResponse(response);

        delegate.onResponse(call, newResponse);
    }


    private Response checkResponse(Response response) {

        // Same rule as WsCallExtension.checkResponse, written the other way round. A complete or
        // collecting transaction has WebSocket responses instrumented; any other transaction is
        // ended.
        if (transactionState.isComplete() || transactionState.isEnableCollect()) {
            if (WsOkhttp3Utils.isWebSocketResponse(response)) {
                ApmLog.d("[WSAPM]", "WsCallbackExtension.checkResponse().  Inspecting and instrumenting WebSocketResponse.");
                response = WsOkHttp3TransactionStateUtil.inspectAndInstrumentResponse(getTransactionState(), response);
            }
        } else {
            transactionState.end();
        }

        return response;
    }

    private WsTransactionState getTransactionState() {
        return transactionState;
    }

}
