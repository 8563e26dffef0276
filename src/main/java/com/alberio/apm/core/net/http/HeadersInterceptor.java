/*
 * Fills in default Host, Connection, Accept-Encoding and User-Agent headers where the request
 * lacks them, records the URL and method on the call's collect bean, and passes the request on.
 */
package com.alberio.apm.core.net.http;

import com.alberio.apm.core.n.Call2;
import com.alberio.apm.core.n.Interceptor2;
import com.alberio.apm.core.n.Request2;
import com.alberio.apm.core.n.Response2;

import java.io.IOException;
import java.util.Map;

public final class HeadersInterceptor implements Interceptor2 {

    @Override
    public final Response2 intercept(final Chain chain) throws IOException {
        final Request2 request = chain.getRequest();
        final Call2 call = chain.getCall();

        final Map<String,String> headers = request.headers;

        // Defaults go into the request's own header map, and each put happens only when the name
        // is absent, so caller-set headers are never replaced.
        if (!headers.containsKey(Http1Codec.HOST)) {
            headers.put(Http1Codec.HOST, request.url.host);
        }

        if (!headers.containsKey(Http1Codec.CONNECTION)) {
            headers.put(Http1Codec.CONNECTION, Http1Codec.KEEP_ALIVE);
        }

        if (!headers.containsKey("Accept-Encoding")) {
            headers.put("Accept-Encoding", "gzip");
        }

        if (!headers.containsKey("User-Agent")) {
            headers.put("User-Agent", "WsHttp Client");
        }

        call.getCollectBean().detectUrlSource = request.url.toString();
        call.getCollectBean().method = request.method;

        final Response2 response = chain.proceed(request);

        return response;
    }

}
