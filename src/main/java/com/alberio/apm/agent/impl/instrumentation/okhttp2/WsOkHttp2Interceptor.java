/*
 * Application interceptor that times the network exchange of requests tagged with a collecting
 * WsTransactionState. It resets the start time and arranges DNS timing if none has been recorded
 * yet. It stamps the write time before chain.proceed and the first-read time after it. It then
 * swaps the response body for a WsPrebufferedResponseBody that receives the state. Requests with
 * no such tag, or with collection off, pass through unchanged.
 */
package com.alberio.apm.agent.impl.instrumentation.okhttp2;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.alberio.apm.agent.impl.instrumentation.WsTransactionState;
import com.alberio.apm.agent.impl.utils.CrossProcessUtil;

import java.io.IOException;

public class WsOkHttp2Interceptor implements Interceptor {

    /**
     * Set by whoever installs the interceptor; on OkHttp 2.6 and later it is used to attach the
     * transaction to the client's Dns, and when it is null that step is skipped.
     */
    OkHttpClient client;

    WsOkHttp2Interceptor() {

    }

    private void setClient(OkHttpClient client) {

        this.client = client;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {

        Request request = chain.request();
        Object tag;
        WsTransactionState tagState = null;

        if (request == null) {
            // A null request is passed on as is, with no timing.
            return chain.proceed(request);
        }
        tag = request.tag();

        if (tag instanceof WsTransactionState) {
            tagState = (WsTransactionState) tag;
            boolean isCollectEnable = tagState.isEnableCollect();
            if (!isCollectEnable) {

                return chain.proceed(request);
            } else {

                tagState.resetStartTimeStamp(System.currentTimeMillis());

                // A DNS time of -1 means none has been recorded yet. On 2.6 and later the client's
                // Dns wrapper is given this state; on older versions CrossProcessUtil records DNS
                // from the request URI.
                if (tagState.getDnsTime() == -1L) {
                    if (WsOkHttp2TransactionStateUtil.isVersionAtLeast26()) {
                        if (client != null) {
                            WsOkhttp2Dns.installDnsForTransaction(client, tagState);
                        }
                    } else {
                        CrossProcessUtil.recordDns(request.uri(), tagState);
                    }
                }
            }
        }

        // tagState is non-null only for collecting requests, because the non-collecting branch has
        // already returned, so these two stamps bracket chain.proceed for collected requests only.
        if (tagState != null) {
            tagState.setLastWriteTimeStamp(System.currentTimeMillis());
        }
        Response response = chain.proceed(request);
        if (tagState != null) {
            tagState.setFistReadTimeStamp(System.currentTimeMillis());
        }

        if ((tagState != null) && tagState.isEnableCollect()) {
            ResponseBody responseBody = response.body();
            ResponseBody prebufferedBody = new WsPrebufferedResponseBody(responseBody, tagState, response);

            return response.newBuilder().body(prebufferedBody).build();
        } else {

            return response;
        }
    }
}
