/*
 * Reads per-connection monitoring data for a URL from the native layer. parse reduces the URL to
 * its origin, fetches a pipe-separated report for that origin from AccNativeApi and fills the
 * public fields from it. It compares the report's link id with the last one saved in
 * ProxyRouter.linkTimestamps, and updates that map, to tell a new link from a reused one.
 */
package com.alberio.apm.core.loader;

import android.net.Uri;
import android.text.TextUtils;

import com.alberio.apm.core.ApmLog;
import com.alberio.apm.core.config2.AccDebugSwitch;
import com.alberio.apm.core.jni.AccNativeApi;

public final class ConnectionStats {
    private String tag;

    public String address;
    public String remark;
    public String route;
    public int status;

    public static final String PLACEHOLDER = "-";

    /**
     * A value of -1 means not read; fields after a parse failure keep these defaults.
     */
    public ConnectionStats() {
        status = -1;
        remark = "";
        firstTimestamp = lastTimestamp = -1L;
    }
    private String getRemark() { return remark;}
    public long firstTimestamp;
    public long lastTimestamp;
    private long linkId;

    private long getFirstTimestamp() {
        return firstTimestamp;
    }

    private long getLastTimestamp() {
        return lastTimestamp;
    }

    private String getAddress() {
        return address;
    }

    private int getStatus() {
        return status;
    }

    private String getRoute() {
        return route;
    }

    /**
     * 同起始位置
     */
    private static String toOrigin(String url) {
        if (TextUtils.isEmpty(url))
            return "";

        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();

        if (scheme == null || host == null)
            return "";

        scheme = scheme.toLowerCase();
        int port = uri.getPort();
        if (port < 0) {
            if ("http".equals(scheme) || "ws".equals(scheme)) {
                port = 80;
            } else if ("https".equals(scheme)) {
                port = 443;
            } else if ("wss".equals(scheme)) {
                scheme = "ws";
                port = 443;
            }
        } else {
            if ("wss".equals(scheme))
                scheme = "ws";
        }

        return scheme + "://" + host + ":" + port;
    }

    /**
     * 根据url读取状态信息
     */
    public static ConnectionStats parse(String url) {
        // 返回数据格式：linkId, firstTimestamp, lastTimestamp, address, remark, route, tag, status
        if (TextUtils.isEmpty(url))
            return null;

        try {
            ConnectionStats stats = new ConnectionStats();
            String key = toOrigin(url); // 返回 协议://域名:端口

            // Keyed by origin, so all URLs with the same scheme, host and port share one report
            // and one saved link id.
            String report = AccNativeApi.getMonitoringInformation(key);
            if (AccDebugSwitch.getInstance().accDebug)
                ApmLog.e("[WSAPM]", "acc [HTTP]  access : " + report + " " + key);

            if (TextUtils.isEmpty(report))
                return null;

            String[] reports = report.split("\\|");

            // A report with too few fields or a bad number stops at that field and the partly
            // filled stats is still returned; only an empty report or a failure before this point
            // returns null.
            try {
                stats.linkId = Long.parseLong(reports[0]);

                ProxyRouter router = ProxyRouter.getInstance();
                Long saved;
                long timestamp = router.linkTimestamps.containsKey(key)
                        && (saved = router.linkTimestamps.get(key)) != null ? saved : -1L;

                // Example: saved id 5 and reported id 7 count as a new link, so 7 is saved and the
                // timestamps are kept; a later report with id 7 counts as reuse and both
                // timestamps become 0. With nothing saved, -1 makes any non-negative id new.
                if (stats.linkId > timestamp) {
                    ApmLog.d("[WSAPM]", "新建链路...");
                    ProxyRouter.getInstance().linkTimestamps.put(key, stats.linkId);
                    stats.firstTimestamp = Long.parseLong(reports[1]);
                    stats.lastTimestamp = Long.parseLong(reports[2]);
                } else {
                    ApmLog.d("[WSAPM]", "链路复用...");
                    stats.firstTimestamp = 0L;
                    stats.lastTimestamp = 0L;
                }

                stats.address = valueOrEmpty(reports[3]);
                stats.remark = valueOrEmpty(reports[4]);
                stats.route = valueOrEmpty(reports[5]);
                stats.tag = valueOrEmpty(reports[6]);
                stats.status = Integer.parseInt(reports[7]);
            } catch (Throwable t) {
                t.printStackTrace();
                ApmLog.e("[WSAPM]", "read ACC log error: " + report + ", reason: " + t.getMessage());
            }

            return stats;
        } catch (Throwable t) {
            ApmLog.e("[WSAPM]", "Jni error.", t);
        }

        return null;
    }

    /**
     * Null, empty and the "-" placeholder all become an empty string.
     */
    private static String valueOrEmpty(String orig) {
        return (!TextUtils.isEmpty(orig) && !PLACEHOLDER.equals(orig)) ? orig : "";
    }
}
