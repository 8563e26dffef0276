/*
 * Stands in for each Apache HttpClient execute overload. Each one first asks WsHttpCollectEngine
 * whether the request-line URI is collected; if not, it restores the client's original SSL socket
 * factory and calls straight through. Otherwise it builds a WsTransactionState and may route the
 * request through a ProxyRouter proxy. It then tags the request with an id header and a DNS
 * lookup, runs it, and stamps the first-read time and the final URL taken from the HttpContext. On
 * API levels below 27 (O_MR1) the https scheme's socket factory is swapped by reflection on the
 * client's shared SchemeRegistry, so that state persists between calls on the same client.
 */
package com.alberio.apm.agent.impl.instrumentation;

import android.app.Application;
import android.os.Build;
import android.text.TextUtils;

import com.alberio.apm.agent.impl.instrumentation.httpclient.WsResponseHandlerImpl;
import com.alberio.apm.agent.impl.socket.WsSSLSocketFactory;
import com.alberio.apm.agent.impl.socket.WsSSLSocketFactory14;
import com.alberio.apm.agent.impl.utils.CrossProcessUtil;
import com.alberio.apm.agent.impl.utils.ReflectUtil;
import com.alberio.apm.core.ApmLog;
import com.alberio.apm.core.loader.AccHeaderProvider;
import com.alberio.apm.core.loader.ProxyConfig;
import com.alberio.apm.core.loader.ProxyRouter;
import com.alberio.apm.core.config.ApmCore;
import com.alberio.apm.core.crypto.DeviceInfo2;
import com.alberio.apm.core.engine.ApmDataReporter;
import com.alberio.apm.core.report.http.TransactionRecord;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.RedirectLocations;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public final class WsHttpClientInstrumentation {
    /**
     * Overload with an explicit host and context. The proxy is set up before the request is
     * wrapped, so any accelerator headers are already on the request when the id header is added.
     * The response is inspected here directly, before finishState reads the executed request from
     * the context.
     */
    public static HttpResponse execute(HttpClient delegate, HttpHost host, HttpRequest request, HttpContext context) throws IOException {
        // For the host overloads the request-line URI can be a bare path such as "/a"; it is
        // non-empty, so it is still tested against the URL filters.
        if (!WsHttpCollectEngine.getInstance().enableSingleNetworkCollect(request.getRequestLine().getUri())){
            // Restoring here matters because an earlier collected call on the same client may have
            // left the wrapping factory installed in its scheme registry.
            updateSocketFactory(delegate, false);
            return delegate.execute(host, request, context);
        }

        WsTransactionState transactionState = new WsTransactionState();
        try {
            boolean isProxy = setupHttpClientProxy(delegate, request);
            transactionState.setIsProxy(isProxy);
            HttpRequest requestWrapper = wrapHostRequest(delegate, host, request, transactionState);
            HttpResponse response = delegate.execute(host, requestWrapper, context);
            HttpResponse response1 = WsTransactionStateUtil.inspectAndInstrument(transactionState, response, context);
            finishState(transactionState, context);
            return response1;
        } catch (IOException e) {
            finishState(transactionState, context);
            reportError(transactionState, e);
            throw e;
        }
    }

    /**
     * Handler overload. The caller's handler is wrapped by WsResponseHandlerImpl with the state
     * and context, so no inspectAndInstrument call is made here; finishState runs after the
     * delegate, and with it the handler, has returned.
     */
    public static  <T> T execute(HttpClient delegate, HttpHost host, HttpRequest request, ResponseHandler<? extends T> resp, HttpContext context) throws IOException, ClientProtocolException {
        if (!WsHttpCollectEngine.getInstance().enableSingleNetworkCollect(request.getRequestLine().getUri())){
            updateSocketFactory(delegate, false);
            return delegate.execute(host, request, resp, context);
        }

        WsTransactionState transactionState = new WsTransactionState();
        try {
            boolean isProxy = setupHttpClientProxy(delegate, request);
            transactionState.setIsProxy(isProxy);
            HttpRequest requestWrapper = wrapHostRequest(delegate, host, request, transactionState);
            ResponseHandler<? extends T> respWrapper = wrapResponseHandler(resp, transactionState, context);
            T response = delegate.execute(host, requestWrapper, respWrapper, context);
            finishState(transactionState, context);

            return response;
        } catch (ClientProtocolException e){
            finishState(transactionState, context);
            reportError(transactionState, e);
            throw e;
        } catch (IOException e) {
            finishState(transactionState, context);
            reportError(transactionState, e);
            throw e;
        }
    }

    public static <T> T execute(HttpClient delegate, HttpHost host, HttpRequest request, ResponseHandler<? extends T> resp) throws IOException, ClientProtocolException {
        if (!WsHttpCollectEngine.getInstance().enableSingleNetworkCollect(request.getRequestLine().getUri())){
            updateSocketFactory(delegate, false);
            return delegate.execute(host, request, resp);
        }

        WsTransactionState transactionState = new WsTransactionState();
        // A fresh context is created so that the client records the executed request and any
        // redirect locations where captureRequestUrl can read them. For the same reason the
        // collected path calls the delegate's context-taking overload.
        HttpContext context = new BasicHttpContext();
        try {
            boolean isProxy = setupHttpClientProxy(delegate, request);
            transactionState.setIsProxy(isProxy);
            HttpRequest requestWrapper = wrapHostRequest(delegate, host, request, transactionState);
            ResponseHandler<? extends T> respWrapper = wrapResponseHandler(resp, transactionState, context);
            T response = delegate.execute(host, requestWrapper, respWrapper, context);
            finishState(transactionState, context);

            return response;
        } catch (ClientProtocolException e) {
            finishState(transactionState, context);
            reportError(transactionState, e);
            throw e;
        } catch (IOException e) {
            finishState(transactionState, context);
            reportError(transactionState, e);
            throw e;
        }
    }

    /**
     * Host overload without a context; it builds its own BasicHttpContext for the same reason as
     * the handler overload above.
     */
    public static HttpResponse execute(HttpClient delegate, HttpHost host, HttpRequest request) throws IOException {
        if (!WsHttpCollectEngine.getInstance().enableSingleNetworkCollect(request.getRequestLine().getUri())){
            updateSocketFactory(delegate, false);
            return delegate.execute(host, request);
        }

        WsTransactionState transactionState = new WsTransactionState();
        HttpContext context = new BasicHttpContext();
        try {
            boolean isProxy = setupHttpClientProxy(delegate, request);
            transactionState.setIsProxy(isProxy);
            HttpRequest requestWrapper = wrapHostRequest(delegate, host, request, transactionState);
            HttpResponse response = delegate.execute(host, requestWrapper, context);
            HttpResponse response1 = WsTransactionStateUtil.inspectAndInstrument(transactionState, response, context);
            finishState(transactionState, context);

            return response1;
        } catch (IOException e) {
            finishState(transactionState, context);
            reportError(transactionState, e);
            throw e;
        }
    }

    /**
     * URI overloads differ from the host ones only in wrapping through wrapUriRequest, which
     * inspects the request without a separate HttpHost.
     */
    public static HttpResponse execute(HttpClient delegate, HttpUriRequest request, HttpContext context) throws IOException {
        if (!WsHttpCollectEngine.getInstance().enableSingleNetworkCollect(request.getRequestLine().getUri())){
            updateSocketFactory(delegate, false);
            return delegate.execute(request, context);
        }

        WsTransactionState transactionState = new WsTransactionState();
        try {
            boolean isProxy = setupHttpClientProxy(delegate, request);
            transactionState.setIsProxy(isProxy);
            // setupHttpClientProxy has already run on the unwrapped request, so proxy headers and
            // the id header end up on the same object.
            HttpUriRequest requestWrapper = wrapUriRequest(delegate, request, transactionState);
            HttpResponse response = delegate.execute(requestWrapper, context);
            HttpResponse response1 = WsTransactionStateUtil.inspectAndInstrument(transactionState, response, context);
            finishState(transactionState, context);

            return response1;
        } catch (IOException e) {
            finishState(transactionState, context);
            reportError(transactionState, e);
            throw e;
        }
    }

    public static  <T> T execute(HttpClient delegate, HttpUriRequest request, ResponseHandler<? extends T> resp, HttpContext context) throws IOException, ClientProtocolException {
        if (!WsHttpCollectEngine.getInstance().enableSingleNetworkCollect(request.getRequestLine().getUri())){
            updateSocketFactory(delegate, false);
            return delegate.execute(request, resp, context);
        }

        WsTransactionState transactionState = new WsTransactionState();
        try {
            boolean isProxy = setupHttpClientProxy(delegate, request);
            transactionState.setIsProxy(isProxy);
            HttpUriRequest requestWrapper = wrapUriRequest(delegate, request, transactionState);
            ResponseHandler<? extends T> respWrapper = wrapResponseHandler(resp, transactionState, context);
            T response = delegate.execute(requestWrapper, respWrapper, context);
            finishState(transactionState, context);

            return response;
        } catch (ClientProtocolException e) {
            finishState(transactionState, context);
            reportError(transactionState, e);
            throw e;
        } catch (IOException e) {
            finishState(transactionState, context);
            reportError(transactionState, e);
            throw e;
        }
    }

    public static <T> T execute(HttpClient delegate, HttpUriRequest request, ResponseHandler<? extends T> resp) throws IOException, ClientProtocolException {
        if (!WsHttpCollectEngine.getInstance().enableSingleNetworkCollect(request.getRequestLine().getUri())){
            updateSocketFactory(delegate, false);
            return delegate.execute(request, resp);
        }

        WsTransactionState transactionState = new WsTransactionState();
        HttpContext context = new BasicHttpContext();
        try {
            boolean isProxy = setupHttpClientProxy(delegate, request);
            transactionState.setIsProxy(isProxy);
            HttpUriRequest requestWrapper = wrapUriRequest(delegate, request, transactionState);
            ResponseHandler<? extends T> respWrapper = wrapResponseHandler(resp, transactionState, context);
            T response = delegate.execute(requestWrapper, respWrapper, context);
            finishState(transactionState, context);

            return response;
        } catch (ClientProtocolException e) {
            finishState(transactionState, context);
            reportError(transactionState, e);
            throw e;
        } catch (IOException e) {
            finishState(transactionState, context);
            reportError(transactionState, e);
            throw e;
        }
    }

    /**
     * Here finishState runs before inspectAndInstrument, so the first-read timestamp is taken
     * before the response is inspected, unlike the other overloads.
     */
    public static HttpResponse execute(HttpClient delegate, HttpUriRequest request) throws IOException {
        if (!WsHttpCollectEngine.getInstance().enableSingleNetworkCollect(request.getRequestLine().getUri())){
            updateSocketFactory(delegate, false);
            return delegate.execute(request);
        }

        WsTransactionState transactionState = new WsTransactionState();
        HttpContext context = new BasicHttpContext();
        try {
            boolean isProxy = setupHttpClientProxy(delegate, request);
            transactionState.setIsProxy(isProxy);
            HttpUriRequest requestWrapper = wrapUriRequest(delegate, request, transactionState);
            HttpResponse response = delegate.execute(requestWrapper, context);
            finishState(transactionState, context);
            return WsTransactionStateUtil.inspectAndInstrument(transactionState, response, context);
        } catch (IOException e) {
            finishState(transactionState, context);
            reportError(transactionState, e);
            throw e;
        }
    }

    /**
     * Only states marked for collection get a first-read timestamp and a URL. The method is called
     * on both the success and the failure paths, so an error transaction still carries the URL
     * that was actually requested.
     */
    private static void finishState(WsTransactionState transactionState, HttpContext context) {
        if (transactionState.isEnableCollect()) {
            transactionState.setFistReadTimeStamp(System.currentTimeMillis());
            captureRequestUrl(transactionState, context);
        }
    }

    static void captureRequestUrl(WsTransactionState transactionState, HttpContext context) {
        if (context != null && transactionState != null) {
            HttpUriRequest lastRequest = (HttpUriRequest) context.getAttribute(
                    ExecutionContext.HTTP_REQUEST);
            if (lastRequest != null) {
                try {
                    String realUri;
                    RedirectLocations redirectLocations = (RedirectLocations) context.getAttribute(
                            "http.protocol.redirect-locations");
                    // The redirects the client followed are stored under this context key; when no
                    // redirect happened the attribute is absent and the branch below is used.
                    List<URI> uris = redirectLocations != null ? followedRedirects(redirectLocations) : null;
                    if (uris != null && !uris.isEmpty()) {
                        // The last entry of the ordered list is the final hop of the redirect
                        // chain.
                        URI realUrl = uris.get(uris.size() - 1);
                        realUri = realUrl.toString();
                    } else {
                        // getDeclaredField looks only at the runtime class itself; if it declares
                        // no "original" field, NoSuchFieldException is thrown, swallowed below,
                        // and the URL is left unset.
                        Field field = lastRequest.getClass().getDeclaredField("original");
                        field.setAccessible(true);
                        Object original = field.get(lastRequest);
                        // A null original records an empty URL; an original of another request type
                        // records nothing.
                        if (original != null && !(original instanceof HttpRequestBase)) {
                            return;
                        }
                        realUri = original != null ? ((HttpRequestBase) original).getURI().toString() : "";
                    }
                    transactionState.setUrl(realUri);
                    transactionState.setForwardHttpsInAndroid9(realUri);
                } catch (NoSuchFieldException e) {
                    // ignore
                } catch (IllegalAccessException e) {
                    // ignore
                } catch (InvocationTargetException e) {
                    // Raised only by ReflectUtil inside followedRedirects.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The redirect targets in the order they were followed (HttpClient 4.1 and later keep them in
     * the list "all"), or null where only the unordered HashSet "uris" is kept (Android's bundled
     * copy): its last element is no final URL, so the executed request's own URL is used instead.
     */
    private static List<URI> followedRedirects(RedirectLocations redirectLocations)
            throws IllegalAccessException, InvocationTargetException {
        try {
            return (List<URI>) ReflectUtil.getFieldValueByName(redirectLocations, "all");
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    /**
     * Ends the state and hands it to ApmDataReporter. A state that already reports itself complete
     * is skipped, so it is not reported a second time. The error code is derived from the
     * exception only for collected states, but end() is called either way; a null record from
     * end() means nothing is sent.
     */
    private static void reportError(WsTransactionState state1, Exception e) {
        if (state1.isComplete()) {
            return;
        }
        if(state1.isEnableCollect()) {
            WsTransactionStateUtil.setErrorCodeFromException(state1, e);
        }

        TransactionRecord httpTransaction;
        httpTransaction = state1.end();

        if(httpTransaction == null) {
            return;
        }
        ApmDataReporter.getInstance().report(httpTransaction);
    }

    /**
     * instrumentRequest returns the object it was given, so the cast back to HttpUriRequest holds.
     */
    private static HttpUriRequest wrapUriRequest(HttpClient delegate, HttpUriRequest request1, WsTransactionState transactionState) {
        HttpRequest request = instrumentRequest(delegate, request1, transactionState);
        request = WsTransactionStateUtil.inspectUriRequest(transactionState, (HttpUriRequest) request);
        return (HttpUriRequest) request;
    }

    private static HttpRequest wrapHostRequest(HttpClient delegate, HttpHost host, HttpRequest request1, WsTransactionState transactionState) {
        HttpRequest request = instrumentRequest(delegate, request1, transactionState);
        request = WsTransactionStateUtil.inspectRequest(transactionState, host, request);
        return request;
    }

    private static HttpResponse instrumentResponse(HttpResponse resp, WsTransactionState transactionState, HttpContext context) {
        return WsTransactionStateUtil.inspectAndInstrument(transactionState, resp, context);
    }

    private static <T> ResponseHandler<? extends T> wrapResponseHandler(ResponseHandler<? extends T> responseHandler, WsTransactionState transactionState, HttpContext context) {
        ResponseHandler respWrapper = WsResponseHandlerImpl.wrap(responseHandler, transactionState, context);
        return respWrapper;
    }

    /**
     * Prepares one collected request and returns it. An empty request-line URI returns the request
     * untouched, with no type, id or header set. Collection is re-evaluated here and drives
     * whether the socket factory is wrapped or restored. The host is then parsed from the URI. A
     * bare path such as "/api" has no protocol, so new URL throws, host stays null, and the
     * request goes out without a DNS record or an X-Ws-APM-Id header.
     */
    private static HttpRequest instrumentRequest(HttpClient delegate, HttpRequest request1, WsTransactionState transactionState) {
        HttpRequest request = request1;
        String uri = request.getRequestLine().getUri();
        if (TextUtils.isEmpty(uri)) {
            return request;
        }
        transactionState.setEnableCollect(WsHttpCollectEngine.getInstance().enableSingleNetworkCollect(uri));

        if (transactionState.isEnableCollect()) {
            // From API 27 on, updateSocketFactory makes no change when enabling, so the call is
            // skipped there.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
                updateSocketFactory(delegate, true);
            }
        } else {
            // 不采集此次请求时还原原始的socket.factory
            updateSocketFactory(delegate, false);
        }
        // Inspect and instrument Http request
        transactionState.setHttpType(Constants.HTTPCLIENT);
        WsTransactionStateUtil.setActionId(transactionState);
        String host = null;
        try {
            host = new URL(uri).getHost();
        } catch (MalformedURLException e) {
            ApmLog.e("[WSAPM]", e.getMessage() + uri);
            transactionState.setUrl(uri);

            // The URL, carrier and network type are filled in here because this request may be
            // reported as an error immediately below.
            Application context = ApmCore.getInstance().application;
            if(context != null) {
                transactionState.setCarrier(DeviceInfo2.getCarrier(context));
                transactionState.setWanType(DeviceInfo2.getWanType(context));
            }

            // A malformed absolute URI is reported as an error transaction here; a relative path,
            // usual when the host is passed separately, is not. The request is still returned and
            // executed.
            if (!uri.startsWith("/")) {
                reportError(transactionState, e);
            }
            e.printStackTrace();
        }

        // TextUtils.isEmpty is also true for null, the value left by a malformed URI.
        if(TextUtils.isEmpty(host)) {
            return request;
        }
        // The same generated id goes onto the outgoing header and into the state, so the two can
        // be matched up.
        CrossProcessUtil.recordDnsAsync(host, transactionState);
        String reqTag = CrossProcessUtil.generateId();
        request.addHeader("X-Ws-APM-Id", reqTag);
        transactionState.setReqTag(reqTag);
        return request;
    }

    /**
     * Same effect as the enabling branch in instrumentRequest: the wrapping factory is installed
     * only below API 27.
     */
    private static void setupSslSocketFactory(HttpClient delegate) {
        // 用代理包装SSLSocketFactory
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            updateSocketFactory(delegate, true);
        }
    }
    /*
     * 将httpclient提供的socket.factory替换为包装了原始factory的代理对象，或还原为原始factory。
     */
    private static void updateSocketFactory(HttpClient delegate, boolean enableCollect) {
        // Swaps, in place, the javax factory held in the "socketfactory" field of the client's
        // https scheme factory. Enabling wraps it: in WsSSLSocketFactory14 below API 19 (KITKAT),
        // in WsSSLSocketFactory from 19 to 26, and not at all from 27. Disabling unwraps to the
        // stored delegate when there is one. The instanceof checks make repeated calls idempotent,
        // so factories are never nested twice. The change lands in the client's shared
        // SchemeRegistry and affects every request made on that client.
        try {
            ClientConnectionManager connectionManager = delegate.getConnectionManager();
            SchemeRegistry schemeRegistry = connectionManager.getSchemeRegistry();
            Scheme https = schemeRegistry.getScheme("https");
            SocketFactory sslSocketFactory = https.getSocketFactory();
            // Only Apache's SSLSocketFactory and its subclasses are touched; any other https
            // socket factory is left as it is.
            if (sslSocketFactory instanceof SSLSocketFactory) {
                try {
                    Field socketFactory = ReflectUtil.findField(sslSocketFactory.getClass(), "socketfactory");
                    javax.net.ssl.SSLSocketFactory delegateFactory = (javax.net.ssl.SSLSocketFactory) ReflectUtil.getFieldValue(socketFactory, sslSocketFactory);

                    if (enableCollect) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            if (!(delegateFactory instanceof WsSSLSocketFactory14)) {
                                socketFactory.set(sslSocketFactory, new WsSSLSocketFactory14(delegateFactory));
                            }
                        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
                            if (!(delegateFactory instanceof WsSSLSocketFactory)) {
                                socketFactory.set(sslSocketFactory, new WsSSLSocketFactory(delegateFactory));
                            }
                        }
                    } else {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            if ((delegateFactory instanceof WsSSLSocketFactory14) && ((WsSSLSocketFactory14)delegateFactory).getDelegate() != null) {
                                socketFactory.set(sslSocketFactory, ((WsSSLSocketFactory14)delegateFactory).getDelegate());
                            }
                        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1){
                            if ((delegateFactory instanceof WsSSLSocketFactory) && ((WsSSLSocketFactory)delegateFactory).getDelegate() != null) {
                                socketFactory.set(sslSocketFactory, ((WsSSLSocketFactory)delegateFactory).getDelegate());
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ApmLog.e("[WSAPM]", "socket could not collect because SSLSocketFactory proxy failed");
                }
            }
        } catch (Throwable t) {
            ApmLog.e("[WSAPM]", "httpclient get sslSocketFactory field failed");
        }
    }

    /**
     * Returns whether the request goes out through a proxy. The request-line URI must parse as an
     * absolute URL; a bare path throws, and the method returns false without touching the client
     * params. If the client's default proxy matches ProxyRouter's bind address, it is kept when a
     * proxy is found and cleared when none is. A default proxy that does not match the bind
     * address is left alone and the result is false. With no default proxy, the found proxy's
     * address is installed, e.g. port 8080 becomes an HttpHost on that port.
     */
    private static boolean setupHttpClientProxy(HttpClient httpClient, HttpRequest request){
        if(httpClient == null || request == null){
            return false;
        }

        ProxyConfig proxy;
        URL url;
        try {
            String urlString = request.getRequestLine().getUri();
            url = new URL(urlString);
            proxy = ProxyRouter.getInstance().findProxy(url);
        } catch (Exception e) {
            ApmLog.e("[WSAPM]", "setupHttpClientProxy error : " + e.getMessage(), e);
            return false;
        }

        HttpParams params = httpClient.getParams();
        Object proxyDefault = params.getParameter(ConnRoutePNames.DEFAULT_PROXY);
        if (proxyDefault != null) {
            HttpHost httpHost = (HttpHost) proxyDefault;
            if (ProxyRouter.getInstance().matchesBind(httpHost.getHostName(), httpHost.getPort())) {
                if (proxy == null) {
                    // The default proxy is a client-wide parameter, so clearing it also sends
                    // later requests on this client directly.
                    params.setParameter(ConnRoutePNames.DEFAULT_PROXY, null);
                    return false;
                } else {
                    // Accelerator headers are added only for an enabled config; a disabled one
                    // still counts as proxied and returns true.
                    if (proxy.enabled) {
                        applyAccHeaders(request, url);
                    }
                    return true;
                }
            }
        } else {
            if (proxy != null) {
                InetSocketAddress address = (InetSocketAddress) proxy.proxy.address();
                params.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(address.getHostName(), address.getPort()));
                if (proxy.enabled) {
                    applyAccHeaders(request, url);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Each header first removes any existing headers of the same name, so applying the headers
     * twice leaves one copy of each. Any failure is logged and the request proceeds without them.
     */
    private static void applyAccHeaders(HttpRequest request, URL url) {
        try {
            Map<String, String> headers = AccHeaderProvider.buildHeaders(url.toString());
            if (headers.isEmpty()) {
                return;
            }

            for (Map.Entry<String, String> entry : headers.entrySet()) {
                request.removeHeaders(entry.getKey());
                request.addHeader(entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            ApmLog.e("[WSAPM]", "httpClient setAccRequestHead error: " + e.getMessage(), e);
        }
    }
}
