/*
 * Builds one HTTP request from a method, a URL, optional query parameters and headers, and one of
 * four body kinds, then runs it on a background thread and reports the outcome through callbacks.
 * Each public constructor and createMultiForm first requires MUFEngine.isEnable() and records the
 * body kind; init2 then validates the arguments, normalises the URL and marks the object ready.
 * execute passes the request to RequestQueue, whose worker calls performRequest: it appends query
 * parameters, opens and configures the connection, copies headers, lets writeBody pick a writer by
 * body kind, and sends status 200 to 299 to handleSuccessResponse and any other status to
 * handleErrorResponse. A thrown error goes to errorCallback if one is set, otherwise to
 * callback.onError with code -1, and close always disconnects and dequeues. cancel may run on
 * another thread, so the fields it touches are volatile.
 */
package com.alberio.muf.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;
import android.support.annotation.Size;
import android.text.TextUtils;

import com.alberio.muf.MUFEngine;
import com.alberio.muf.Utils;
import com.alberio.muf.exception.KitNotRegisterException;
import com.alberio.muf.exception.ParameterException;
import com.alberio.muf.logging.MUFLog2;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public final class HttpRequest2 {
    private static final String TAG = "MUF.Net";
    private Context context;
    /**
     * Read on the worker thread but cleared by cancel on the caller's thread; volatile makes that
     * write visible, and each delivery site checks it for null first.
     */
    private volatile HttpResponse2.ResponseCallback callback;
    private HttpMethod method;
    private String url;
    /**
     * Query parameters, appended to url by appendParamsToUrl just before connecting; values are
     * URL-encoded, keys are used as given.
     */
    private Map<String, String> params = null;
    /**
     * Key-value body for BodyType.MAP, sent as a form-encoded string or, when the caller's
     * Content-Type contains application/json, as a JSON object.
     */
    private Map<String, String> bodyParams = null;
    /**
     * Multipart fields for BodyType.MULTI_FORM_DATA; File values are streamed as file parts, and
     * other non-null values are sent as text via String.valueOf.
     */
    private Map<String, Object> formData = null;
    private String textBody = null;
    private File file = null;
    private Map<String, String> headers;
    /**
     * Milliseconds; the setters accept only positive values, so both timeouts stay above zero.
     */
    private int connectTimeout = 3000;
    private int readTimeout = 3000;
    private boolean useCaches = false;
    /**
     * Set by cancel; performRequest checks it once on entry, so a request already past that check
     * keeps running until its connection is disconnected.
     */
    private volatile boolean canceled = false;
    /**
     * Assigned on the worker in performRequest and nulled in close, while cancel reads it from
     * another thread to disconnect early.
     */
    private volatile HttpURLConnection connection = null;
    /**
     * Request body stream, opened by the body writers only for POST and PUT and closed by close.
     */
    private DataOutputStream outputStream = null;
    /**
     * Set together with certType and certAssetName by setCustomCertificate; performRequest uses
     * them only when the connection is HTTPS.
     */
    private boolean hasCustomCert = false;
    private String certType;
    private String certAssetName;
    /**
     * Chooses the writer in writeBody; fixed by the constructor or factory that built the object.
     */
    private BodyType bodyType = BodyType.MAP;
    /**
     * Header name the writers use when adding a default Content-Type; performRequest replaces it
     * with the caller's own spelling when headers contain a content-type key in any letter case.
     */
    private String contentTypeKey = "Content-Type";
    /**
     * True only after init2 finishes; until then execute ignores the request.
     */
    private boolean ready = false;
    private ErrorCallback errorCallback;
    /**
     * When true, the connection is opened with Proxy.NO_PROXY, bypassing any system proxy.
     */
    private boolean noProxy = false;

    /**
     * Leaves every field at its default; createMultiForm fills the body fields and then calls
     * init2 itself.
     */
    private HttpRequest2() {

    }

    /**
     * 构造一个 HttpRequest2 对象
     *
     * @param context  任意 context
     * @param method   请求方式
     * @param url      地址
     * @param callback 回调函数
     * @param params   body 参数
     * @throws KitNotRegisterException 注册检测
     * @throws ParameterException      参数校验
     */
    @RequiresPermission(android.Manifest.permission.INTERNET)
    public HttpRequest2(@NonNull Context context, @NonNull HttpMethod method, @NonNull String url,
                        HttpResponse2.ResponseCallback callback, Map<String, String> params)
            throws KitNotRegisterException, ParameterException {
        // Checked before init2, so nothing is validated or stored when the kit is not registered;
        // the other constructors repeat the same check.
        if (!MUFEngine.isEnable()) {
            MUFLog2.logErrorWithTag(TAG, "Create request error, please register kit first.");
            throw new KitNotRegisterException();
        }
        // The params map here becomes bodyParams, not query parameters, so this constructor adds
        // no query string to the URL.
        this.bodyType = BodyType.MAP;
        init2(context, method, url, callback, null, params, null);
    }

    /**
     * 构造一个 HttpRequest2 对象
     *
     * @param context  任意 context
     * @param method   请求方式
     * @param url      地址
     * @param callback 回调函数
     * @param params   url 参数
     * @throws KitNotRegisterException 注册检测
     * @throws ParameterException      参数校验
     */
    @RequiresPermission(android.Manifest.permission.INTERNET)
    public HttpRequest2(@NonNull Context context, @NonNull HttpMethod method, @NonNull String url,
                        HttpResponse2.ResponseCallback callback, Map<String, String> params, Map<String, String> bodyParams, Map<String, String> headers)
            throws KitNotRegisterException, ParameterException {
        if (!MUFEngine.isEnable()) {
            MUFLog2.logErrorWithTag(TAG, "Create request error, please register kit first.");
            throw new KitNotRegisterException();
        }
        this.bodyType = BodyType.MAP;
        // Unlike the constructor with one map, params goes to the query string and bodyParams to
        // the body; headers may be null.
        init2(context, method, url, callback, params, bodyParams, headers);
    }

    /**
     * 构造一个 HttpRequest2 对象
     *
     * @param context  任意 context
     * @param method   请求方式
     * @param url      地址
     * @param callback 回调函数
     * @throws KitNotRegisterException 注册检测
     * @throws ParameterException      参数校验
     */
    @RequiresPermission(android.Manifest.permission.INTERNET)
    public HttpRequest2(@NonNull Context context, @NonNull HttpMethod method, @NonNull String url,
                        HttpResponse2.ResponseCallback callback)
            throws KitNotRegisterException, ParameterException {
        if (!MUFEngine.isEnable()) {
            MUFLog2.logErrorWithTag(TAG, "Create request error, please register kit first.");
            throw new KitNotRegisterException();
        }
        this.bodyType = BodyType.MAP;
        // With null bodyParams, writeMapBody sends no body but still sets the default form
        // Content-Type if the caller gave none.
        init2(context, method, url, callback, null, null, null);
    }

    /**
     * 构造一个 HttpRequest2 对象, 传递的 file 为 POST 或者 PUT 的 body
     *
     * @param context  任意 context
     * @param method   请求方式
     * @param url      地址
     * @param callback 回调函数
     * @param file     被发送文件
     * @throws KitNotRegisterException 注册检测
     * @throws ParameterException      参数校验
     */
    @RequiresPermission(android.Manifest.permission.INTERNET)
    public HttpRequest2(@NonNull Context context, @NonNull HttpMethod method, @NonNull String url,
                        HttpResponse2.ResponseCallback callback, File file)
            throws KitNotRegisterException, ParameterException {
        if (!MUFEngine.isEnable()) {
            MUFLog2.logErrorWithTag(TAG, "Create request error, please register kit first.");
            throw new KitNotRegisterException();
        }
        this.bodyType = BodyType.File;
        // A null file is accepted; writeFileBody then sends no body and sets no Content-Type.
        this.file = file;
        init2(context, method, url, callback, null, null, null);
    }

    /**
     * 设置网络请求错误时的回调函数
     *
     * @param callback 错误对象回调函数
     */
    public final void setErrorCallback(ErrorCallback callback) {
        // When set, an exception in performRequest is passed here and callback.onError is not
        // called for it; HTTP error statuses still go to callback.onError.
        errorCallback = callback;
    }

    /**
     * 构造一个 multi form 类型的 HttpRequest2 对象
     *
     * @param context  任意 context
     * @param method   请求方式
     * @param url      地址
     * @param callback 回调函数
     * @param formData form 数据
     * @return HttpRequest2 实例对象
     * @throws KitNotRegisterException 注册检测
     * @throws ParameterException      参数校验
     */
    @RequiresPermission(android.Manifest.permission.INTERNET)
    public static HttpRequest2 createMultiForm(@NonNull Context context, @NonNull HttpMethod method,
                                               @NonNull String url, HttpResponse2.ResponseCallback callback, Map<String, Object> formData)
            throws KitNotRegisterException, ParameterException {
        // The instance is created before the engine check and is simply dropped if the check
        // throws.
        HttpRequest2 httpRequest2 = new HttpRequest2();
        if (!MUFEngine.isEnable()) {
            MUFLog2.logErrorWithTag(TAG, "Create request error, please register kit first.");
            throw new KitNotRegisterException();
        }
        // Body kind and form data are set here because init2 only sets the common fields and never
        // touches them.
        httpRequest2.bodyType = BodyType.MULTI_FORM_DATA;
        httpRequest2.formData = formData;
        httpRequest2.init2(context, method, url, callback, null, null, null);
        return httpRequest2;
    }

    /**
     * 构造一个 HttpRequest2 对象, 传递的 text 为 POST 或者 PUT 的 body
     *
     * @param context   任意 context
     * @param method    请求方式
     * @param url       地址
     * @param callback  回调函数
     * @param bodyValue 普通字符串
     * @throws KitNotRegisterException 注册检测
     * @throws ParameterException      参数校验
     */
    @RequiresPermission(android.Manifest.permission.INTERNET)
    public HttpRequest2(@NonNull Context context, @NonNull HttpMethod method, @NonNull String url,
                        HttpResponse2.ResponseCallback callback, String bodyValue)
            throws KitNotRegisterException, ParameterException {
        if (!MUFEngine.isEnable()) {
            MUFLog2.logErrorWithTag(TAG, "Create request error, please register kit first.");
            throw new KitNotRegisterException();
        }
        this.bodyType = BodyType.TEXT;
        // A null or empty text sends no body and no default Content-Type.
        this.textBody = bodyValue;
        init2(context, method, url, callback, null, null, null);
    }

    /**
     * Throws ParameterException for a null context, an empty url or a null method, checked in that
     * order, and stores nothing until all three pass.
     */
    private void init2(Context context, HttpMethod method, String url, HttpResponse2.ResponseCallback callback, Map<String, String> params, Map<String, String> bodyParams, Map<String, String> headers)
            throws ParameterException {
        if (context == null) {
            MUFLog2.logErrorWithTag(TAG, "The context is null");
            throw new ParameterException("The context is null");
        }
        if (TextUtils.isEmpty(url)) {
            MUFLog2.logErrorWithTag(TAG, "The url is empty");
            throw new ParameterException("The url is empty");
        }
        if (method == null) {
            MUFLog2.logErrorWithTag(TAG, "The method is null");
            throw new ParameterException("The method is null");
        }
        String URL = url.trim();
        if (URL.indexOf("http") != 0) {
            URL = "http://" + URL;
        }
        if (URL.lastIndexOf("/") < 8) {
            URL += "/";
        }
        // The application context outlives any Activity passed in and is later used to open the
        // certificate asset in applyCustomCa.
        this.context = context.getApplicationContext();
        this.method = method;
        this.url = URL;
        this.callback = callback;
        this.params = params;
        this.bodyParams = bodyParams;
        this.headers = headers;
        ready = true;
    }

    public final HttpRequest2.HttpMethod getMethod() {
        return this.method;
    }

    /**
     * Covers all five HttpMethod constants; init2 rejects a null method, so the final return only
     * satisfies the compiler.
     */
    private String getMethodName() {
        switch (this.method) {
            case GET:
                return "GET";
            case PUT:
                return "PUT";
            case HEAD:
                return "HEAD";
            case POST:
                return "POST";
            case DELETE:
                return "DELETE";
        }
        return "GET";
    }

    /**
     * 设置头参数, 必须能够进行 url 编码
     *
     * @param headers 头内容
     */
    public final void setHeaders(@NonNull Map<String, String> headers) {
        // Stores the caller's map itself, replacing any headers given to a constructor;
        // performRequest reads it when the request runs, so it must be set before execute.
        this.headers = headers;
    }

    /**
     * 设置 url 参数, 必须能够进行 url 编码
     *
     * @param params url 参数
     */
    public final void setParams(@NonNull Map<String, String> params) {
        // Replaces any query parameters given to a constructor; like setHeaders, it takes effect
        // only if called before the request runs.
        this.params = params;
    }

    /**
     * 设置 connect 超时时间
     *
     * @param timeout 超时时间 (milliseconds)
     */
    public final void setConnectTimeout(@Size(min = 1) int timeout) {
        // A value of zero or less is logged and ignored, keeping the previous timeout (3000 ms by
        // default).
        if (timeout <= 0) {
            MUFLog2.logErrorWithTag(TAG, "setConnectTimeout error, the parameter is not greater than the minimum value.");
            return;
        }
        this.connectTimeout = timeout;
    }

    /**
     * 设置不使用设备网络代理抓包
     *
     * @param noProxy 默认 false
     */
    public final void setNoProxy(boolean noProxy) {
        this.noProxy = noProxy;
    }

    /**
     * 设置 read 超时时间
     *
     * @param timeout 超时时间 (milliseconds)
     */
    public final void setReadTimeout(@Size(min = 1) int timeout) {
        // Same rule as setConnectTimeout: zero or negative values are logged and the old value
        // stays.
        if (timeout <= 0) {
            MUFLog2.logErrorWithTag(TAG, "setReadTimeout error, the parameter is not greater than the minimum value.");
            return;
        }
        this.readTimeout = timeout;
    }

    /**
     * 执行网络请求
     */
    public final void execute() {
        // Returns silently when the engine is disabled or init2 never completed; only a cancelled
        // request is logged.
        if (!MUFEngine.isEnable()) {
            return;
        }
        if (!this.ready) {
            return;
        }
        if (this.canceled) {
            MUFLog2.logErrorWithTag("MUF.Net", "The request is canceled");
            return;
        }
        // Returns at once; the network work happens later on a ThreadManager thread via
        // performRequest.
        RequestQueue.getInstance().enqueue(this);
    }

    /**
     * 设置是否缓存
     *
     * @param useCaches 是否需要缓存
     */
    public final void setUseCaches(boolean useCaches) {
        this.useCaches = useCaches;
    }

    /**
     * 取消一个 http 请求
     */
    public final void cancel() {
        // The flag is set first so that a queued request that has not started returns early, and
        // clearing callback stops later deliveries that check it.
        this.canceled = true;
        this.callback = null;
        // Read into a local once, since close on the worker thread may null the field between the
        // check and the disconnect.
        HttpURLConnection conn = this.connection;
        if (conn != null) {
            conn.disconnect();
        }
        // dequeue changes nothing if close already removed the request.
        RequestQueue.getInstance().dequeue(this);
    }

    /**
     * Runs after every performRequest that got past the cancel check; the finally block
     * disconnects and dequeues even if closing the body stream throws.
     */
    private void close() {
        try {
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
        } catch (Throwable ignored) {
        } finally {
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
            RequestQueue.getInstance().dequeue(this);
        }
    }

    /**
     * 设置自签名证书
     *
     * @param caType 一般为 "X.509"
     * @param caPath 证书的 assets 路径
     */
    public final void setCustomCertificate(String caType, String caPath) {
        hasCustomCert = true;
        certAssetName = caPath;
        certType = caType;
    }

    /**
     * Loads one certificate from the assets path, puts it as the only entry in an empty key store
     * and builds trust managers from it, so the server chain is checked against that certificate
     * instead of the system's trusted roots.
     */
    private void applyCustomCa(HttpsURLConnection conn) throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException, KeyManagementException {
        MUFLog2.logDebug(TAG, "处理自签名证书");
        CertificateFactory certificateFactory = CertificateFactory.getInstance(certType);
        InputStream caInput = context.getAssets().open(certAssetName);
        Certificate ca;
        try {
            ca = certificateFactory.generateCertificate(caInput);
        } finally {
            // The asset stream is closed even when the certificate cannot be parsed.
            caInput.close();
        }

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null arguments creates an empty key store, which must happen before any
        // entry can be set.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);

        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        conn.setSSLSocketFactory(context.getSocketFactory());
    }

    private void trustAllCertificates(HttpsURLConnection conn) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
        MUFLog2.logDebug(TAG, "信任所有证书");
        TrustManager[] tm = {new TrustAllManager()};
        SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(null, tm, new SecureRandom());
        conn.setSSLSocketFactory(sc.getSocketFactory());
    }

    /**
     * 使用 params 拼接 url 参数
     */
    private void appendParamsToUrl() {
        // Builds key=value pairs joined by &; for example, {a="1 2", b=null} gives "a=1+2&b=", in
        // the map's iteration order. This changes the url field itself.
        if (params != null && params.size() > 0) {
            StringBuilder urlString = new StringBuilder();
            Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> item = iterator.next();
                String itemVal = item.getValue() != null ? String.valueOf(item.getValue()) : "";
                try {
                    urlString.append(item.getKey()).append("=").append(URLEncoder.encode(itemVal, "UTF-8")).append("&");
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is always supported
                }
            }
            // Drops the trailing & left by the loop.
            if (urlString.length() > 0) {
                urlString = urlString.deleteCharAt(urlString.length() - 1);
            }
            if (url.contains("?")) {
                if (!url.endsWith("?")) {
                    url = url + "&" + urlString.toString();
                } else {
                    url = url + urlString.toString();
                }
            } else {
                url = url + "?" + urlString.toString();
            }
        }
    }

    /**
     * contentType is the caller's Content-Type header value, or null if none was given; each
     * writer adds its own default header only in the null case.
     */
    private void writeBody(String contentType) throws IOException {
        switch (bodyType) {
            case MAP:
                writeMapBody(contentType);
                break;
            case File:
                writeFileBody(contentType);
                break;
            case TEXT:
                writeTextBody(contentType);
                break;
            case MULTI_FORM_DATA:
                writeMultipartBody(contentType);
                break;
            default:
                break;
        }
    }

    /**
     * Sets the form-encoded default header even when there is nothing to send; with a non-empty
     * map and a JSON content type, the map becomes one JSON object of string values.
     */
    private void writeMapBody(String contentType) throws IOException {
        if (contentType == null) {
            contentType = "application/x-www-form-urlencoded; charset=utf-8";
            connection.setRequestProperty(contentTypeKey, contentType);
        }
        if (bodyParams != null && bodyParams.size() > 0) {
            if (contentType.contains("application/json")) {
                // Only POST and PUT get a body; other methods return here with just the headers.
                if (method == HttpMethod.POST ||
                        method == HttpMethod.PUT) {
                    JSONObject j = new JSONObject(bodyParams);
                    outputStream = new DataOutputStream(connection.getOutputStream());
                    outputStream.write(j.toString().getBytes("UTF-8"));
                    outputStream.flush();
                }
                return;
            }
            // Same encoding as appendParamsToUrl: values URL-encoded as UTF-8, keys as given,
            // trailing & removed.
            StringBuilder urlString = new StringBuilder();

            Iterator<Map.Entry<String, String>> iterator = bodyParams.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> item = iterator.next();
                String itemVal = item.getValue() != null ? String.valueOf(item.getValue()) : "";
                urlString.append(item.getKey()).append("=").append(URLEncoder.encode(itemVal, "UTF-8")).append("&");
            }
            if (urlString.length() > 0) {
                urlString = urlString.deleteCharAt(urlString.length() - 1);
            }
            if (method == HttpMethod.POST ||
                    method == HttpMethod.PUT) {
                outputStream = new DataOutputStream(connection.getOutputStream());
                outputStream.writeBytes(urlString.toString());
                outputStream.flush();
            }
        }
    }

    /**
     * The default Content-Type comes from the file extension via getContentType; the body is
     * copied in 1024-byte chunks, and the file stream is closed even if a write fails.
     */
    private void writeFileBody(String contentType) throws IOException {
        if (file != null) {
            if (contentType == null) {
                String currentContentType = getContentType(file);
                connection.setRequestProperty(contentTypeKey, currentContentType);
            }
            if (method == HttpMethod.POST ||
                    method == HttpMethod.PUT) {
                outputStream = new DataOutputStream(connection.getOutputStream());
                byte[] buffer = new byte[1024];
                InputStream inputStream = new FileInputStream(file);
                try {
                    int n;
                    while ((n = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, n);
                    }
                } finally {
                    inputStream.close();
                }
                outputStream.flush();
            }
        }
    }

    private void writeTextBody(String contentType) throws IOException {
        if (!TextUtils.isEmpty(textBody)) {
            if (contentType == null) {
                connection.setRequestProperty(contentTypeKey, "text/plain; charset=utf-8");
            }
            if (method == HttpMethod.POST ||
                    method == HttpMethod.PUT) {
                outputStream = new DataOutputStream(connection.getOutputStream());
                outputStream.write(textBody.getBytes("UTF-8"));
                outputStream.flush();
            }
        }
    }

    /**
     * Writes each field as a part opened by "--" plus the boundary and CRLF, then ends with
     * "--boundary--". File parts are streamed as the loop meets them, while text parts are
     * collected and written after all file parts.
     */
    private void writeMultipartBody(String contentType) throws IOException {
        if (formData != null) {
            if (contentType == null) {
                String BOUNDARY = "00content0boundary00";
                String contentType2 = "multipart/form-data; boundary=" + BOUNDARY;
                // This boundary must match the BOUNDARY written below; a caller-supplied
                // Content-Type must also declare this boundary, since the body always uses it.
                connection.setRequestProperty(contentTypeKey, contentType2);
            }
            if (method == HttpMethod.POST ||
                    method == HttpMethod.PUT) {
                final String prefix = "--";
                final String end = "\r\n";
                final String BOUNDARY = "00content0boundary00";
                outputStream = new DataOutputStream(connection.getOutputStream());
                Set<Map.Entry<String, Object>> set = formData.entrySet();
                StringBuilder text = new StringBuilder();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                for (Map.Entry<String, Object> entry : set) {
                    // Null values are skipped and produce no part.
                    if (entry.getValue() == null)
                        continue;
                    if (entry.getValue() instanceof File) {
                        File value = (File) entry.getValue();
                        String key = entry.getKey();
                        StringBuilder sb = new StringBuilder();
                        sb.append(prefix).append(BOUNDARY).append(end);
                        // The part name is always the literal file and the map key becomes the
                        // filename, so key "a.png" yields name="file"; filename="a.png".
                        sb.append("Content-Disposition: form-data; name=\"file\"; filename=\"");
                        sb.append(key).append("\"").append(end);
                        sb.append("Content-Type: application/octet-stream").append(end);
                        sb.append(end);
                        String paramsInfo = sb.toString();
                        outputStream.write(paramsInfo.getBytes());
                        byte[] buffer = new byte[1024];
                        FileInputStream inputStream = new FileInputStream(value);
                        try {
                            int n;
                            while ((n = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, n);
                            }
                        } finally {
                            inputStream.close();
                        }
                        outputStream.writeBytes(end);
                    } else {
                        String value = String.valueOf(entry.getValue());
                        String key = entry.getKey();
                        text.append(prefix).append(BOUNDARY).append(end);
                        text.append("Content-Disposition: form-data; name=\"").append(key).append("\"");
                        text.append(end);
                        text.append(end);
                        // For example, key id with value 7 adds the boundary line, a
                        // Content-Disposition line with name="id", a blank line, then 7 and CRLF.
                        text.append(value);
                        text.append(end);
                    }
                }
                outputStream.write(text.toString().getBytes());
                // The closing delimiter is the boundary with "--" on both sides, followed by CRLF.
                outputStream.writeBytes(prefix + BOUNDARY + prefix + end);
                outputStream.flush();
            }
        }
    }

    /**
     * Reports the status code and the server's reason phrase; the error body is not read here.
     */
    private void handleErrorResponse(int responseCode) throws IOException {
        MUFLog2.logErrorWithTag(TAG, "ResponseCode " + responseCode + this.connection.getResponseMessage());
        if (callback != null) {
            callback.onError(responseCode, connection.getResponseMessage());
        }
    }

    /**
     * Buffers the whole body in memory in 1024-byte reads, then wraps it with the response
     * headers; the body is read even when no callback remains.
     */
    private void handleSuccessResponse(int responseCode) throws IOException {
        InputStream inputStream = new BufferedInputStream(this.connection.getInputStream());
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, len);
        }
        inputStream.close();
        if (callback != null) {
            HttpResponse2 response2 = new HttpResponse2(outputStream.toByteArray(), this.connection.getHeaderFields());
            callback.onSuccess(responseCode, response2);
        }
    }

    /**
     * Runs on a ThreadManager thread started by RequestQueue; a request cancelled before this
     * point only leaves the queue.
     */
    final void performRequest() {
        if (canceled) {
            RequestQueue.getInstance().dequeue(this);
            return;
        }
        // Must run before new URL so that the query parameters are part of the connection's
        // address.
        appendParamsToUrl();
        String errorMsg = "";
        try {
            URL u = new URL(url);
            if (noProxy) {
                connection = (HttpURLConnection) u.openConnection(Proxy.NO_PROXY);
            } else {
                connection = (HttpURLConnection) u.openConnection();
            }
            // Plain http connections ignore the custom certificate.
            if (hasCustomCert && connection instanceof HttpsURLConnection) {
                applyCustomCa((HttpsURLConnection) connection);
            }
            connection.setRequestMethod(getMethodName());

            connection.setUseCaches(useCaches);
            // Output is enabled only for POST and PUT, matching the writers, which write bodies
            // only for those methods.
            if (method == HttpMethod.POST ||
                    method == HttpMethod.PUT) {
                connection.setDoOutput(true);
            }
            connection.setDoInput(true);
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            String currentContentType = null;
            if (headers != null && headers.size() > 0) {
                Iterator<String> iterator = headers.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Every header is passed through; the content-type one is matched in any
                    // letter case, and its value decides the body format and suppresses the
                    // writers' defaults.
                    if (key.compareToIgnoreCase("content-type") == 0) {
                        currentContentType = headers.get(key);
                        contentTypeKey = key;
                    }
                    connection.setRequestProperty(key, headers.get(key));
                }
            }

            writeBody(currentContentType);

            // Sends the request if the body writers have not already done so, and blocks until the
            // status line arrives or the read timeout expires.
            int responseCode = connection.getResponseCode();

            MUFLog2.logDebug(TAG, "response code " + responseCode);

            // Only 200 to 299 count as success; a 304 or a 404, for instance, goes to
            // handleErrorResponse.
            if (responseCode >= HttpURLConnection.HTTP_OK &&
                    responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                handleSuccessResponse(responseCode);
            } else {
                handleErrorResponse(responseCode);
            }

        } catch (final Throwable error) {
            errorMsg = error.getMessage();
            final String finalErrorMsg = errorMsg;
            MUFLog2.logErrorListWithTag(TAG, "request error", new ArrayList<Object>() {
                {
                    add("Method : " + getMethodName());
                    add("url : " + url);
                    add("message : " + finalErrorMsg);
                }
            });
            if (errorCallback != null) {
                errorCallback.onException(error);
            }
            try {
                // Tries to append the server's error body to the message; when the connection was
                // never opened or has no error stream, the failure is swallowed and finally still
                // reports.
                BufferedInputStream inputStream = new BufferedInputStream(this.connection.getErrorStream());
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len;
                while (-1 != (len = inputStream.read(buffer))) {
                    outputStream.write(buffer, 0, len);
                }

                // The message and the error body are joined with no separator: "timeout" and
                // "busy" give "timeoutbusy".
                errorMsg += new String(outputStream.toByteArray());
                inputStream.close();
            } catch (Throwable inner) {
            } finally {
                // Only one of the two callbacks learns of an exception: callback.onError gets -1
                // only when no errorCallback is set.
                if (callback != null && errorCallback == null) {
                    callback.onError(-1, errorMsg);
                }
            }
        } finally {
            // Always runs, so the body stream is closed and the request leaves the queue whatever
            // happened.
            this.close();
        }
    }

    /**
     * Looks up the extension including its dot in Utils.FILE_CONTENT_TYPE_MAP, so "photo.jpg"
     * looks up ".jpg"; a name without a dot, or an extension not in the map, gives
     * application/octet-stream.
     */
    private static String getContentType(File file) {
        if (file == null) {
            MUFLog2.logErrorWithTag(TAG, "getContentType error, file is null.");
            return null;
        }

        String filename = file.getName();
        int dotIndex = filename.lastIndexOf(".");
        if (dotIndex < 0) {
            return "application/octet-stream";
        }
        String end = filename.substring(dotIndex);

        if (Utils.FILE_CONTENT_TYPE_MAP.containsKey(end)) {
            return Utils.FILE_CONTENT_TYPE_MAP.get(end);
        }
        return "application/octet-stream";
    }

    /**
     * Selects the body writer; set only by the constructors and createMultiForm.
     */
    enum BodyType {
        MAP,
        TEXT,
        File,
        MULTI_FORM_DATA
    }

    public enum HttpMethod {
        GET,
        POST,
        DELETE,
        PUT,
        HEAD
    }

    /**
     * Receives any Throwable raised while performing the request; setting it replaces the -1
     * onError call for those failures.
     */
    public interface ErrorCallback {
        void onException(Throwable error);
    }
}
