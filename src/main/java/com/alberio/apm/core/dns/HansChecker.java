/*
 * Periodically checks whether configured URLs can be reached over the current network, address by
 * address. start schedules checkTask at a fixed rate from config.checkInterval. Each run copies
 * config.hosts, starts one UrlCheckTask per URL on ScheduledRunner, and counts completions with a
 * shared AtomicInteger, so the last task to finish logs the results and groups each URL's passing
 * and failing addresses into DomainIpRule lists. A UrlCheckTask resolves its URL's host, sends a
 * HEAD request to every resolved address, and counts a status from 100 to 399 as success. The
 * checking flag keeps a new run from starting while the previous one still has tasks outstanding.
 */
package com.alberio.apm.core.dns;

import android.content.Context;
import android.text.TextUtils;

import com.alberio.apm.core.ApmLog;
import com.alberio.apm.core.async.ScheduledRunner;
import com.alberio.apm.core.config2.AppConfig.DomainIpRule;
import com.alberio.apm.core.config2.AppConfig.HansConfig;
import com.alberio.apm.core.n.Call2;
import com.alberio.apm.core.n.HttpCall;
import com.alberio.apm.core.n.HttpClient2;
import com.alberio.apm.core.n.HttpResponseListener;
import com.alberio.apm.core.n.Request2;
import com.alberio.apm.core.n.Response2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * hans检测器，根据配置的hans检测url列表进行检测，判断当前网络下是否可以访问这些网站
 */

public final class HansChecker {

    private static final String TAG = "[WSAPM]";

    private Context context;
    /**
     * 是否正在检测
     */
    final AtomicBoolean checking = new AtomicBoolean(false);
    /**
     * Future of the periodic check; null before start, after stop, or when start returned early
     * for an empty host list.
     */
    private ScheduledFuture refreshFuture;
    /**
     * Read on every run; hosts is copied at the start of each run, so a run in progress keeps its
     * own host list.
     */
    HansConfig config;

    public HansChecker(Context context, HansConfig config) {
        this.context = context;
        this.config = config;
    }

    public synchronized void start() {
        // With no hosts nothing is scheduled and refreshFuture stays null.
        if (config == null || config.hosts == null || config.hosts.length == 0) {
            return;
        }
        refreshFuture = scheduleCheck();
        ApmLog.i(TAG, "hans check start ...");
    }

    public synchronized void stop() {
        if (refreshFuture != null) {
            // This cancels only the periodic future, possibly interrupting a run in progress;
            // UrlCheckTasks already handed to ScheduledRunner are submitted separately.
            refreshFuture.cancel(true);
            refreshFuture = null;
        }
        ApmLog.i(TAG, "hans check stop ...");
    }

    /**
     * 检测任务
     */
    private Runnable checkTask = new Runnable() {

        /**
         * 为每个url创建检测任务，全部结束后输出并处理检测结果。
         */
        @Override
        public final void run() {
            // Holding the checker's lock makes the test and set of checking atomic with respect to
            // start, stop and other runs.
            synchronized (HansChecker.this) {
                // checking stays true until the last UrlCheckTask reports, so overlapping periodic
                // runs are skipped, not queued.
                if (checking.get()) {
                    ApmLog.i(TAG, "last hans check task not finish, ignore this time.");
                    return;
                }

                final String[] hosts;
                if (config.hosts == null || config.hosts.length == 0) {
                    return;
                }
                checking.set(true);
                // The copy fixes the URL count, which sizes both results and the countdown.
                hosts = new String[config.hosts.length];
                System.arraycopy(config.hosts, 0, hosts, 0, hosts.length);

                final UrlCheckTask[] results = new UrlCheckTask[hosts.length];
                // Each onChecked decrements remaining, and only the call that takes it to zero
                // reports, so results are handled once even though tasks finish on different
                // threads.
                final AtomicInteger remaining = new AtomicInteger(hosts.length);

                for (int i = 0; i < hosts.length; i++) {
                    results[i] = new UrlCheckTask(hosts[i]) {
                        @Override
                        final void onChecked(UrlCheckTask task) {
                            // A host that resolved to nothing is only logged; the task still
                            // counts down.
                            if (task.resolvedAddresses == null || task.resolvedAddresses.length == 0) {
                                ApmLog.i(TAG, "host parse error, url: " + this.url);
                            }
                            if (remaining.decrementAndGet() == 0) {
                                logAndDispatchResult(hosts, results);
                                // checking is cleared after the results are handled, which lets
                                // the next scheduled run proceed.
                                checking.set(false);
                            }
                        }
                    };
                    // Tasks run asynchronously, so this loop returns before any of them finishes.
                    ScheduledRunner.execute(results[i]);
                }
            }
        }
    };

    private static void logAndDispatchResult(String[] hosts, UrlCheckTask[] results) {
        // Per-URL details and totals are logged only when the log level is at most 2, but the rule
        // grouping below runs at every level.
        if (ApmLog.getLevel() <= 2) {
            if (results == null || results.length == 0) {
                String log = "hans check result:\n check url (success/total): 0/"
                        + (hosts != null ? hosts.length : 0) + ", check ip (success/total): 0/0";
                ApmLog.i(TAG, log);
            } else {
                ApmLog.i(TAG, "hans check result:");
                int countAll = 0;           // 检查ip总数
                int countSuccessUrl = 0;    // 访问成功的url数量
                int countSuccessIp = 0;     // 有效ip总数
                for (UrlCheckTask result : results) {
                    // countAll sums resolved addresses over all URLs, and a URL counts as
                    // successful if any address passed: URLs with 3 and 2 addresses, where only
                    // one address of the first passed, give url 1/2 and ip 1/5.
                    countAll += result.hostNames == null ? 0 : result.hostNames.length;
                    if (result.successIps != null && result.successIps.length > 0) {
                        countSuccessUrl++;
                        countSuccessIp += result.successIps.length;
                    }
                    String log = "success ip: " + Arrays.toString(result.successIps) + ", fail ip: " + Arrays.toString(result.failIps) + ", url: " + result.url;
                    ApmLog.i(TAG, log);
                }
                String log2 = "check url (success/total): " + countSuccessUrl + "/" + results.length + ", check ip (success/total): " + countSuccessIp + "/" + countAll;
                ApmLog.i(TAG, log2);
            }
        }

        dispatchFailedIps(results);
    }

    private ScheduledFuture scheduleCheck() {
        final long checkInterval;
        // checkInterval is in minutes: 30 gives a period of 1800 seconds, after an initial delay
        // of 5 seconds.
        checkInterval = config.checkInterval * 60;
        return ScheduledRunner.scheduleAtFixedRate(checkTask, 5, checkInterval, TimeUnit.SECONDS);
    }

    private static void logResult(String[] hosts, UrlCheckTask[] results) {
        if (ApmLog.getLevel() > 2) {
            return;
        }
        if (results == null || results.length == 0) {
            String log = "hans check result:\n check url (success/total): 0/"
                    + (hosts != null ? hosts.length : 0) + ", check ip (success/total): 0/0";
            ApmLog.i(TAG, log);
        } else {
            ApmLog.i(TAG, "hans check result:");
            int countAll = 0;           // 检查ip总数
            int countSuccessUrl = 0;    // 访问成功的url数量
            int countSuccessIp = 0;     // 有效ip总数
            for (UrlCheckTask result : results) {
                countAll += result.hostNames == null ? 0 : result.hostNames.length;
                if (result.successIps != null && result.successIps.length > 0) {
                    countSuccessUrl++;
                    countSuccessIp += result.successIps.length;
                }
                String log = "success ip: " + Arrays.toString(result.successIps) + ", fail ip: " + Arrays.toString(result.failIps) + ", url: " + result.url;
                ApmLog.i(TAG, log);
            }
            String log2 = "check url (success/total): " + countSuccessUrl + "/" + results.length + ", check ip (success/total): " + countSuccessIp + "/" + countAll;
            ApmLog.i(TAG, log2);
        }
    }

    /**
     * 根据检测结果构建失败ip与成功ip的规则列表
     *
     * @param results 检测结果
     */
    private static void dispatchFailedIps(UrlCheckTask[] results) {
        // Each URL gives one rule for its failing addresses and one for its passing ones, both
        // with its host as domain and forceResolve false; a URL with both kinds appears in both
        // lists.
        if (results == null || results.length == 0) {
            return;
        }
        final List<DomainIpRule> failedIps = new ArrayList<>(results.length);
        final List<DomainIpRule> successIps = new ArrayList<>(results.length);
        for (UrlCheckTask result : results) {
            if (result.failIps != null && result.failIps.length > 0) {
                final DomainIpRule rule = new DomainIpRule();
                rule.domain = result.host;
                rule.forceResolve = false;
                rule.ips = result.failIps;
                failedIps.add(rule);
            }
            if (result.successIps != null && result.successIps.length > 0) {
                final DomainIpRule rule = new DomainIpRule();
                rule.domain = result.host;
                rule.forceResolve = false;
                rule.ips = result.successIps;
                successIps.add(rule);
            }
        }
    }

    /**
     * 单个检测任务，检测过程：
     * 1、域名是否可解析；
     * 2、域名解析到的ip访问状态码是否在 100~399 之间
     */
    abstract static class UrlCheckTask implements Runnable {
        String url;
        /**
         * host is the URL's host part, or null when the URL cannot be parsed.
         */
        String host;
        /**
         * hostNames holds the host's DNS answer as strings; successIps and failIps are set only
         * after every HEAD request has answered.
         */
        String[] hostNames;
        String[] successIps;
        String[] failIps;
        /**
         * Created on the first request and reused for every address of this task.
         */
        HttpClient2 client;
        InetAddress[] resolvedAddresses;

        UrlCheckTask(String url) {
            this.url = url;
            try {
                // A malformed URL leaves host null, which run treats as an immediate completion.
                host = new URL(url).getHost();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        /**
         * 检测结束回调
         */
        abstract void onChecked(UrlCheckTask task);

        @Override
        public void run() {
            // Each path must end in exactly one onChecked call, or the checker's countdown never
            // reaches zero and checking stays true.
            if (TextUtils.isEmpty(host)) {
                onChecked(this);
                return;
            }
            hostNames = lookupHostNames(host);
            if (hostNames != null && hostNames.length != 0) {
                ApmLog.d(TAG, "hansCheck dns parse " + host + " > " + Arrays.toString(hostNames));
                final ArrayList<InetAddress> addresses = new ArrayList<>(hostNames.length);
                for (String hostName : hostNames) {
                    try {
                        // Each string is an address literal, so getByName parses it without
                        // another DNS query.
                        addresses.add(InetAddress.getByName(hostName));
                    } catch (UnknownHostException e) {
                        // 忽略无法解析的地址
                    }
                }
                if (addresses.isEmpty()) {
                    onChecked(this);
                }
                // The array length sizes the per-request countdown in sendHeadRequests.
                resolvedAddresses = addresses.toArray(new InetAddress[addresses.size()]);
                sendHeadRequests();
            } else {
                onChecked(this);
            }
        }

        /**
         * The host's current DNS answer as address strings; null when it does not resolve.
         */
        private static String[] lookupHostNames(String host) {
            try {
                // An unresolvable host gives null here instead of an exception.
                InetAddress[] all = InetAddress.getAllByName(host);
                String[] names = new String[all.length];
                for (int i = 0; i < all.length; i++) {
                    names[i] = all[i].getHostAddress();
                }
                return names;
            } catch (UnknownHostException e) {
                return null;
            }
        }

        private void sendHeadRequests() {
            // One countdown and one pair of lists are shared by all requests of this task, and
            // results are gathered under the task's lock because callbacks may arrive on different
            // threads.
            final AtomicInteger remaining = new AtomicInteger(resolvedAddresses.length);
            HttpResponseListener callback = new HttpResponseListener() {
                ArrayList<String> successIps = new ArrayList<>(resolvedAddresses.length);
                ArrayList<String> failIps = new ArrayList<>(resolvedAddresses.length);

                @Override
                public final void onFailure(Call2 call, IOException e) {
                    // A transport failure is recorded as code -1, outside 100 to 399, so it counts
                    // as a failure.
                    onResult(call, -1);
                    ApmLog.i(TAG, "hans check error ..." + e.getMessage());
                }

                @Override
                public final void onResponse(Call2 call, Response2 response) {
                    onResult(call, response.statusCode);
                }

                private void onResult(Call2 call, int responseCode) {
                    synchronized (UrlCheckTask.this) {
                        Request2 req = call.request();
                        // With three addresses answering 200, 301 and 503, successIps gets two
                        // entries and failIps one.
                        if (responseCode >= 100 && responseCode < 400) {  // check success
                            successIps.add(req.address.getHostAddress());
                        } else {
                            failIps.add(req.address.getHostAddress());
                            ApmLog.i(TAG, "hans check error, code: " + responseCode + ", ip: " + req.address.getHostAddress() + ", url: " + req.url);
                        }
                        // The last answer copies both lists into the task's arrays before
                        // onChecked, so the checker reads complete results.
                        if (remaining.decrementAndGet() == 0) {
                            UrlCheckTask.this.successIps = successIps.toArray(new String[successIps.size()]);
                            UrlCheckTask.this.failIps = failIps.toArray(new String[failIps.size()]);
                            UrlCheckTask.this.onChecked(UrlCheckTask.this);
                        }
                    }
                }
            };
            for (InetAddress address : resolvedAddresses) {
                sendHeadRequest(url, address, callback);
            }
        }

        private void sendHeadRequest(String url, InetAddress address, HttpResponseListener callback) {
            Request2.Builder builder = new Request2.Builder();
            // Each request carries one resolved address together with the URL.
            builder.address = address;
            builder = builder.setUrl(url);
            // HEAD asks for status and headers only, without a body.
            builder.method = "HEAD";
            Request2 request2 = builder.build();
            if (this.client == null) {
                this.client = new HttpClient2.Builder().build();
            }
            // enqueue returns at once; the outcome arrives through callback.
            HttpCall.newCall(this.client, request2).enqueue(callback);
        }
    }
}
