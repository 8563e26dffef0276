/*
 * Wraps the caller's asynchronous OkHttp 2 callback so the shared WsTransactionState is finished
 * before the caller's callback runs. On failure the error code is stored when collection is on,
 * and a state that is not yet complete is ended and its record reported. On a response the state
 * is ended only when collection is off. In both paths the wrapped callback is then invoked with
 * the same arguments.
 */
package com.alberio.apm.agent.impl.instrumentation.okhttp2;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.alberio.apm.agent.impl.instrumentation.WsTransactionState;
import com.alberio.apm.agent.impl.instrumentation.WsTransactionStateUtil;
import com.alberio.apm.core.engine.ApmDataReporter;
import com.alberio.apm.core.report.http.TransactionRecord;

import java.io.IOException;

public class WsCallbackExtension implements Callback {

    private Callback callback;
    private WsTransactionState transactionState;

    public WsCallbackExtension(final Callback delegate, WsTransactionState state) {
        callback = delegate;
        transactionState = state;
    }

    @Override
    public void onFailure(Request request, IOException e) {

        WsTransactionState state = this.transactionState;

        if (state.isEnableCollect()) {
            WsTransactionStateUtil.setErrorCodeFromException(state, e);
        }

        TransactionRecord txRecord;
        // The isComplete check short-circuits, so a complete state is never ended again here and
        // produces no second report.
        if (!state.isComplete() && (txRecord = state.end()) != null) {
            ApmDataReporter.getInstance().report(txRecord);
        }

        callback.onFailure(request, e);
    }

    @Override
    public void onResponse(Response response) throws IOException {

        WsTransactionState state = transactionState;
        // When the state is complete or collecting it is not ended here and the callback gets the
        // response untouched; otherwise end() is called, but its record is not reported.
        if (state.isComplete() || state.isEnableCollect()) {
            callback.onResponse(response);

            return;
        }

        state.end();

        callback.onResponse(response);
    }

    /**
     * Applies the same ending rules as onResponse but returns the response instead of invoking the
     * callback.
     */
    private Response completeOnResponse(Response response) {

        WsTransactionState state = transactionState;
        if (state.isComplete() || state.isEnableCollect()) {
            return response;
        }
        state.end();

        return response;
    }

    private WsTransactionState getTransactionState() {

        return transactionState;
    }

    /**
     * Applies the same ending rules as onFailure, without calling the wrapped callback.
     */
    private void onException(Exception e) {

        WsTransactionState state = transactionState;

        if (state.isEnableCollect()) {

            WsTransactionStateUtil.setErrorCodeFromException(state, e);
        }
        if (state.isComplete()) {
            return;
        }
        TransactionRecord txRecord;
        if ((txRecord = state.end()) != null) {
            ApmDataReporter.getInstance().report(txRecord);
        }
    }
}
