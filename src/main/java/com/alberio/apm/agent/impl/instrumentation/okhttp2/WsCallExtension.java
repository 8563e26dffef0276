/*
 * Wraps an OkHttp 2 call so that each synchronous or asynchronous run is timed and reported as a
 * transaction. cancel and isCanceled go straight to the delegate call that is passed in, and
 * execute and enqueue also run the delegate but share one WsTransactionState with it. The state is
 * prepared first, with the request recorded when collection is on. After a response it is ended
 * only when collection is off. After an IOException it is ended and reported. Asynchronous runs
 * hand the same state to WsCallbackExtension, which does the ending when the callback fires.
 */
package com.alberio.apm.agent.impl.instrumentation.okhttp2;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.alberio.apm.agent.impl.instrumentation.WsTransactionState;
import com.alberio.apm.agent.impl.instrumentation.WsTransactionStateUtil;
import com.alberio.apm.core.engine.ApmDataReporter;
import com.alberio.apm.core.report.http.TransactionRecord;

import java.io.IOException;

public class WsCallExtension extends Call {
    private Call delegate;
    private Request request;

    private WsTransactionState transactionState;

    /**
     * The constructor already calls prepareTransaction, so the request is recorded here and again
     * on each execute or enqueue, and a null state is replaced by a fresh one at this point.
     */
    WsCallExtension(OkHttpClient client, Request originalRequest, Call delegate, WsTransactionState transactionState) {
        super(client, originalRequest);
        this.request = originalRequest;
        this.delegate = delegate;

        this.transactionState = transactionState;

        prepareTransaction();
    }

    @Override
    public Response execute() throws IOException {
        WsTransactionState state = prepareTransaction();
        WsTransactionStateUtil.setActionId(state);
        // An IOException ends and reports the transaction through onException and is then rethrown
        // unchanged, so the caller sees the same failure it would without the wrapper.
        try {

            Response response = delegate.execute();

            return completeOnResponse(response);

        } catch (IOException e) {
            onException(e);

            throw e;
        }
    }

    @Override
    public void enqueue(Callback responseCallback) {

        WsTransactionState state = prepareTransaction();
        WsTransactionStateUtil.setActionId(state);
        // The caller's callback is wrapped together with the same state object, so success or
        // failure reaches the state before the caller is told.
        delegate.enqueue(new WsCallbackExtension(responseCallback, state));
    }

    @Override
    public void cancel() {
        delegate.cancel();
    }

    @Override
    public boolean isCanceled() {
        return delegate.isCanceled();
    }

    /**
     * The state is ended only when it is neither complete nor collecting; with collection on it is
     * left open and the response is returned as is. The record that end() returns is not reported
     * here.
     */
    private Response completeOnResponse(Response response) {

        WsTransactionState state = transactionState;
        if (state.isComplete() || state.isEnableCollect()) {
            return response;
        }
        state.end();

        return response;
    }

    /**
     * Creates the state lazily if none was passed in and stores it in the field, so later calls
     * reuse the same object.
     */
    private WsTransactionState prepareTransaction() {
        WsTransactionState state = transactionState;

        if (state == null) {

            state = new WsTransactionState();
            transactionState = state;

        }
        if (state.isEnableCollect()) {

            WsOkHttp2TransactionStateUtil.recordRequest(state, request);
        }
        return state;
    }

    /**
     * The error code is stored only when collecting. An already complete state is left alone;
     * otherwise end() is called and its record, if non-null, goes to the reporter.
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
