/*
 * Sends one RequestBody2 over HttpURLConnection to the url field, using the timeouts, method,
 * headers and retry limit of the RequestConfig given at construction, and returns the result as an
 * HttpResponse2. send runs on the calling thread, while the async variants hand the same call to a
 * shared cached thread pool. Each attempt opens a fresh connection, writes the body's content,
 * reads the response body only on status 200, maps common network exceptions to its own codes and
 * then disconnects. shouldRetry decides whether to sleep a second and try again, and the attempt
 * count is kept on the body object itself.
 */
package com.alberio.apm.core.http;

import android.text.TextUtils;

import com.alberio.apm.core.ApmLog;

import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

/**
 * Http请求执行器
 */
public final class HttpSender {

    private final String tag = "HttpSender";

    private Callback2 callback;

    /**
     * 请求配置
     */
    private RequestConfig config;

    /**
     * Codes for network failures that produced no server response; they lie above the 100-599
     * range of HTTP statuses, so callers can tell them from real replies.
     */
    public static final int ERROR_UNKNOWN_HOST = 2105;

    public static final int ERROR_TIMEOUT = 2106;

    public static final int ERROR_BIND = 2107;

    public static final int ERROR_CONNECT_REFUSED = 2108;

    /**
     * Read when each send runs, not when it is queued, so changing it before a queued async send
     * starts changes where that send goes.
     */
    public String url;

    /**
     * Shared by every sender; a cached pool starts threads as needed and reuses idle ones, so
     * async sends can run at the same time.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public HttpSender(RequestConfig builder) {
        super();
        config = builder;
    }

    private void setUrl(String url) {
        this.url = url;
    }

    private void setCallback(Callback2 callback) {
        this.callback = callback;
    }

    private void sendAsync(final RequestBody2 requestBody) {
        dispatchAsync(requestBody, 0);
    }

    private void sendAsyncWithCode(final RequestBody2 requestBody, final int requestCode) {
        dispatchAsync(requestBody, requestCode);
    }

    private void dispatchAsync(final RequestBody2 requestBody, final int requestCode) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public final void run() {
                send(requestBody, requestCode, ERROR_BIND);
            }
        });
    }

    private HttpResponse2 sendSync(RequestBody2 requestBody) {
        return send(requestBody, 0, null);
    }

    private HttpResponse2 sendSyncWithCode(RequestBody2 requestBody, int requestCode) {
        return send(requestBody, requestCode, null);
    }

    public final HttpResponse2 send(RequestBody2 requestBody, int requestCode, Object params) {
       // url is passed as it reads at this moment, so every retry within one call uses the same
       // address.
       return performRequest(requestBody, url, requestCode, params);
    }

    private HttpResponse2 performRequest(RequestBody2 requestGrp, String url, int requestCode, Object params) {
        boolean retry;
        HttpResponse2 response;
        do {
            retry = false;
            response = new HttpResponse2();
            // With an empty url, or a POST that has no body, no connection is made and the loop
            // ends at once, returning a response with status -1 and a null message.
            if (!TextUtils.isEmpty(url) && (requestGrp != null || !RequestConfig.METHOD_POST.equals(config.method))) {
                ApmLog.d(tag, "performHttpRequest: url:" + url);
                OutputStreamWriter writer = null;
                String message = null;
                Exception err = null;
                HttpURLConnection urlConn = null;
                int respCode = -1;
                if (requestGrp != null) {
                    response.setRequest(requestGrp);
                }
                try {
                    URL reqUrl = new URL(url);
                    try {
                        urlConn = (HttpURLConnection) reqUrl.openConnection();
                        // 设置ssl
                        if (urlConn instanceof HttpsURLConnection) {
                            SSLContext sslContext = SslUtils.createSslContext();
                            if (sslContext != null) {
                                TlsSocketFactory socketFactory = new TlsSocketFactory(sslContext.getSocketFactory());
                                ((HttpsURLConnection) urlConn).setSSLSocketFactory(socketFactory);
                            }
                        }
                        if (config.connectTimeout > 0) {
                            urlConn.setConnectTimeout(config.connectTimeout);
                        }
                        if (config.readTimeout > 0) {
                            urlConn.setReadTimeout(config.readTimeout);
                        }
                        if (!TextUtils.isEmpty(config.method)) {
                            urlConn.setRequestMethod(config.method);
                        }
                        // headers must be non-null here; RequestConfig.create fills it, while a
                        // bare new RequestConfig leaves it null.
                        Set<Map.Entry<String, String>> header = config.headers.entrySet();
                        for (Map.Entry<String, String> entry : header) {
                            urlConn.setRequestProperty(entry.getKey(), entry.getValue());
                        }
                        // Only GET disables output; every other method, POST included, opens the
                        // connection for output even when no body is written.
                        if (config.METHOD_GET.equals(config.method)) {
                            urlConn.setDoOutput(false);
                        } else {
                            urlConn.setDoOutput(true);
                        }
                        urlConn.setDoInput(true);
                        urlConn.setUseCaches(config.useCaches);
                        String body;
                        if (requestGrp != null) {
                            body = requestGrp.content();
                            // A null or empty content sends no body at all; the writer uses the
                            // platform default charset.
                            if (!TextUtils.isEmpty(body)) {
                                writer = new OutputStreamWriter(urlConn.getOutputStream());
                                ApmLog.i(tag, "url: " + reqUrl + ", body length: " + body.length());
                                writer.write(body);
                                writer.flush();
                            }
                        }
                        // Reading the message makes the connection send the request and read the
                        // status line. Once the message is non-null, the catches below keep the
                        // server's code and message instead of their own.
                        message = urlConn.getResponseMessage();
                        respCode = urlConn.getResponseCode();
                        // Only status 200 reads a body; any other status leaves bodyBytes null.
                        if (respCode == HttpURLConnection.HTTP_OK) {
                            response.readBody(urlConn.getInputStream());
                            ApmLog.i(tag, "response size: " + response.getBodyBytes().length);
                        }
                    } catch (SocketTimeoutException ex) {
                        err = ex;
                        if (message == null) {
                            respCode = ERROR_TIMEOUT;
                            message = "网络连接错误";
                        }
                        ex.printStackTrace();
                    } catch (UnknownHostException ex) {
                        err = ex;
                        if (message == null) {
                            respCode = ERROR_UNKNOWN_HOST;
                            message = "网络连接错误";
                        }
                        ex.printStackTrace();
                    } catch (BindException ex) {
                        err = ex;
                        if (message == null) {
                            respCode = ERROR_BIND;
                            message = "网络连接不存在";
                        }
                        ex.printStackTrace();
                    } catch (ConnectException ex) {
                        err = ex;
                        if (message == null) {
                            respCode = ERROR_CONNECT_REFUSED;
                            message = "网络连接拒绝";
                        }
                        ex.printStackTrace();
                    } catch (Exception ex) {
                        // Other failures leave respCode at -1 unless the server already answered;
                        // for example, an error while reading a 200 body leaves code 200 with the
                        // server's message.
                        err = ex;
                        if (message == null) {
                            message = "HTTP " + config.method + " to " + reqUrl + " error: " + ex.getMessage();
                        }
                        ex.printStackTrace();
                    }
                } catch (MalformedURLException ex) {
                    // Reached only from new URL, which sits outside the inner try; the code stays
                    // -1.
                    err = ex;
                    message = "HTTP " + config.method + " to " + url + " error: " + ex.getMessage();
                    ex.printStackTrace();
                } finally {
                    // Runs on every attempt, so the response holds the latest attempt's code,
                    // message and tag, and the connection is closed before any retry pause.
                    ApmLog.i(tag, "performHttpRequest: requestCode:" + requestCode +", responseCode:" + respCode + ", response message:" + message);
                    response.setStatusCode(respCode);
                    response.setMessage(message);
                    response.setTag(params);

                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (urlConn != null) {
                        urlConn.disconnect();
                    }


                }
                // 是否重连
                boolean shouldRetry = shouldRetry(requestGrp, respCode, err);
                if (shouldRetry) {
                    try {
                        // Fixed one-second pause between attempts; an interrupt stops retrying,
                        // restores the thread's interrupt flag and returns the last failed
                        // response.
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                        Thread.currentThread().interrupt();
                        return response;
                    }
                    // The count lives on the body and is not reset in this class, so a body sent
                    // again starts from the count it ended with.
                    requestGrp.attempt++;
                    retry = shouldRetry;
                }
            }
        } while (retry);
        return response;
    }

    /**
     * Retries only when maxRetries is positive and attempts remain. Interrupted I/O other than
     * timeouts, IllegalArgumentException, MalformedURLException and SSLException never retry. Any
     * other exception, or a code other than 200, does. With maxRetries 2, a failing body is sent at most 3 times.
     */
    private boolean shouldRetry(RequestBody2 group, int statusCode, Exception ex) {
        if (group == null) {
            return false;
        }
        if (config.maxRetries > 0 && group.attempt < config.maxRetries) {
            // Uses non-short-circuit '|', so every instanceof test is evaluated; a match enters
            // the empty branch and falls through to return false. For example, with attempt 1 and
            // maxRetries 3, a SocketTimeoutException retries but an SSLException does not.
            if (ex != null && ((ex instanceof InterruptedIOException
                    && !(ex instanceof SocketTimeoutException)) | (ex instanceof IllegalArgumentException
                    | ex instanceof SSLException | ex instanceof MalformedURLException))) {
            } else if (!(statusCode == HttpURLConnection.HTTP_OK && ex == null)) {
                ApmLog.e(tag, "retry: " + group.attempt);
                return true;
            }
        }
        return false;
    }

    private static void noop() {
    }

    public interface Callback2 {

        void onSuccess();

        void onFailure();
    }
}
