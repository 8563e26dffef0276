/*
 * OkHttp 2 helpers built on WsTransactionStateUtil. recordRequest marks the state as OKHTTP2 and
 * passes the URL and method to inspectAndInstrument. recordResponse works out the status, size and
 * content type and refreshes the URL and response tag from the network response. It passes these
 * values to inspectAndInstrumentResponse, then ends the state and reports the record.
 * isVersionAtLeast26 reads the OkHttp version from its user agent string to choose how DNS is
 * timed.
 */
package com.alberio.apm.agent.impl.instrumentation.okhttp2;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.internal.Version;
import com.alberio.apm.agent.impl.instrumentation.Constants;
import com.alberio.apm.agent.impl.instrumentation.WsTransactionState;
import com.alberio.apm.agent.impl.instrumentation.WsTransactionStateUtil;
import com.alberio.apm.core.ApmLog;
import com.alberio.apm.core.engine.ApmDataReporter;
import com.alberio.apm.core.report.http.TransactionRecord;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import okio.Buffer;
import okio.BufferedSource;

class WsOkHttp2TransactionStateUtil extends WsTransactionStateUtil {

    static void recordRequest(WsTransactionState state, Request request) {
        // A null request is only logged, and the state gets no http type or URL.
        if (request == null) {
            ApmLog.w("[WSAPM]","Missing request");
            return;
        }

        state.setHttpType(Constants.OKHTTP2);

        String urlString = request.urlString();
        String method = request.method();
        inspectAndInstrument(state, urlString, method);

    }

    static void recordResponse(WsTransactionState state, Response response) {

        long contentLength = 0;
        int statusCode;
        String contentType = "unknown";
        // A missing response is recorded as status 500, with length 0 and type "unknown", and
        // finishTransaction still runs with the null response.
        if (response == null) {
            statusCode = 500;
            ApmLog.w("[WSAPM]","Missing response");
        } else {
            statusCode = response.code();
            contentLength = getContentLength(response);
            Response networkResponse = response.networkResponse();
            // The network response's request holds the URL that was actually sent, which can
            // differ from the original request, for example after a redirect.
            if (networkResponse != null && networkResponse.request() != null) {
                state.setUrl(networkResponse.request().urlString());
                state.setResTag(networkResponse.header("X-Ws-Request-Id"));
                state.setForwardHttpsInAndroid9(networkResponse.request().urlString());
            }

            MediaType mediaType = response.body().contentType();
            if (mediaType != null) {
                contentType = mediaType.toString();
            }
        }
        inspectAndInstrumentResponse(state, contentType, contentLength, statusCode);

        finishTransaction(state, response);

    }

    /**
     * Tries body().contentLength() first, then the Content-length header; -1 means unknown. For
     * example, a body reporting -1 with a header of 1024 gives 1024, while a header of "abc" is
     * logged and the result stays -1.
     */
    private static long getContentLength(Response response) {

        long contentLength = -1;
        if (response != null) {

            if (response.body() != null) {

                try {
                    contentLength = response.body().contentLength();
                } catch (IOException e) {
                    e.printStackTrace();
                    contentLength = -1;
                }
            }
            if (contentLength < 0) {
                String contentLengthStr = response.header("Content-length");

                if (contentLengthStr != null && contentLengthStr.length() > 0) {
                    try {
                        contentLength = Long.parseLong(contentLengthStr);
                    } catch (NumberFormatException nfe) {
                        ApmLog.w("[WSAPM]","Failed to parse content length: " + nfe.toString());
                        contentLength = -1;
                    }
                }
            }

            if (contentLength < 0 && response.body() != null) {
                String contentEncoding = response.header("content-encoding");

                if (contentEncoding == null) {
                    if (response.networkResponse() != null) {
                        contentEncoding = response.networkResponse().header("content-encoding");
                    }

                }
            }
        }
        return contentLength;
    }

    /**
     * A null result from end() means there is nothing to report. For an error or failure with a
     * response, attributes and the body text are gathered. When there is no body, or reading it
     * throws, the response message is used instead. The record is reported whenever end() returns
     * non-null.
     */
    private static void finishTransaction(WsTransactionState state, Response response) {

        TransactionRecord txRecord;
        if ((txRecord = state.end()) != null) {

            if (response != null && state.isErrorOrFailure()) {
                String contentType = response.header("Content-Type");
                Map<String, String> attributes = new TreeMap<>();
                if (contentType != null && contentType.length() > 0) {
                    attributes.put("content_type", contentType);
                }
                attributes.put("content_length", state.getBytesReceived() + "");
                String responseString = null;
                try {
                    if (response.body() != null) {
                        BufferedSource source = response.body().source();
                        if (source != null) {

                            source.request(Long.MAX_VALUE); // Buffer the entire body.

                            Buffer buffer = source.buffer();

                            // Reading from a clone leaves the original buffer unconsumed, so the
                            // body's bytes are still there for the next reader.
                            responseString = buffer.clone().readUtf8();

                        }
                    } else {

                        if (response.message() != null) {
                            ApmLog.w("[WSAPM]","Missing response body, using response message");
                            responseString = response.message();
                        }

                    }
                } catch (Exception e) {
                    if (response.message() != null) {
                        ApmLog.w("[WSAPM]","Missing response body, using response message");
                        responseString = response.message();
                    }
                }

            }
            ApmDataReporter.getInstance().report(txRecord);
        }

    }

    /**
     * Splits the user agent on "/", splits the part after it on ".", and parses the first two
     * numbers. Both tests must pass, major at least 2 and minor at least 6, so x/2.6.0 and x/2.7.1
     * give true and x/2.5.0 gives false. A string with no "/" or no "." throws.
     */
    static boolean isVersionAtLeast26() {
        String agentString = Version.userAgent();
        String[] versionStrArray = agentString.split("/");
        String versionString = versionStrArray[1];
        String[] numArray = versionString.split("\\.");
        int major = Integer.parseInt(numArray[0]);
        int minor = Integer.parseInt(numArray[1]);
        if (major >= 2 && minor >= 6) {
            return true;
        } else {
            return false;
        }
    }
}
