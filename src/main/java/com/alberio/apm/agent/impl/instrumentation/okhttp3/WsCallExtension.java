/*
 * Wraps an OkHttp 3 Call so that one WsTransactionState follows the request for its whole life.
 * The constructor creates the state if none was given and inspects the original request right
 * away. execute() and enqueue() then set the action id from that state before running the
 * delegate. Synchronous responses and failures are checked here, while enqueue() passes the same
 * state to a WsCallbackExtension, so asynchronous results follow the same rules.
 */
package com.alberio.apm.agent.impl.instrumentation.okhttp3;

import com.alberio.apm.agent.impl.instrumentation.WsTransactionState;
import com.alberio.apm.agent.impl.instrumentation.WsTransactionStateUtil;
import com.alberio.apm.core.ApmLog;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import okio.Timeout;

import org.jetbrains.annotations.NotNull;

/**
 * Hooked call reference.
 */
@SuppressWarnings("all")
public class WsCallExtension implements Call {

    private WsTransactionState transactionState;

    private Request originalRequest;

    private Call delegate;

    WsCallExtension(Request originalRequest, Call delegate, WsTransactionState transactionState) {
        this.originalRequest = originalRequest;
        this.delegate = delegate;
        this.transactionState = transactionState;

        // Ensures the state is non-null before inspectAndInstrument and before execute(),
        // enqueue() and checkResponse read the field.
        if (this.transactionState == null) {
            ensureTransactionState();
        }

        WsOkHttp3TransactionStateUtil.inspectAndInstrument(this.transactionState, originalRequest);
    }


    @NotNull
    @Override
    public Request request() {
        return delegate.request();
    }

    @NotNull
    @Override
    public Response execute() throws IOException {
        // Set before the delegate runs, so the action id is in place for the whole request.
        WsTransactionStateUtil.setActionId(ensureTransactionState());
        try {
            Response response = delegate.execute();
            return checkResponse(response);
        } catch (IOException e) {
            // Recorded, then the same exception is rethrown, so the caller's error handling is
            // unchanged.
            WsOkHttp3TransactionStateUtil.recordException(transactionState, e);
            throw e;
        }
    }

    @Override
    public void enqueue(Callback responseCallback) {
        WsTransactionStateUtil.setActionId(ensureTransactionState());
        // The callback wrapper gets this call's state, so both paths update one transaction.
        delegate.enqueue(new WsCallbackExtension(responseCallback, transactionState));
    }

    @Override
    public void cancel() {
        delegate.cancel();
    }

    @Override
    public boolean isExecuted() {
        return delegate.isExecuted();
    }

    @Override
    public boolean isCanceled() {
        return delegate.isCanceled();
    }

    @Override
    public Timeout timeout() {
        return delegate.timeout();
    }

    @Override
    public Call clone() {
        // Returns the delegate's clone without wrapping it, so the copy carries none of this
        // class's tracking.
        return delegate.clone();
    }

    private Response checkResponse(Response response) {
        // If the transaction is neither complete nor collecting, it is ended and the response is
        // returned as is. Otherwise only a WebSocket response is replaced by the instrumented one,
        // and any other response passes through unchanged.
        if (!transactionState.isComplete() && !transactionState.isEnableCollect()) {
            transactionState.end();
        } else if (WsOkhttp3Utils.isWebSocketResponse(response)) {
            ApmLog.d("[WSAPM]", "WsCallExtension.checkResponse().  Inspecting and instrumenting WebSocketResponse.");
            response = WsOkHttp3TransactionStateUtil.inspectAndInstrumentResponse(ensureTransactionState(), response);
        }
        return response;
    }

    private WsTransactionState ensureTransactionState() {
        if (transactionState == null) {
            transactionState = new WsTransactionState();
        }

        return transactionState;
    }

    /**
     * Gives access to the wrapped call itself.
     */
    public Call getImpl() {
        return delegate;
    }
}
