/*
 * Runs the native acceleration proxy through AccNativeApi and picks the URLs that go through it.
 * init loads the library and initialises native; updateConfig sends the domain policies to native
 * on a background executor and keeps one host regex rule per policy. After native reports its
 * bound address through onReport, findProxyForUrl returns an HTTP Proxy for matching hosts, until
 * onAbnormalExit clears the address. init must come first, as it creates the executor and stores
 * the Context.
 */
package com.alberio.apm.core.loader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.alberio.apm.core.ApmLog;
import com.alberio.apm.core.async.ScheduledRunner;
import com.alberio.apm.core.config.ApmCore;
import com.alberio.apm.core.config2.AccDebugSwitch;
import com.alberio.apm.core.config2.AppConfig.DomainIpRule;
import com.alberio.apm.core.config2.AppConfig.DomainPolicy;
import com.alberio.apm.core.config2.AppConfig.PolicyConfig;
import com.alberio.apm.core.dns.DnsUtil;
import com.alberio.apm.core.engine.ApmDataReporter;
import com.alberio.apm.core.jni.AccNativeApi;
import com.alberio.apm.core.jni.AccPbcConfig;
import com.alberio.apm.core.jni.AccPbcConfig.SeverityLevel;
import com.alberio.apm.core.jni.NativeCallback;
import com.alberio.apm.core.network.ConnectionMonitor;
import com.alberio.apm.core.network.ConnectionType;
import com.alberio.apm.core.report.MufKitReporter;
import com.alberio.apm.core.report.ReportData;
import com.alberio.apm.core.crypto.PrefStore;
import com.alberio.muf.MUFEngine;
import com.alberio.muf.Utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class ProxyRouter implements ConnectionMonitor.ConnectionListener, NativeCallback {
    private static final String TAG = "ACC";

    @SuppressLint("StaticFieldLeak")
    private static volatile ProxyRouter instance;

    private Context appContext;

    /**
     * Each updateConfig call appends to this list and only stop replaces it; findProxyForUrl reads
     * it under the instance lock, first match winning.
     */
    private LinkedList<ProxyConfig> proxyRules = new LinkedList<>();

    /**
     * Set by onReport; a null IP or a port of 0 makes findProxyForUrl return null.
     */
    private String bindIp;
    private int httpPort;
    private int wsPort;

    public static ProxyRouter getInstance() {
        if (instance == null) {
            synchronized (ProxyRouter.class) {
                if (instance == null) {
                    instance = new ProxyRouter();
                }
            }
        }

        return instance;
    }

    private ProxyRouter() {
    }

    /**
     * Null until init has run; afterwards init returns this cached result, so a failed init is not
     * retried in this process.
     */
    private Boolean initialized;
    private static ThreadPoolExecutor executor;

    public final synchronized boolean init(final Context context, final boolean debug) {
        if (null != initialized) {
            return initialized;
        }

        this.appContext = context.getApplicationContext();
        this.debugMode = debug;
        if (executor == null) {
            executor = ScheduledRunner.createExecutor(2, 60L, TimeUnit.MILLISECONDS, new LinkedBlockingDeque<Runnable>());
            // Core threads may also time out, so the pool keeps no threads alive while no work is
            // queued.
            executor.allowCoreThreadTimeOut(true);
        }

        initCacheDir(context);

        try {
            if (TextUtils.isEmpty(libName)) {
                resolveLibName(context);
            }

            // The value returned by LibraryLoader.loadLibrary is passed as the dir argument of
            // native init; any exception leaves initialized false.
            initialized = startNative(context, this.libName);
        } catch (Throwable t) {
            ApmLog.e(TAG, "ACC init error.", t);
            initialized = false;
        }

        return initialized;
    }

    /**
     * Creates the directory if absent and records its path in holder whether or not creation
     * succeeded.
     */
    private void initCacheDir(Context context) {
        String debugSdcardDir = LibraryLoader.getSdcardLibraryDir(context);

        final File file = new File(debugSdcardDir);
        if (!file.exists())
            file.mkdirs();

        holder = new StringHolder(debugSdcardDir);
    }

    /**
     * Maps the MUF log level to a native severity: VERBOSE and DEBUG become INFO, INFO becomes
     * NOTICE, WARN and ERROR keep theirs, anything else stays WARN. Returns true only when native
     * init returns 0.
     */
    private boolean startNative(Context context, String dir) {
        AccNativeApi.setCallback(this);

        SeverityLevel severityLevel = SeverityLevel.WARN;
        switch (MUFEngine.getLogLevel()) {
            case VERBOSE:
            case DEBUG:
                severityLevel = SeverityLevel.INFO;
                break;
            case INFO:
                severityLevel = SeverityLevel.NOTICE;
                break;
            case WARN:
                severityLevel = SeverityLevel.WARN;
                break;
            case ERROR:
                severityLevel = SeverityLevel.ERROR;
                break;
            default:
                break;
        }

        //强制设置info
        if (debugMode || AccDebugSwitch.getInstance().accDebug) {
            // Either debug flag overrides the mapping above, so debug runs log at INFO.
            severityLevel = SeverityLevel.INFO;
            ApmLog.i(TAG, "Acc Debug " + debugMode + " false " + AccDebugSwitch.getInstance().accDebug);
        }

        // debugDir stays empty until this point, so reportDebugLog does nothing before native
        // start has begun.
        debugDir = holder.value;
        final ApmCore instance = ApmCore.getInstance();
        final String sessionId = debugMode ? ApmCore.getInstance().sessionId : "";
        // The previous run's session id is read before the current one is written, then that run's
        // debug log is uploaded under the old id. Outside debug mode an empty id is stored, so the
        // next start uploads nothing.
        instance.storedSessionId = instance.getPrefStore().getString("sessionId");
        PrefStore.Editor editor = instance.getPrefStore().editor;
        editor.putString("sessionId", sessionId);
        editor.apply();
        if (!TextUtils.isEmpty(instance.storedSessionId))
            reportDebugLog(instance.storedSessionId);

        final String songCachesDirPath = context.getFilesDir().getAbsolutePath();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            ApmLog.e(TAG, "connectivityManager is null");
        }

        boolean textWebsocket = ApmCore.getInstance().switches.webSocketEnabled;
        int ret = AccNativeApi.init(severityLevel, debugDir, textWebsocket, dir, songCachesDirPath, cm);

        ApmLog.i(TAG, "Acc init -> " + severityLevel + " rv " + ret
                + " v->" + AccNativeApi.getVersion() + " pv->" + AccNativeApi.getPackVersion()
                + " so->" + dir);

        return ret == 0;
    }

    private StringHolder holder;
    private String libName;

    public final String resolveLibName(Context context) {
        if (TextUtils.isEmpty(libName))
            libName = LibraryLoader.loadLibrary(context, "wsacc");
        return libName;
    }

    private String debugDir = "";

    /**
     * Uploads the tail of debug.log under sessionId, then deletes the file. At most MAX_LOG_BYTES
     * - 1 bytes are read: a 12 MiB file skips its first 2 MiB + 1 bytes. An empty file or an
     * IOException leaves the file in place for a later call.
     */
    public final void reportDebugLog(final String sessionId) {
        if (!TextUtils.isEmpty(sessionId) && !TextUtils.isEmpty(debugDir)) {
            // 上报 acc debug日志, sessionId没有是不会上报的
            final File debugFile = new File(debugDir + "/debug.log");

            if (debugFile.exists() && !debugFile.isDirectory() && debugFile.canRead()) {
                ApmLog.i(TAG, "report ACC Debug log : " + debugFile.getAbsolutePath() + " " + sessionId);

                RandomAccessFile in = null;
                try {
                    in = new RandomAccessFile(debugFile, "r");
                    final long fileLength = in.length();
                    if (0 == fileLength) {
                        return;
                    }

                    long skipOffset = 0;
                    if (fileLength > MAX_LOG_BYTES - 1) {
                        skipOffset = fileLength - (MAX_LOG_BYTES - 1);
                    }

                    in.seek(skipOffset);

                    byte[] readBuffer = new byte[(int) (fileLength - skipOffset)];
                    in.read(readBuffer);

                    ApmDataReporter.getInstance().reportWithSession(sessionId, new DebugLogSource(new String(readBuffer)));
                    debugFile.delete();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (null != in) {
                        try {
                            in.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Called by CrashMsgHandler when the app crashes: uploads the native debug log under the
     * crashing session before the process ends.
     */
    public final void onCrash(String sessionId) {
        reportDebugLog(sessionId);
    }

    /**
     * Upper bound for one debug log upload; see the tail calculation in reportDebugLog.
     */
    public static final int MAX_LOG_BYTES = 10 * 1024 * 1024;

    /**
     * Joins the system DNS servers in their order, appending DEFAULT_DNS_SERVERS unless ACC debug
     * is on and skipping defaults already listed. Example: system [a, b] with b also a default
     * gives "a,b" then the other defaults.
     */
    public static String buildDnsServers(Context context) {
        String[] dns = DnsUtil.getDnsServers(context);
        List<String> dns_list = new ArrayList<>();
        if (dns != null && dns.length > 0) {
            dns_list.addAll(Arrays.asList(dns));
        }
        if (!AccDebugSwitch.getInstance().accDebug) {
            for (String dns_item : DEFAULT_DNS_SERVERS) {
                if (!TextUtils.isEmpty(dns_item) && !dns_list.contains(dns_item)) {
                    dns_list.add(dns_item);
                }
            }
        }
        return ProxyRouter.joinWithSeparator(dns_list, ",");
    }

    /**
     * An empty list gives an empty string; while the result is still empty each item replaces it,
     * so leading empty items drop out.
     */
    private static String joinWithSeparator(List<String> input, String separator) {
        String ret = "";
        for (String each : input) {
            if (TextUtils.isEmpty(ret)) {
                ret = each;
            } else {
                ret += separator + each;
            }
        }
        return ret;
    }

    final static String[] DEFAULT_DNS_SERVERS = {
            "114.114.114.114",
            "8.8.8.8",
            "2400:3200::1",
            "2001:4860:4860::8888"
    };

    private Boolean debugMode = false;

    /**
     * Returns without any change when there are no policies; otherwise builds one TunnelSettings
     * message, starts native with it asynchronously and adds local rules, all under the instance
     * lock.
     */
    public final synchronized void updateConfig(PolicyConfig policyConfig, List<DomainIpRule> antiHijackDomains) {
        if (policyConfig == null || policyConfig.policies == null || policyConfig.policies.size() == 0)
            return;

        AccPbcConfig.TunnelSettings builder = new AccPbcConfig.TunnelSettings();
        builder.setName(ApmCore.getInstance().appKey);
        builder.setLabel(ApmCore.getInstance().appSecret);
        // Each policyConfig timing value goes into the setter on the same line; the pairing is by
        // position, so the setter names do not describe the values.
        builder.setTimeout(policyConfig.connectTimeout);
        builder.setRetries(policyConfig.idleTimeout);
        builder.setPort(policyConfig.backConnectTimeout);
        builder.setPriority(policyConfig.backIdleTimeout);
        builder.setWeight(policyConfig.liveCheckInterval);
        builder.setRatio(policyConfig.liveCheckMaxInterval);
        builder.setNetworkType(AccPbcConfig.NetworkReachability.valueOf(Utils.getCurNetwork(appContext)));
        builder.setDescription(buildDnsServers(appContext));

        // Every policy becomes a native backend; a regex that fails to compile is logged and still
        // sent to native, but gets no local rule, so findProxyForUrl never routes its hosts.
        for (DomainPolicy policy : policyConfig.policies) {
            AccPbcConfig.Backend b = new AccPbcConfig.Backend();
            b.setEnabled(policy.accelerate);
            b.setHost(policy.domain);
            b.setPath(policy.backupIp);
            b.setUrl(policy.regex);
            b.setSecure(policy.antiHijack);
            b.setKeepAlive(policy.failOver);

            builder.addBackend(b);

            try {
                proxyRules.add(new ProxyConfig(Pattern.compile(policy.regex), policy));
            } catch (Exception e) {
                ApmLog.e(TAG, "compile regular [" + policy.regex + "] error: " + e.getMessage(), e);
            }
        }

        if (antiHijackDomains != null && antiHijackDomains.size() > 0) {
            for (DomainIpRule domainIpRule : antiHijackDomains) {
                AccPbcConfig.AntiHijackItem builder1 = new AccPbcConfig.AntiHijackItem();
                // Entries that are null, have no IPs or have an empty domain are skipped.
                if (domainIpRule == null || (domainIpRule.ips == null || domainIpRule.ips.length == 0) || TextUtils.isEmpty(domainIpRule.domain)) {
                    continue;
                }
                builder1.setHost(domainIpRule.domain);
                builder1.setEnabled(domainIpRule.forceResolve);
                for (String ip : domainIpRule.ips) {
                    builder1.addIp(ip);
                }
                builder.addAntiHijackItem(builder1);
            }
        }

        // Serialised under the lock and started on the executor so the caller never waits;
        // executor comes from init, so calling this before init throws NullPointerException.
        final byte[] bytes = builder.toByteArray();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                final int ret = AccNativeApi.start(bytes);

                if (0 != ret) {
                    ApmLog.i(TAG, "Acc start -> " + ret);
                }
            }
        });
    }

    private void submitStart(final byte[] bytes) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                final int ret = AccNativeApi.start(bytes);

                if (0 != ret) {
                    ApmLog.i(TAG, "Acc start -> " + ret);
                }
            }
        });
    }

    /**
     * Clearing the rules makes findProxyForUrl return null at once; the native stop runs later on
     * the executor, and the bound address stays until a native callback changes it.
     */
    public final synchronized void stop() {
        proxyRules = new LinkedList<>();

        if (null != executor) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    ApmLog.i(TAG, "Acc stop... ret: " + AccNativeApi.stop());
                }
            });
        }
    }

    @Override
    public final void onReport(String bindIp, int bindHttpPort, int bindWebSocketPort) {
        ApmLog.i(TAG, "ACC start success: bindIp=" + bindIp + ", bindHttpPort=" + bindHttpPort
                + ", bindWebSocketPort=" + bindWebSocketPort);
        this.bindIp = "localhost".equalsIgnoreCase(bindIp) ? "127.0.0.1" : bindIp;
        this.httpPort = bindHttpPort;
        this.wsPort = bindWebSocketPort;

        if (appContext != null) {
            ConnectionMonitor.getInstance(appContext).addListener(this);
        }
    }

    /**
     * Native exit callback: clears the bound address so no further proxies are handed out. Code 3
     * also runs stop, dropping all rules, and any nonzero code uploads the debug log under the
     * current session.
     */
    @Override
    public final void onAbnormalExit(final int code) {
        bindIp = null;
        httpPort = 0;
        wsPort = 0;

        if (appContext != null) {
            ConnectionMonitor.getInstance(appContext).removeListener(this);
        }

        if (code == 3) {
            stop();
        }

        if (code != 0) {
            reportDebugLog(ApmCore.getInstance().sessionId);
        }
        ApmLog.i(TAG, "ACC abnormal exit");
    }

    /**
     * Runs on the executor: tells native the current network type and a freshly built DNS list, as
     * buildDnsServers reads the system servers again.
     */
    @Override
    public final void onConnectionTypeChanged(ConnectionType type, long recentDisconnectTime) {
        ApmLog.i(TAG, "onConnectionTypeChanged： " + type);
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (appContext != null) {
                    int curNetwork = Utils.getCurNetwork(appContext);
                    int ret = AccNativeApi.notifyNetworkChange(curNetwork, buildDnsServers(appContext));
                    ApmLog.i(TAG, "Acc AccNativeApi.notifyNetworkChange, netType: " + curNetwork + " , ret: " + ret);
                }
            }
        });
    }

    public final ProxyConfig findProxy(final URL url) {
        if (null == url) {
            return null;
        }

        return findProxyForUrl(url.toString());
    }

    public final ProxyConfig findProxyForUrl(String url) {
        if (null == url || proxyRules.isEmpty()) {
            return null;
        }

        Uri uri = Uri.parse(url);

        String scheme = uri.getScheme();
        if (TextUtils.isEmpty(scheme)) {
            return null;
        } else {
            scheme = scheme.toLowerCase();
        }

        // https and wss are not proxied below API 17
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 && ("https".equals(scheme) || "wss".equals(scheme))) {
            return null;
        }

        // Read once into a local so a concurrent onAbnormalExit cannot null it between the check
        // and its use.
        String bindIp = this.bindIp;
        int port;
        if (scheme.equals("http") || scheme.equals("https")) {
            port = httpPort;
        } else if (scheme.equals("ws") || scheme.equals("wss")) {
            port = wsPort;
        } else {
            return null;
        }

        if (TextUtils.isEmpty(bindIp) || port <= 0)
            return null;

        final String host = uri.getHost();
        if (host == null)
            return null;

        synchronized (this) {
            for (ProxyConfig rule : proxyRules) {
                // matches() needs the whole host to match, and entries without a pattern are
                // skipped; a new config is returned on each call.
                if (rule.pattern != null && rule.pattern.matcher(host).matches()) {
                    return new ProxyConfig(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(bindIp, port)), rule.rule);
                }
            }
        }

        return null;
    }

    public final boolean matchesBind(String bindIp, int port) {
        if (TextUtils.isEmpty(bindIp) || port <= 0 || this.bindIp == null)
            return false;

        if (httpPort != port && wsPort != port)
            return false;

        if (this.bindIp.equals(bindIp))
            return true;

        if ("localhost".equalsIgnoreCase(bindIp) && "127.0.0.1".equals(this.bindIp))
            return true;

        return false;
    }

    // last seen link id per origin
    final Map<String, Long> linkTimestamps = new ConcurrentHashMap<>();

    /**
     * Wraps the debug log text as an ACC_DEBUG report, returned unchanged as its report string.
     */
    static final class DebugLogSource implements ReportData {
        final String text;

        DebugLogSource(String text) {
            this.text = text;
        }

        @Override
        public final String toReportString() {
            return text;
        }

        @Override
        public final MufKitReporter.ReportType getReportType() {
            return MufKitReporter.ReportType.ACC_DEBUG;
        }
    }

    private long getLinkTimestamp(String domain) {
        Long timestamp;
        if (linkTimestamps.containsKey(domain) && (timestamp = linkTimestamps.get(domain)) != null) {
            return timestamp;
        }
        return -1L;
    }

    private void putLinkTimestamp(String domain, Long timestamp) {
        linkTimestamps.put(domain, timestamp);
    }
}
