/*
 * Shared helpers for the diagnosis code: quiet closing, the thread pools tasks run on, a wrapping
 * sequence counter, URI and JSON parsing, merging earlier results into a new report, and reading
 * local network details. The cached pool is created lazily once and then reused, while each serial
 * executor is new. The address, APN and DNS lookups return empty strings rather than null or an
 * exception.
 */
package com.alberio.apm.core.diagnosis;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.alberio.apm.core.ApmLog;
import com.alberio.apm.core.dns.DnsUtil;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class DiagnosisUtils {

    /**
     * Created on first use by obtainCachePool under the class lock and reused afterwards.
     */
    private static ExecutorService cachePool;

    private static final AtomicInteger sequence = new AtomicInteger(1);

    private static final Pattern SCHEME_PATTERN =
            Pattern.compile("https?|wss?");

    /**
     * Close failures are printed and swallowed, and null is ignored; BufferedReader arguments pick
     * this overload.
     */
    static void closeQuietly(BufferedReader bufferedReader) {
        if (bufferedReader != null) {
            try {
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static ThreadFactory newThreadFactory(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                // Every thread from one factory gets the same name; non-daemon threads keep the
                // process alive while they run.
                Thread result = new Thread(runnable, name);
                result.setDaemon(false);
                return result;
            }
        };
    }

    public static ExecutorService getCachePool() {
        return obtainCachePool("diagnosis-cache-thread-pool");
    }

    /**
     * The name only matters on the first call: whichever of getCachePool or runOnDiagnoseThread
     * runs first names all the pool's threads.
     */
    private static synchronized ExecutorService obtainCachePool(String name) {
        if (cachePool == null) {
            // Zero core threads with a SynchronousQueue means each task is handed to an idle
            // thread or a new one, with no queueing and no upper limit; threads idle for 60 s
            // exit.
            cachePool = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
                    60, TimeUnit.SECONDS,
                    new SynchronousQueue<Runnable>(),
                    newThreadFactory(name));
        }
        return cachePool;
    }

    /**
     * Each call creates a separate single-thread pool with an unbounded queue, so its tasks run
     * one at a time in submission order.
     */
    public static ExecutorService newSerialExecutor(String name) {
        return new ThreadPoolExecutor(1, 1,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingDeque<Runnable>(),
                newThreadFactory(name));
    }

    public static void runOnDiagnoseThread(Runnable runnable) {
        obtainCachePool("diagnose-thread").execute(runnable);
    }

    // Returns the current value and advances it, wrapping back to 1 after 0xffffff.
    public static int nextSequence() {
        // Compare-and-set loop in which a lost race rereads and retries. Example: when sequence
        // holds 0xffffff (16777215), next would be 16777216, so it becomes 1 and 16777215 is
        // returned; results stay within 1..16777215.
        for (; ; ) {
            int current = sequence.get();
            int next = current + 1;
            if (next > 0xffffff) {
                next = 1;
            }
            if (sequence.compareAndSet(current, next)) {
                return current;
            }
        }
    }

    public static Uri parseHttpUri(String urlString) {
        if (TextUtils.isEmpty(urlString)) {
            return null;
        }

        Uri httpUri = Uri.parse(urlString);
        if (httpUri == null
                || TextUtils.isEmpty(httpUri.getHost())
                || httpUri.getScheme() == null
                || !SCHEME_PATTERN.matcher(httpUri.getScheme()).matches()) {
            return null;
        }

        return httpUri;
    }

    public static String formatCurrentTime() {
        // A new formatter is built on each call, so no formatter instance is shared between
        // threads; the pattern puts an underscore between date and time.
        return new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss",
                Locale.US).format(System.currentTimeMillis());
    }

    public static DiagnosisResult parseTestData(String testData) {
        // Empty input and malformed JSON both give null; the JSON error is printed, not thrown.
        if (TextUtils.isEmpty(testData)) {
            return null;
        }

        try {
            DiagnosisResult lastReport = new DiagnosisResult();
            lastReport.fromJson(new JSONObject(testData));
            return lastReport;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Entries from lastResult overwrite same-key entries in currentReport.resultsByHost, and its
     * maspItems are appended after the current ones; a null argument makes this a no-op.
     */
    public static void mergeResults(DiagnosisResult lastResult,
                                    DiagnosisResult currentReport) {
        if (lastResult == null || currentReport == null) {
            return;
        }
        if (lastResult.resultsByHost.size() > 0) {
            currentReport.resultsByHost.putAll(lastResult.resultsByHost);
        }
        if (lastResult.maspItems.size() > 0) {
            currentReport.maspItems.addAll(lastResult.maspItems);
        }
    }

    public static String getLocalIp() {
        // Resolves the name localhost; a failed lookup becomes an empty string.
        String localIp = getIpAddrByHost("localhost");
        if (localIp == null) {
            localIp = "";
        }
        return localIp;
    }

    /**
     * Every failure, unknown host or otherwise, is logged and yields null.
     */
    private static String getIpAddrByHost(String host) {
        String address = null;
        try {
            InetAddress inetAddress = InetAddress.getByName(host);
            address = inetAddress.getHostAddress();
        } catch (UnknownHostException e) {
            ApmLog.e(DiagnosisTags.TAG, "getIpAddrByHost caught unknown host exception, host=" + host);
        } catch (Throwable e) {
            ApmLog.e(DiagnosisTags.TAG, "getIpAddrByHost unknown error", e);
        }

        return address;
    }

    /**
     * Returns the active network's extra info; a missing service, no active network, null extra
     * info or any throwable gives an empty string.
     */
    private static String getApnName(Context context) {
        try {
            ConnectivityManager connectMgr = null;
            connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectMgr == null) {
                return "";
            }

            NetworkInfo mActiveNetInfo = connectMgr.getActiveNetworkInfo();
            if (mActiveNetInfo == null) {
                return "";
            }

            String type = mActiveNetInfo.getExtraInfo();
            if (type != null) {
                return type;
            } else {
                return "";
            }
        } catch (Throwable e) {
            ApmLog.e(DiagnosisTags.TAG, "getApn", e);
            return "";
        }
    }

    public static String getDnsServers(Context context) {
        if (context == null) {
            return "";
        }
        if (DnsUtil.getDnsServers(context) == null) {
            return "";
        }
        List<String> dnsServers = Arrays.asList(DnsUtil.getDnsServers(context));
        if (dnsServers.isEmpty()) {
            return "";
        } else {
            // Joins with semicolons and no trailing separator, e.g. [a, b] becomes a;b.
            StringBuilder dnsStr = new StringBuilder();
            for (int i = 0; i < dnsServers.size(); i++) {
                if (i > 0) {
                    dnsStr.append(";");
                }
                dnsStr.append(dnsServers.get(i));
            }
            return dnsStr.toString();
        }
    }
}
