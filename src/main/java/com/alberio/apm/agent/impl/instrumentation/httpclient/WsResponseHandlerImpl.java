/*
 * Wraps an app's ResponseHandler so that each response first goes through the shared state helper,
 * with the transaction state and HttpContext captured at wrap time, before the app's handler gets
 * the result. The handler's return value and any exception it throws reach the caller unchanged.
 */
package com.alberio.apm.agent.impl.instrumentation.httpclient;

import com.alberio.apm.agent.impl.instrumentation.WsTransactionState;
import com.alberio.apm.agent.impl.instrumentation.WsTransactionStateUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.protocol.HttpContext;

/**
 * Response handler wrapper: the response is inspected (status, tags, content type, and a counting
 * entity) before the app's handler reads it.
 */
public final class WsResponseHandlerImpl<T> implements ResponseHandler<T> {

    private final ResponseHandler<T> impl;

    private final WsTransactionState transactionState;

    private final HttpContext context;

    private WsResponseHandlerImpl(ResponseHandler<T> impl, WsTransactionState transactionState, HttpContext context) {
        this.impl = impl;
        this.transactionState = transactionState;
        this.context = context;
    }

    /**
     * The unchecked cast stores a handler of ? extends T as ResponseHandler<T>. The handler only
     * produces values, so what it returns still fits the declared ? extends T result.
     */
    public static <T> ResponseHandler<? extends T> wrap(ResponseHandler<? extends T> impl, WsTransactionState transactionState, HttpContext context) {
        return new WsResponseHandlerImpl<T>((ResponseHandler<T>) impl, transactionState, context);
    }

    @Override
    public T handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
        return impl.handleResponse(WsTransactionStateUtil.inspectAndInstrument(transactionState, response, context));
    }
}
