/*
 * Final stage: for each configured URL it pings the URL's host (plus a proxy rule's domain and
 * backup IPs) and sends one HTTP or WebSocket-handshake request per target, all on diagnosis
 * threads, then waits for every job before building the result's status map. refreshTargets
 * rebuilds the host and target sets on each run, and one latch sized to both sets counts down once
 * per job. Probe errors are collected and rethrown as one IOException, while ping errors are only
 * logged. execute returns false on every path because nothing follows it. cancel sets the flag and
 * calls UrlProber.cancelAll.
 */
package com.alberio.apm.core.diagnosis.probe;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.alberio.apm.core.ApmLog;
import com.alberio.apm.core.diagnosis.DiagnosisConfig2;
import com.alberio.apm.core.diagnosis.DiagnosisException;
import com.alberio.apm.core.diagnosis.DiagnosisResult;
import com.alberio.apm.core.diagnosis.DiagnosisUtils;
import com.alberio.apm.core.diagnosis.NetworkProbeResult;
import com.alberio.apm.core.diagnosis.PingResult;
import com.alberio.apm.core.diagnosis.PingTask;
import com.alberio.apm.core.diagnosis.UrlProber;
import com.alberio.apm.core.diagnosis.UrlProber.ProbeListener;
import com.alberio.apm.core.loader.ProxyConfig;
import com.alberio.apm.core.loader.ProxyRouter;
import com.alberio.apm.core.n.HttpCall;
import com.alberio.apm.core.n.HttpClient2;
import com.alberio.apm.core.n.Request2;

import java.io.IOException;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

public final class WebSocketStage extends Stage {

    private final DiagnosisConfig2 config;
    private final List<Target2> targets = new LinkedList<>();
    /**
     * A set, so each distinct host/backup-IP pair is pinged once even when several URLs share it.
     */
    private final HashSet<HostKey> hosts = new HashSet<>();
    /**
     * Kept so cancel can reach probes created by tasks that are already running.
     */
    private final List<ProbeTask> tasks = new ArrayList<>();
    public WebSocketStage(DiagnosisConfig2 config) throws DiagnosisException {
        this.config = config;
    }

    @Override
    public final boolean execute(final DiagnosisResult result) throws IOException {
        if (cancelled) {
            return false;
        }
        observer.onWebSocketStart();

        refreshTargets(result);

        // Reached when the URL list is empty or no URL parsed; the status map is still built and
        // onWebSocketEnd still fires.
        if ((hosts.size() + targets.size()) == 0) {
            result.buildStatusMap();
            observer.onWebSocketEnd(result);
            return false;
        }

        //1、ping host
        final CountDownLatch latch = new CountDownLatch(hosts.size() + targets.size());

        for (HostKey hostKey : hosts) {
            String backIpStr = hostKey.ip;
            // A rule's backupIp is a semicolon-separated list, e.g. "a;b" becomes [a, b]; URL
            // hosts carry no IP and get an empty list.
            String[] backIp = null != backIpStr ? backIpStr.split(";") : null;
            String host = hostKey.host;
            probeHost(host, null != backIp ? Arrays.asList(backIp) : Collections.emptyList(), latch, result);
        }

        // Shared by all ProbeTasks, which add to it from their own threads; it is read only after
        // the latch reaches zero.
        List<IOException> errors = new ArrayList<>();

        //2、probe url
        for (Target2 entry : targets) {
            ProbeTask task = new ProbeTask(result, entry.url, entry.proxy, entry.accelerated, latch, errors);
            tasks.add(task);
            DiagnosisUtils.runOnDiagnoseThread(task);
        }

        try {
            // 等待所有ping 执行完成
            latch.await();

            if (errors.size() > 0) {
                throw mergeErrors(errors);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw DiagnosisException.ofNetworkError(e);
        } finally {
            // A cancelled run leaves the status map unbuilt, but the end callback fires on every
            // path, including errors.
            if (!cancelled) {
                result.buildStatusMap();
            }
            observer.onWebSocketEnd(result);
        }

        return false;
    }

    private void probeHost(final String host, final List<String> ipList, final CountDownLatch latch, final DiagnosisResult result) {
        DiagnosisUtils.runOnDiagnoseThread(new PingTask(host, ipList, new PingTask.PingCallback() {
            @Override
            public void onResult(List<PingResult> pingResults) {
                result.customItems.addAll(pingResults);
                latch.countDown();
            }

            @Override
            public void onError(DiagnosisException error) {
                // A ping error only logs after counting down; it never fails the stage or adds an
                // item.
                latch.countDown();
                ApmLog.e("[WSDIAGNOSIS]", "ping " + host + (null != ipList ? ", backIp: " + ipList : "") + " error: " + error.getMessage());
            }
        }));
    }

    private void refreshTargets(DiagnosisResult result) {
        List<String> urls = config.urls;

        // Cleared so each execute starts from the current URL list instead of adding to entries
        // from an earlier run.
        targets.clear();
        hosts.clear();
        tasks.clear();

        for (String url : urls) {
            Uri uri = DiagnosisUtils.parseHttpUri(url);
            if (uri == null) {
                // A URL that fails to parse gets a 904 entry and is neither pinged nor probed.
                reportError(result, url, "url format error or protocol is not supported.");
                continue;
            }
            hosts.add(new HostKey(uri.getHost(), null));

            // With a proxy rule the URL is probed through that proxy, accelerated only when the
            // rule is enabled; an enabled rule also adds a direct, unproxied target and pings its
            // domain with its backup IPs. E.g. one URL with an enabled proxy yields two targets
            // and up to two hosts.
            ProxyConfig proxy = ProxyRouter.getInstance().findProxyForUrl(url);
            if (proxy != null) {
                targets.add(new Target2(url, proxy.proxy, proxy.enabled));
                if (proxy.enabled) {
                    targets.add(new Target2(url, null, false));
                    hosts.add(new HostKey(proxy.rule.domain, proxy.rule.backupIp));
                }
            } else {
                targets.add(new Target2(url,null,false));
            }
        }

        // Hosts named in config.fallbackHosts, which the ping stage covers, are dropped, matching
        // by host name alone whatever the backup IP.
        Iterator<HostKey> iterator = hosts.iterator();
        while (iterator.hasNext()) {
            HostKey next = iterator.next();
            if (config.fallbackHosts.contains(next.host)) {
                iterator.remove();
            }
        }
    }

    /**
     * Messages are joined with no separator and empty ones are skipped; errors "timeout" and
     * "reset" give "timeoutreset".
     */
    private static IOException mergeErrors(List<IOException> errors) {
        StringBuilder message = new StringBuilder();
        for (IOException error : errors) {
            if (!TextUtils.isEmpty(error.getMessage())) {
                message.append(error.getMessage());
            }
        }
        return new IOException(message.toString());
    }

    /**
     * Status 904 with acc 0 marks a URL that was never requested; the entry carries the current
     * time and the given reason.
     */
    private static void reportError(DiagnosisResult result, String url, String message) {
        NetworkProbeResult ws = new NetworkProbeResult();
        ws.url = url;
        ws.time = DiagnosisUtils.formatCurrentTime();
        ws.status = 904;
        ws.acc = 0;
        ws.failReason = message;
        result.addResult(ws);
    }

    /**
     * The flag is set first, then UrlProber.cancelAll runs once for every task whose probe was
     * already created.
     */
    public final void cancel() {
        cancelled = true;

        if (tasks.size() > 0) {
            for (ProbeTask task : tasks) {
                if (task.probe != null) {
                    UrlProber.cancelAll();
                }
            }
        }
    }

    /**
     * Set key for a ping target: equality and hash cover both host and ip, with a null ip as a
     * value of its own, so one domain with different backup IPs gives separate entries. host must
     * not be null, as equals and hashCode call methods on it.
     */
    static final class HostKey {
        String host;
        String ip;

        HostKey(String host, String ip) {
            this.host = host;
            this.ip = ip;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj != null && this.getClass() == obj.getClass()) {
                HostKey hostKey = (HostKey) obj;
                if (!this.host.equals(hostKey.host)) {
                    return false;
                }
                return this.ip != null ? this.ip.equals(hostKey.ip) : hostKey.ip == null;
            } else {
                return false;
            }
        }

        @Override
        public final int hashCode() {
            int result = this.host.hashCode();
            result = 31 * result + (this.ip != null ? this.ip.hashCode() : 0);
            return result;
        }
    }

    /**
     * One URL to probe, with its proxy; accelerated marks a proxy that takes the ACC headers.
     */
    static final class Target2 {
        Proxy proxy;
        String url;
        boolean accelerated;

        Target2(String url, Proxy proxy, boolean accelerated) {
            this.url = url;
            this.proxy = proxy;
            this.accelerated = accelerated;
        }
    }

    /**
     * Runnable for one target: it builds a UrlProber, sends one request through a client with the
     * probe's proxy, and blocks on a one-count latch handed to ProbeListener, so the shared latch
     * drops only after that wait ends.
     */
    static final class ProbeTask implements Runnable {

        private final String host;
        private final Proxy proxy;
        private final boolean accelerated;
        private final DiagnosisResult diagnosis;
        private final CountDownLatch latch;
        private List<IOException> errors;
        /**
         * Assigned on the task's thread and read by cancel; null until run has created the prober.
         */
        UrlProber probe;

        ProbeTask(DiagnosisResult diagnosis, String host, Proxy proxy, boolean accelerated, CountDownLatch latch, List<IOException> errors) {
            this.host = host;
            this.proxy = proxy;
            this.accelerated = accelerated;
            this.diagnosis = diagnosis;
            this.latch = latch;
            this.errors = errors;
        }

        private void closeProbe() {
            if (probe != null) {
                UrlProber.cancelAll();
            }
        }

        @Override
        public final void run() {
            try {
                probe = new UrlProber(host, proxy, accelerated, diagnosis);
                String url = probe.url;
                Proxy probeProxy = probe.proxy;
                CountDownLatch done = new CountDownLatch(1);

                HttpClient2 client;
                // A proxied probe gets a client built from the shared UrlProber.httpClient with
                // the proxy set; otherwise the shared client is used as is.
                if (probeProxy != null) {
                    HttpClient2.Builder builder = new HttpClient2.Builder(UrlProber.httpClient);
                    builder.proxy = probeProxy;
                    client = builder.build();
                } else {
                    client = UrlProber.httpClient;
                }

                Request2.Builder request = new Request2.Builder();
                if (probe.withHeaders) {
                    UrlProber.applyHeaders(url, request);
                }

                // websocket 地址转换为 http 地址后发起握手请求
                String httpUrl = null;
                if (url.startsWith("ws://")) {
                    httpUrl = "http://" + url.substring("ws://".length());
                }
                if (url.startsWith("wss://")) {
                    httpUrl = "https://" + url.substring("wss://".length());
                }
                if (httpUrl == null) {
                    request.setUrl(url);
                } else {
                    request.setUrl(httpUrl);
                    // The handshake key is 16 random bytes, Base64-encoded without line breaks, as
                    // Sec-WebSocket-Key requires; 13 is the WebSocket protocol version.
                    byte[] keyBytes = new byte[16];
                    new Random(System.nanoTime()).nextBytes(keyBytes);
                    String key = Base64.encodeToString(keyBytes, Base64.NO_WRAP);
                    request.addHeader("Upgrade", "websocket").addHeader("Connection", "Upgrade").addHeader("Sec-WebSocket-Key", key)
                            .addHeader("Sec-WebSocket-Version", "13");
                }

                HttpCall.newCall(client, request.build()).enqueue(new ProbeListener(probe, httpUrl, url, done));

                try {
                    // Keeps this diagnosis thread busy until the listener releases done, so the
                    // shared latch is not counted down while the request is in flight.
                    done.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    throw DiagnosisException.ofNetworkError(e);
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("[WSDIAGNOSIS]", "ProbeTask run: " + e.getMessage());
                errors.add(e);
            } finally {
                // Counted down on every exit, including exceptions, so execute's await still ends
                // when a task fails.
                latch.countDown();
            }
        }
    }
}
