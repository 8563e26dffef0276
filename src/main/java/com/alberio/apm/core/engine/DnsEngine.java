/*
 * Runs a repeating DNS check for the hosts named in a hijack check policy and reports one record
 * for each host that resolves. start stores the context and policy and schedules the check every
 * checkInterval minutes, with the first run at once. stop cancels the check, and the task cancels
 * itself when running is off or no usable host is configured. Each run resolves every host through
 * a native call, falling back to the system resolver, attaches the device's DNS servers and sends
 * the records in one batch. startDetector and stopDetector manage a separate HansChecker,
 * independent of the scheduled check.
 */
package com.alberio.apm.core.engine;

import android.content.Context;
import android.text.TextUtils;

import com.alberio.apm.core.ApmLog;
import com.alberio.apm.core.async.ScheduledRunner;
import com.alberio.apm.core.config2.AppConfig;
import com.alberio.apm.core.dns.DnsUtil;
import com.alberio.apm.core.dns.HansChecker;
import com.alberio.apm.core.jni.AccNativeApi;
import com.alberio.apm.core.report.dns.DnsRecord;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class DnsEngine {
    private static final String TAG = "DnsEngine";

    private static final DnsEngine INSTANCE = new DnsEngine();

    private DnsEngine() {
    }

    public final static DnsEngine getInstance() {
        return INSTANCE;
    }

    private Context context;
    private AppConfig.HijackCheckPolicy policy;
    private ScheduledFuture scheduledCheck;
    private boolean running;

    public final synchronized void start(Context context, AppConfig.HijackCheckPolicy
            hijackCheckPolicy) {
        if (running) {
            ApmLog.w(TAG, "hijack check has started, no need start " +
                    "again.");
            return;
        }

        if (context == null) {
            return;
        }

        // A negative interval refuses to start. An interval of 0 marks the engine running without
        // scheduling anything, and later starts are then refused until stop.
        if (hijackCheckPolicy == null || hijackCheckPolicy
                .checkInterval < 0) {
            ApmLog.w(TAG, "hijackCheckPolicy is null or " +
                    "checkInterval less than 0, no need start.");
            return;
        }

        // The context is kept as given, not converted to the application context.
        this.context = context;
        this.policy = hijackCheckPolicy;

        running = true;

        if (hijackCheckPolicy.checkInterval > 0) {
            schedule(hijackCheckPolicy.checkInterval);
        }
    }


    /**
     * This flag is static and shared by all checks; once cleared it stays cleared for the life of
     * the process.
     */
    private static boolean useNative = true;

    public final synchronized void stop() {
        if (scheduledCheck != null) {
            // Passing true interrupts a check that is in progress.
            scheduledCheck.cancel(true);
            scheduledCheck = null;
        }

        running = false;
    }

    private HansChecker hijackDetector;

    public final synchronized void startDetector(Context context, AppConfig.HansConfig hansConfig) {
        // A second call keeps the first detector and ignores the new config.
        if (hijackDetector != null) {
            return;
        }

        hijackDetector = new HansChecker(context, hansConfig);
        hijackDetector.start();
    }

    public final synchronized void stopDetector() {
        if (hijackDetector == null) {
            return;
        }

        hijackDetector.stop();
        hijackDetector = null;
    }

    private synchronized void schedule(final int interval) {
        scheduledCheck = ScheduledRunner.scheduleAtFixedRate(new Runnable() {

            @Override
            public final void run() {
                final AppConfig.HijackCheckPolicy checkPolicy;
                final Context ctx;
                // The policy and context are copied under the lock so the lookups below run
                // without holding it; a stop during a run takes effect on the next tick.
                synchronized (DnsEngine.this) {
                    if (!running) {
                        if (scheduledCheck != null) {
                            scheduledCheck.cancel(false);
                            scheduledCheck = null;
                        }
                        return;
                    }

                    checkPolicy = policy;
                    ctx = context;
                }
                final List<String> domainList;
                // Null or empty host names are skipped; for example hosts {"", "a.example"} leaves
                // one host to check.
                if (checkPolicy.hosts == null ||
                        checkPolicy.hosts.length == 0) {
                    domainList = null;
                } else {
                    final List<String> temp = new ArrayList<String>(checkPolicy
                            .hosts.length);
                    for (String s : checkPolicy.hosts) {
                        if (!TextUtils.isEmpty(s)) {
                            temp.add(s);
                        }
                    }

                    domainList = temp.isEmpty() ? null : temp;
                }

                // With no usable host the whole check is stopped, not just this run, and start
                // must be called again to resume.
                if (domainList == null) {
                    ApmLog.e(TAG, "stop hijack check, hijackCheckPolicy" +
                            " config domain is empty.");
                    stop();
                    return;
                }

                final String[] localDns = DnsUtil.getDnsServers(ctx);

                final ArrayList<DnsRecord> results = new
                        ArrayList<DnsRecord>(domainList.size());

                for (String host : domainList) {
                    final DnsRecord record = new DnsRecord();
                    record.host = host;

                    final int ret = checkHost(host, record);
                    // A host that fails to resolve is left out of the report, and the others are
                    // still sent.
                    if (ret == -1) {
                        ApmLog.e(TAG, "dns check error, host: " + host);
                        continue;
                    }

                    // set system dns to aaaaRecord
                    record.aaaaRecords = localDns != null ? Arrays.asList
                            (localDns) : null;

                    results.add(record);
                }

                if (results.size() > 0) {
                    ApmDataReporter.getInstance().reportAsync(results.toArray(new
                            DnsRecord[results.size()]));
                }
            }

        }, 0, interval, TimeUnit.MINUTES);
    }

    /**
     * The fallback path returns 0 when it has filled the A records and -1 on failure; on the
     * native path, both the return value and the filled fields come from the native call.
     */
    private static int checkHost(String host, DnsRecord result) {
        if (useNative) {
            try {
                // Any Throwable from the native call turns off the native path for every later
                // check, and this host falls through to the system resolver.
                return AccNativeApi.dnsCheck(host, result);
            } catch (Throwable e) {
                useNative = false;
            }
        }

        // fall back to the system resolver
        try {

            final InetAddress[] addrs = InetAddress.getAllByName(host);
            if (addrs == null || addrs.length == 0) {
                return -1;
            }

            final List<String> records = new LinkedList<String>();
            for (InetAddress addr : addrs) {
                records.add(addr.getHostAddress());
            }
            // Only the A record list is set on this path, and it holds the text of every address
            // returned, so IPv6 addresses may appear here too.
            result.aRecord = records;

            return 0;
        } catch (UnknownHostException ex) {
            return -1;
        }
    }
}
