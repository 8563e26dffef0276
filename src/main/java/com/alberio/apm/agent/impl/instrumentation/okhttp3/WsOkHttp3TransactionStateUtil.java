/*
 * Fills a transaction state from OkHttp 3 requests and responses and then ends it.
 * inspectAndInstrument marks the state as OkHttp 3 and passes the URL and method to the shared
 * helper. inspectAndInstrumentResponse records the status, content type and length, then ends the
 * state. recordException stores an error code and ends the state only if it is not yet complete.
 * Every end goes through finishTransaction, which reports the record from end() unless it is null.
 */
package com.alberio.apm.agent.impl.instrumentation.okhttp3;

import com.alberio.apm.agent.impl.instrumentation.Constants;
import com.alberio.apm.agent.impl.instrumentation.WsTransactionState;
import com.alberio.apm.agent.impl.instrumentation.WsTransactionStateUtil;
import com.alberio.apm.core.ApmLog;
import com.alberio.apm.core.engine.ApmDataReporter;
import com.alberio.apm.core.report.http.TransactionRecord;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * OkHttp 3 specific recording of requests and responses on top of the shared state helpers.
 */
class WsOkHttp3TransactionStateUtil extends WsTransactionStateUtil {

    static void inspectAndInstrument(WsTransactionState state, Request request) {
        // A null request leaves the state untouched apart from the warning, so no HTTP type, URL
        // or method is set.
        if (request == null) {
            ApmLog.w("[WSAPM]", "Missing request");
            return;
        }

        state.setHttpType(Constants.OKHTTP3);
        inspectAndInstrument(state, request.url().toString(), request.method());
    }

    /**
     * Records status, content type and length of the response (the request after redirects comes
     * from its network response), then ends and reports the transaction. The response is
     * returned as it is.
     */
    static Response inspectAndInstrumentResponse(WsTransactionState state, Response response) {
        // -1 marks an unknown length and stays so when neither the body nor the header gives one.
        long contentLength = -1;
        int statusCode;
        String contentType = "unknown";
        // A null response is recorded as status 500 with content type "unknown".
        if (response == null) {
            statusCode = 500;
            ApmLog.w("[WSAPM]", "Missing response");
        } else {
            statusCode = response.code();
            // null for a response served only from cache.
            Response networkResponse = response.networkResponse();
            if (networkResponse != null) {
                String url = networkResponse.request().url().toString();
                state.setUrl(url);
                state.setResTag(networkResponse.header("X-Ws-Request-Id"));
                state.setForwardHttpsInAndroid9(url);
            }

            ResponseBody body = response.body();
            if (body != null) {
                MediaType mediaType = body.contentType();
                if (mediaType != null) {
                    contentType = mediaType.toString();
                }
                // OkHttp returns -1 here when the length is unknown, for example for a chunked
                // body, which sends the code to the header fallback below.
                contentLength = body.contentLength();
            }
            if (contentLength < 0) {
                String contentLengthStr = response.header("Content-Length");
                if (contentLengthStr != null && contentLengthStr.length() > 0) {
                    try {
                        // A header such as "abc" fails to parse here, so contentLength stays -1
                        // and only the warning is logged.
                        contentLength = Long.parseLong(contentLengthStr);
                    } catch (NumberFormatException nfe) {
                        ApmLog.w("[WSAPM]", "Failed to parse content length: " + nfe.toString());
                    }
                }
            }
        }
        inspectAndInstrumentResponse(state, contentType, contentLength, statusCode);

        finishTransaction(state);
        return response;
    }

    static void recordException(WsTransactionState state, Throwable e) {
        // The error code is set even on an already complete state, as long as collection is
        // enabled.
        if (state.isEnableCollect()) {
            setErrorCodeFromException(state, e);
        }
        // An already complete state is not ended or reported a second time here.
        if (state.isComplete()) {
            return;
        }
        finishTransaction(state);
    }

    private static void finishTransaction(WsTransactionState state) {
        TransactionRecord txRecord;
        if ((txRecord = state.end()) != null) {
            ApmDataReporter.getInstance().report(txRecord);
        }
    }
}
