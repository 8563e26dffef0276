/*
 * Holds the string tags that label which client or channel produced a recorded transaction; the
 * two OkHttp tags are computed once, when the class loads, from CrossProcessUtil rather than being
 * fixed literals.
 */
package com.alberio.apm.agent.impl.instrumentation;

import com.alberio.apm.agent.impl.utils.CrossProcessUtil;

public final class Constants {
    public static final String HTTPURLCONNECTION = "urlconn";
    public static final String HTTPCLIENT = "client";
    public static final String OKHTTP2 = CrossProcessUtil.getOkHttp2UserAgent();
    public static final String OKHTTP3 = CrossProcessUtil.getOkHttp3UserAgent();
    public static final String WEBVIEW = "webview";
    public static final String X5WEBVIEW = "x5";
    public static final String JAVA_WEB_SOCKET = "JavaWS";
}
