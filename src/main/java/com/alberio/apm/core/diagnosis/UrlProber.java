/*
 * Probes a single URL over HTTP and adds what it observed to a shared DiagnosisResult. A probe
 * builds a request, optionally with acceleration headers from AccHeaderProvider. It rewrites ws
 * and wss URLs to http and https with WebSocket upgrade headers, then sends the request on a
 * shared static HttpClient2, or on a client built from it with the given proxy. The calling thread
 * waits on a CountDownLatch. The response listener releases it once recordResult has turned the
 * call's CollectBean into a NetworkProbeResult, merging proxy trace data first when a proxy is
 * set.
 */
package com.alberio.apm.core.diagnosis;

import android.text.TextUtils;
import android.util.Base64;

import com.alberio.apm.core.n.Call2;
import com.alberio.apm.core.n.HttpCall;
import com.alberio.apm.core.n.HttpClient2;
import com.alberio.apm.core.n.HttpResponseListener;
import com.alberio.apm.core.n.Request2;
import com.alberio.apm.core.n.Response2;
import com.alberio.apm.core.collect.CollectBean;
import com.alberio.apm.core.loader.AccHeaderProvider;
import com.alberio.apm.core.loader.ConnectionStats;

import java.io.IOException;
import java.net.Proxy;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

public final class UrlProber {
    /**
     * URL地址。
     */
    public final String url;

    /**
     * 是否添加header。
     */
    public final boolean withHeaders;

    /**
     * 请使用的代理，为空表示不启用代理。
     */
    public final Proxy proxy;

    /**
     * HttpClient client
     */
    public static HttpClient2 httpClient = null;
    /**
     * 结果记录器。
     */
    final DiagnosisResult result;

    /**
     * result must be non-null, since recordResult adds each recorded outcome to it.
     */
    public UrlProber(String url, Proxy proxy, boolean withHeaders, DiagnosisResult result) {
        this.url = url;
        this.proxy = proxy;
        this.withHeaders = withHeaders;
        this.result = result;

        // The shared client is created by the first prober. cancelAll needs one to exist already.
        if (httpClient == null) {
            httpClient = new HttpClient2.Builder().build();
        }
    }

    /**
     * Blocks the caller until ProbeListener has recorded the outcome and released the latch; the
     * URL and proxy come from this instance.
     */
    private void execute() throws IOException {
        final String target = this.url;
        final Proxy proxy = this.proxy;

        /*
         * 采用同步实现，所以阻塞当前调用线程。
         */
        final CountDownLatch latch = new CountDownLatch(1);

        HttpClient2 client = httpClient;
        Request2.Builder builder = null;
        // The proxy is set on a builder seeded from the shared client, and the client it builds is
        // used only for this call.
        if (proxy != null) {
            HttpClient2.Builder clientBuilder = new HttpClient2.Builder(httpClient);
            clientBuilder.proxy = proxy;
            client = clientBuilder.build();
        }

        builder = new Request2.Builder();

        /*
         * 添加加速请求头。
         */
        if (this.withHeaders) {
            // Headers are added using the original target, so a ws URL reaches AccHeaderProvider
            // unconverted.
            applyHeaders(target, builder);
        }
        /*
        ws和wss协议的链接换成http和https进行链接。
         */
        String finalUrl = null;
        if (target.startsWith("ws://")) {
            finalUrl = target.replace("ws://", "http://");
        }
        if (target.startsWith("wss://")) {
            finalUrl = target.replace("wss://", "https://");
        }
        if (finalUrl == null) {
            builder.setUrl(target);
        } else {
            builder.setUrl(finalUrl);
            addWebSocketHeaders(builder);
        }
        // Stays null for non-WebSocket targets, which tells the listener not to set
        // detectUrlSource.
        final String finalWsUrl = finalUrl;
        Call2 call = HttpCall.newCall(client, builder.build());
        call.enqueue(new ProbeListener(this, finalWsUrl, target, latch));

        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw DiagnosisException.ofNetworkError(e);
        }
    }

    /**
     * Same flow as execute for any target and proxy. recordResult still reads this.url and
     * this.proxy, so the trace lookup and the acc value follow the instance, not these parameters.
     */
    private void executeUrl(final String target, Proxy proxy) throws IOException {

        /*
         * 采用同步实现，所以阻塞当前调用线程。
         */
        final CountDownLatch latch = new CountDownLatch(1);

        HttpClient2 client = httpClient;
        Request2.Builder builder = null;
        if (proxy != null) {
            HttpClient2.Builder clientBuilder = new HttpClient2.Builder(httpClient);
            clientBuilder.proxy = proxy;
            client = clientBuilder.build();
        }

        builder = new Request2.Builder();

        /*
         * 添加加速请求头。
         */
        if (this.withHeaders) {
            applyHeaders(target, builder);
        }
        /*
        ws和wss协议的链接换成http和https进行链接。
         */
        String finalUrl = null;
        if (target.startsWith("ws://")) {
            finalUrl = target.replace("ws://", "http://");
        }
        if (target.startsWith("wss://")) {
            finalUrl = target.replace("wss://", "https://");
        }
        if (finalUrl == null) {
            builder.setUrl(target);
        } else {
            builder.setUrl(finalUrl);
            addWebSocketHeaders(builder);
        }
        final String finalWsUrl = finalUrl;
        Call2 call = HttpCall.newCall(client, builder.build());
        call.enqueue(new HttpResponseListener() {
            @Override
            public void onFailure(Call2 call, IOException e) {

                // An existing remark is kept. Otherwise the exception message becomes the remark,
                // or its toString when the message is null.
                if (TextUtils.isEmpty(call.getCollectBean().remark)) {
                    if (e.getMessage() != null) {
                        call.getCollectBean().remark = e.getMessage();
                    } else {
                        call.getCollectBean().remark = e.toString();
                    }
                }
                if (finalWsUrl != null) {
                    call.getCollectBean().detectUrlSource = target;
                }
                recordResult(call);
                latch.countDown();
            }

            @Override
            public void onResponse(Call2 call, Response2 response) {
                if (finalWsUrl != null) {
                    call.getCollectBean().detectUrlSource = target;
                }
                recordResult(call);
                latch.countDown();
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw DiagnosisException.ofNetworkError(e);
        }
    }

    private void recordResult(Call2 call) {
        final CollectBean detection = call.getCollectBean();

        if (proxy != null) {

            // With a proxy, the result is recorded only when a trace exists for this URL. With no
            // trace, nothing is added to the result.
            ConnectionStats trace = ConnectionStats.parse(this.url);
            if (trace == null){
                return;
            }
            if (!TextUtils.isEmpty(trace.address)) {
                detection.destHost = trace.address;
            }


            // The trace's first and last timestamps replace the collected dns and conn values.
            detection.dns = trace.firstTimestamp;

            detection.conn = trace.lastTimestamp;

            /*
             * 代理状态码大于900时采用代理的状态码和备注；
             * 原始状态为502且代理状态码大于600时，只采用代理的备注。
             */
            int status = trace.status;
            // For example, trace 902 sets status 902. An original 502 with trace 700 keeps 502 and
            // takes the trace remark. Trace 800 with an original 200 changes nothing.
            if (trace.status > 900) {
                detection.status = status;
                String remark = trace.remark;
                if (!TextUtils.isEmpty(remark) && !"-".equals(remark)) {
                    detection.remark = remark;
                }
            } else {
                if (detection.status == 502 && status > 600) {
                    String remark = trace.remark;
                    if (!TextUtils.isEmpty(remark) && !"-".equals(remark)) {
                        detection.remark = remark;
                    }
                }
            }

        }

        NetworkProbeResult pr = new NetworkProbeResult(call.getCollectBean());
        // 1 when headers were added, even with a proxy; otherwise 2 for a proxied probe and 0 for
        // a direct one. buildStatusMap treats only 1 as accelerated.
        pr.acc = this.withHeaders ? 1 : (proxy != null ? 2 : 0);
        this.result.addResult(pr);
    }

    /**
     * Records the probe's result on either outcome, then releases the waiting prober. WebSocketStage
     * hands it the prober, the converted http(s) URL (null unless ws/wss), the original URL and the
     * latch it waits on.
     */
    public static final class ProbeListener implements HttpResponseListener {
        private final UrlProber probe;
        private final String finalWsUrl;
        private final String target;
        private final CountDownLatch latch;

        public ProbeListener(UrlProber probe, String finalWsUrl, String target, CountDownLatch latch) {
            this.probe = probe;
            this.finalWsUrl = finalWsUrl;
            this.target = target;
            this.latch = latch;
        }

        /**
         * Each callback counts the latch down once after recording, which lets the waiting probe
         * return.
         */
        @Override
        public void onFailure(Call2 call, IOException e) {

            if (TextUtils.isEmpty(call.getCollectBean().remark)) {
                if (e.getMessage() != null) {
                    call.getCollectBean().remark = e.getMessage();
                } else {
                    call.getCollectBean().remark = e.toString();
                }
            }
            if (finalWsUrl != null) {
                call.getCollectBean().detectUrlSource = target;
            }
            probe.recordResult(call);
            latch.countDown();
        }

        @Override
        public void onResponse(Call2 call, Response2 response) {
            if (finalWsUrl != null) {
                call.getCollectBean().detectUrlSource = target;
            }
            probe.recordResult(call);
            latch.countDown();
        }
    }

    public static void cancelAll() {
        httpClient.dispatcher.cancelAll();
    }

    public static Request2.Builder applyHeaders(String url, Request2.Builder builder) {
        // An empty header map leaves the builder untouched; either way the same builder is
        // returned for chaining.
        final Map<String, String> headers = AccHeaderProvider.buildHeaders(url);
        if (headers.isEmpty()) {
            return builder;
        }

        for (Map.Entry<String, String> entry : headers.entrySet()) {
            builder.addHeader(entry.getKey(), entry.getValue());
        }

        return builder;
    }

    private static Request2.Builder addWebSocketHeaders(Request2.Builder builder) {
        // Sixteen random bytes, Base64-encoded without line breaks, give the 24-character
        // Sec-WebSocket-Key sent with version 13.
        byte[] nonce = new byte[16];
        Random rand = new Random(System.nanoTime());
        rand.nextBytes(nonce);
        final String nonceKey = Base64.encodeToString(nonce, Base64.NO_WRAP);
        builder.addHeader("Upgrade", "websocket").addHeader("Connection", "Upgrade").addHeader("Sec-WebSocket-Key", nonceKey).addHeader("Sec-WebSocket-Version", "13");
        return builder;
    }
}
