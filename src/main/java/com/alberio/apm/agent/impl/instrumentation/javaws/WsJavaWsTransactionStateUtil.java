/*
 * Writes Java-WebSocket events into the shared transaction state and reports it. The transaction
 * is begun as a GET of the client URL. It is finished by the handshake result, a close reason or
 * an exception, and whichever of these comes first is reported.
 */
package com.alberio.apm.agent.impl.instrumentation.javaws;

import com.alberio.apm.agent.impl.instrumentation.WsTransactionState;
import com.alberio.apm.agent.impl.instrumentation.WsTransactionStateUtil;
import com.alberio.apm.agent.impl.utils.CrossProcessUtil;
import com.alberio.apm.core.engine.ApmDataReporter;
import com.alberio.apm.core.report.http.TransactionRecord;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

class WsJavaWsTransactionStateUtil extends WsTransactionStateUtil {

    /**
     * Tags the state as a WebSocket of this library type before handing the URL to the shared
     * request inspector.
     */
    static void beginClientTransaction(WsTransactionState transactionState, WebSocketClient webSocketClient) {
        // lib type
        transactionState.setHttpType("JavaWS");
        transactionState.setIsWebSocket(true);

        String url = webSocketClient.getURI().toString();
        inspectAndInstrument(transactionState, url, "GET");
    }

    static void finishOnHandshake(WsTransactionState transactionState, ServerHandshake handshakedata) {
        // No content type or body size is known for a handshake, so fixed placeholders go in with
        // the real HTTP status.
        inspectAndInstrumentResponse(transactionState, "unknown", 0L, handshakedata.getHttpStatus());
        endTransaction(transactionState);
    }

    /**
     * A reason without the invalid-status prefix gives -1.
     */
    static void recordCloseError(WsTransactionState transactionState, String reason) {
        transactionState.setErrorCode(parseStatusCode(reason));
        endTransaction(transactionState);
    }

    static void recordException(WsTransactionState transactionState, Exception ex) {
        setErrorCodeFromException(transactionState, ex);

        endTransaction(transactionState);
    }

    /**
     * Reports only while the state is not yet complete. A close or error that follows a handshake
     * already ended leaves that report unchanged.
     */
    private static void endTransaction(WsTransactionState transactionState) {
        if (!transactionState.isComplete()) {
            TransactionRecord record = transactionState.end();
            ApmDataReporter.getInstance().report(record);
        }
    }

    static void recordDnsFailure(String host, WsTransactionState transactionState) {
        CrossProcessUtil.recordDnsAsync(host, transactionState);
    }

    /**
     * Sets the error code parsed from a reason string, in the same way recordCloseError does.
     */
    private static void applyStatusError(WsTransactionState transactionState, String reason) {
        int errorCode = parseStatusCode(reason);
        transactionState.setErrorCode(errorCode);
    }

    /**
     * Reads the three characters just past the prefix and one space, counted from the start of the
     * string, so the reason must begin with the prefix. For example, "Invalid status code
     * received: 404 ..." is compared in lower case, the 29-character prefix gives index 30, and
     * the result is 404. Null, a reason without the prefix, or digits that don't parse give -1.
     */
    private static int parseStatusCode(String reason) {
        String prefix = "Invalid status code received:".toLowerCase();
        if (reason == null) {
            return -1;
        }

        int code = -1;
        String content = reason.toLowerCase();

        if (content.contains(prefix)) {
            int i = prefix.length() + 1;

            try {
                String codeString = content.substring(i, i + 3);
                code = Integer.parseInt(codeString);
            } catch (NumberFormatException ignored) {
            }

        }
        return code;
    }

}
