/*
 * Fills a WsTransactionState from the request and response of either an HttpURLConnection or an
 * Apache HttpClient call, for network monitoring. Request-side methods set the URL, the method and
 * a request tag, schedule a carrier and WAN type lookup on ScheduledRunner, and wrap any request
 * body in WsHttpRequestEntityImpl. Response-side methods record the status, content type, length
 * and response tag. For HttpClient responses, a body is wrapped in WsHttpResponseEntityImpl. The
 * transaction is ended and its record handed to ApmDataReporter at once when there is no body or
 * the status is not 200. The HttpClient paths do nothing when the network switch in ApmCore is
 * off.
 */
package com.alberio.apm.agent.impl.instrumentation;

import android.app.Application;
import android.text.TextUtils;

import com.alberio.apm.agent.impl.instrumentation.httpclient.WsHttpRequestEntityImpl;
import com.alberio.apm.agent.impl.instrumentation.httpclient.WsHttpResponseEntityImpl;
import com.alberio.apm.agent.impl.utils.CrossProcessUtil;
import com.alberio.apm.agent.impl.utils.NetworkErrorCodes;
import com.alberio.apm.core.ApmLog;
import com.alberio.apm.core.config.ApmCore;
import com.alberio.apm.core.engine.ActionIdManager;
import com.alberio.apm.core.engine.ApmDataReporter;
import com.alberio.apm.core.report.http.TransactionRecord;
import com.alberio.apm.core.crypto.DeviceInfo2;
import com.alberio.apm.core.async.ScheduledRunner;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.MessageFormat;
import java.util.TreeMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.RequestLine;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

public class WsTransactionStateUtil {
    /**
     * Once the state has been sent, its method is no longer overwritten and only a warning is
     * logged, but the URL is set either way. Carrier and WAN type are read off the calling thread,
     * so they may land on the state after this returns. With no application in ApmCore they are
     * not set.
     */
    public static void inspectAndInstrument(WsTransactionState state, String url, String httpMethod) {
        state.setUrl(url);
        if (!state.isSent()) {
            state.httpMethod = httpMethod;
        } else {
            ApmLog.w("[WSAPM]", "setHttpMethod(...) called on WsTransactionState in " + state.state.toString() + " state");
        }

        Application application =  ApmCore.getInstance().application;
        if (application != null) {
            ScheduledRunner.execute(new Runnable() {
                @Override
                public void run() {
                    state.setCarrier(DeviceInfo2.getCarrier(application));
                    state.setWanType(DeviceInfo2.getWanType(application));
                }
            });
        }
    }

    /**
     * The request tag comes from the same header that setCrossProcessHeader writes, so it is null
     * unless that header was set before this call.
     */
    static void inspectConnection(WsTransactionState state, HttpURLConnection conn) {
        state.setReqTag(conn.getRequestProperty("X-Ws-APM-Id"));
        state.setHttpType("urlconn");
        inspectAndInstrument(state, conn.getURL().toString(), conn.getRequestMethod());
    }


    /**
     * Stamps a new id from CrossProcessUtil into the request header that inspectConnection later
     * reads back as the request tag.
     */
    public static void setCrossProcessHeader(HttpURLConnection conn) {
        conn.setRequestProperty("X-Ws-APM-Id", CrossProcessUtil.generateId());
    }

    /**
     * A null or empty content type, or a length of zero or less (such as the -1 HttpURLConnection
     * reports when the length is unknown), leaves the earlier value in place. The status code is
     * always set, even when it is 0.
     */
    public static void inspectAndInstrumentResponse(WsTransactionState state, String contentType, long contentLength, int statusCode) {
        if (!TextUtils.isEmpty(contentType)) {
            state.setContentType(contentType);
        }

        if (contentLength > 0) {
            state.setBytesReceived(contentLength);
        }

        state.setStatusCode(statusCode);
    }

    /**
     * Content length and type are read before the try block, so they are recorded even when
     * reading the response code fails; in that case the status stays 0. A failure at any step in
     * the block skips the steps after it.
     */
    static void inspectConnectionResponse(WsTransactionState state, HttpURLConnection conn) {
        int contentLength = conn.getContentLength();
        String contentType = conn.getContentType();
        int statusCode = 0;

        try {
            state.setUrl(conn.getURL().toString());
            state.setResTag(conn.getHeaderField("X-Ws-Request-Id"));
            statusCode = conn.getResponseCode();
        } catch (IOException e) {
            ApmLog.d("[WSAPM]","Failed to retrieve response code due to an I/O exception: " + e.getMessage());
        } catch (NullPointerException e) {
            ApmLog.e("[WSAPM]","Failed to retrieve response code due to underlying (Harmony?) NPE", e);
        }
        inspectAndInstrumentResponse(state, contentType, contentLength, statusCode);
    }

    /**
     * Returns the same request object it was given; only its body entity may be replaced.
     */
    static HttpRequest inspectRequest(WsTransactionState state, final HttpHost host, final HttpRequest request) {
        if (!ApmCore.getInstance().switches.networkEnabled) {
            return request;
        }

        String uriString = null;
        boolean uriIsAbsolute = false;
        final RequestLine requestLine = request.getRequestLine();
        if (requestLine != null) {
            uriString = requestLine.getUri();
            // A scheme separator within the first 10 characters marks an absolute URI
            if (uriString != null && uriString.length() >= 10) {
                uriIsAbsolute = uriString.substring(0, 10).contains("://");
            }

            String fullUrl = null;
            if (!uriIsAbsolute && uriString != null && host != null) {
                final String hostUri = host.toURI();
                fullUrl =  hostUri + ((hostUri.endsWith("/") || uriString.startsWith("/")) ? "" : "/") + uriString;
            } else if (uriIsAbsolute) {
                fullUrl = uriString;
            }

            // With a relative URI and no host, fullUrl stays null and is passed on as the URL.
            inspectAndInstrument(state, fullUrl, requestLine.getMethod());
        }

        // The exception is thrown and caught at once only to give the log entry a stack trace. In
        // that case the body is not wrapped, and the request is still returned unchanged.
        if (state.getUrl() == null || state.httpMethod == null) {
            try {
                throw new Exception("TransactionData constructor was not provided with a valid URL, host or HTTP method");
            } catch (Exception e) {
                ApmLog.e("[WSAPM]",MessageFormat.format("WsTransactionStateUtil.inspectAndInstrument(...) for {0} could not determine request URL or HTTP method [host={1}, requestLine={2}]",
                                request.getClass().getCanonicalName(), host, requestLine), e);
            }
        } else {
            wrapRequestEntity(state, request);
        }

        return request;
    }

    static HttpUriRequest inspectUriRequest(WsTransactionState state, HttpUriRequest request) {
        if (!ApmCore.getInstance().switches.networkEnabled) {
            return request;
        }
        // Unlike inspectRequest, the URI is taken as given, with no host joining or null check.
        inspectAndInstrument(state, request.getURI().toString(), request.getMethod());
        wrapRequestEntity(state, request);
        return request;
    }

    /**
     * The write timestamp is taken when the entity is wrapped, before any body is sent. Requests
     * without a body entity are left as they are.
     */
    private static void wrapRequestEntity(WsTransactionState state, HttpRequest request) {
        state.setLastWriteTimeStamp(System.currentTimeMillis());
        if ((request instanceof HttpEntityEnclosingRequest)) {
            HttpEntityEnclosingRequest eeRequest = (HttpEntityEnclosingRequest) request;
            if (eeRequest.getEntity() != null) {
                eeRequest.setEntity(new WsHttpRequestEntityImpl(eeRequest.getEntity(), state));
            }
        }

    }

    /**
     * Status, response tag and content type come from the response itself; the length comes only
     * from the first Content-length header.
     */
    public static HttpResponse inspectAndInstrument(WsTransactionState tData, final HttpResponse response, HttpContext context) {
        if (!ApmCore.getInstance().switches.networkEnabled) {
            return response;
        }

        tData.setStatusCode(response.getStatusLine().getStatusCode());
        final Header tagId = response.getLastHeader("X-Ws-Request-Id");
        if (tagId != null) {
            tData.setResTag(tagId.getValue());
        }

        final HttpEntity entity = response.getEntity();
        if(entity != null && entity.getContentType() != null) {
            tData.setContentType(entity.getContentType().getValue());
        }

        long contentLength = -1;
        Header[] lengthHeaders = response.getHeaders("Content-length");
        if (lengthHeaders != null && lengthHeaders.length > 0) {
            try {
                // An unparsable value is logged, and the length stays -1, which is then passed to
                // the wrapping entity.
                contentLength = Long.parseLong(lengthHeaders[0].getValue());
                tData.setBytesReceived(contentLength);
            } catch (NumberFormatException nfe) {
                ApmLog.w("[WSAPM]",
                        "Failed to parse content length: " + nfe.toString());
            }
        }

        // With a body and status 200, the transaction is not ended here. Any other status ends it
        // now, even though the wrapped body can still be read. With no body, zero bytes are
        // recorded and the transaction ends at once.
        if (response.getEntity() != null) {
            response.setEntity(new WsHttpResponseEntityImpl(response.getEntity(), tData, contentLength));
            if (response.getStatusLine().getStatusCode() != 200) {
                endTransaction(tData, context);
            }
        } else {
            tData.setBytesReceived(0);
            endTransaction(tData, context);
        }

        return response;
    }

    /**
     * The error type is the message text from "java.net." (or else "javax.net") up to the first
     * colon. For example, "Read java.net.SocketTimeoutException: timeout" gives start 5 and yields
     * "java.net.SocketTimeoutException". Otherwise the class name is used. Throwables that are not
     * Exceptions get only the error code.
     */
    public static void setErrorCodeFromException(WsTransactionState tData, Throwable exception) {
        final int errorCode = NetworkErrorCodes.toErrorCode(exception);
        ApmLog.e("[WSAPM]","WsTransactionStateUtil: Attempting to convert network exception " + exception.getClass().getName() + " to error code is " + errorCode);
        if (exception instanceof Exception) {
            final String information = exception.getMessage();
            if (!TextUtils.isEmpty(information)) {
                int start = information.indexOf("java.net.");
                if (start <= 0) {
                    start = information.indexOf("javax.net");
                }
                final int end = information.indexOf(":");
                if (start > 0 && end > 0 && end > start) {
                    tData.setErrorType(information.substring(start, end));
                } else {
                    tData.setErrorType(exception.getClass().getName());
                }
            } else {
                tData.setErrorType(exception.getClass().getName());
            }
        }
        tData.setErrorCode(errorCode);
    }

    /**
     * An action id already on the state is kept; only a missing one is filled from
     * ActionIdManager's last action id.
     */
    public static void setActionId(WsTransactionState transactionState) {
        if (transactionState == null) {
            return;
        } else if (transactionState.getActionId() == null) {
            ActionIdManager.getInstance();
            transactionState.setActionId(ActionIdManager.getLastActionId());

        }
    }

    /**
     * When collection is enabled, the first-read time is stamped and the request URL is captured
     * from the context before the state is ended. If end() returns null, nothing is reported.
     */
    private static void endTransaction(WsTransactionState transactionState, HttpContext context) {
        if (transactionState.isEnableCollect()) {
            transactionState.setFistReadTimeStamp(System.currentTimeMillis());
            WsHttpClientInstrumentation.captureRequestUrl(transactionState, context);
        }

        TransactionRecord transactionRecord = transactionState.end();
        if (transactionRecord == null) {
            return;
        }

        if (transactionState.isErrorOrFailure()) {
            TreeMap<String,String> customParams = new TreeMap<String,String>();
            customParams.put("content_length", "" + transactionState.getBytesReceived());
        }

        ApmDataReporter.getInstance().report(transactionRecord);
    }
}
