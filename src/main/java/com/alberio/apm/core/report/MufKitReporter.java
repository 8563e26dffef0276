/*
 * Uploads a finished log file through WSAPMKit, attaching a header map whose keys depend on the
 * report type. reportFile validates the file and fetches the kit lazily, caching it in the
 * singleton. It then asks buildReportMap for type-specific metadata drawn from ApmCore's AppInfo,
 * DeviceInfo, session and custom fields. Finally it adds upload details and hands the map to
 * kit.reportLog. The local file is deleted right after that call, while the map tells the kit not
 * to delete it.
 */
package com.alberio.apm.core.report;

import com.alberio.apm.core.ApmLog;
import com.alberio.apm.core.config.ApmCore;
import com.alberio.apm.core.engine.ApmConfig;
import com.alberio.apm.core.mufkit.WSAPMKit;
import com.alberio.muf.MUFEngine;

import java.io.File;
import java.util.HashMap;

/**
 * @exclude
 */
public final class MufKitReporter {
    private static final String TAG = "MufKitReporter";

    /**
     * Each constant carries the string sent under ReportKeys.TYPE, for example CUB sends
     * "apm-cub".
     */
    public enum ReportType {
        HTTP("apm-http"),
        DNS("apm-dns"),
        WEBVIEW("maa-webview"),
        CUB("apm-cub"),
        STARTUP("apm-startup"),
        ACC_DEBUG("apm-debug");

        private String typeName;

        ReportType(final String name) {
            this.typeName = name;
        }
    }

    /**
     * A null file is ignored silently, and a directory or missing path is logged and skipped. In
     * both cases nothing is uploaded or deleted.
     */
    public final void reportFile(final ReportType reportType, final File file, final String sessionId) {
        if (file == null) {
            return;
        }

        if (file.isDirectory() || !file.exists()) {
            ApmLog.e(TAG, "report error: input is dir or not exist : " + file.getPath());
            return;
        }

        // The kit is fetched once and cached. If WSAPMKit.getKit returns null, the call logs and
        // returns, and the next call tries again.
        if (kit == null) {
            kit = WSAPMKit.getKit();
            if (kit == null) {
                ApmLog.e(TAG, "get WSAPMKit error.");
                return;
            }
        }

        final HashMap<String, Object> map = buildReportMap(reportType);
        // Every type built below puts SESSION_ID, so a non-null sessionId always replaces
        // ApmCore's current session id, while null keeps it.
        if (sessionId != null && map.containsKey(ReportKeys.SESSION_ID)) {
            map.put(ReportKeys.SESSION_ID, sessionId);
        }

        map.put("filePath", file.getPath());
        map.put("url", ApmConfig.getInstance().getReportServerUrl());
        // delete is false because this method removes the file itself once reportLog returns.
        map.put("delete", false);
        map.put("isHighLevel", false);
        kit.reportLog(map);

        // The result of reportLog is not inspected, so the file is removed after any reportLog
        // call that does not throw.
        file.delete();
    }

    private void reportFileWithoutSession(final ReportType reportType, final File file) {
        reportFile(reportType, file, null);
    }

    /**
     * Builds a fresh map on each call from ApmCore's singleton state. Both the fields and some key
     * names vary by type, so each type has to be read with its own layout.
     */
    private static HashMap<String, Object> buildReportMap(final ReportType type) {
        final AppInfo appInfo = ApmCore.getInstance().getAppInfo();
        final DeviceInfo deviceInfo = ApmCore.getInstance().getDeviceInfo();

        HashMap<String, Object> map = new HashMap<>(11);

        final String typeName = type.typeName;
        // HTTP and STARTUP share one layout that carries neither a timestamp nor a network type.
        switch (type) {
            case HTTP:
            case STARTUP: {
                map.put(ReportKeys.SESSION_ID, ApmCore.getInstance().sessionId);
                map.put(ReportKeys.PACKAGE_NAME, appInfo.packageName);
                map.put(ReportKeys.IMEI, deviceInfo.imei);
                map.put(ReportKeys.PLATFORM, deviceInfo.platform);
                map.put(ReportKeys.MODEL, deviceInfo.model);
                map.put(ReportKeys.IMSI, deviceInfo.imsi);

                map.put(ReportKeys.TYPE, typeName);

                map.put(ReportKeys.APP_VERSION, appInfo.appVersion);
                map.put(ReportKeys.SDK_VERSION, appInfo.sdkVersion);

                map.put(ReportKeys.CUSTOM_ID, ApmCore.getInstance().customId);
                map.put(ReportKeys.CUSTOM_INFO, ApmCore.getInstance().customInfo);

                map.put("codec", "gzip");

                break;
            }
            case DNS: {
                map.put(ReportKeys.SESSION_ID, ApmCore.getInstance().sessionId);
                map.put(ReportKeys.PACKAGE_NAME, appInfo.packageName);
                map.put(ReportKeys.IMEI, deviceInfo.imei);
                // Sent as a decimal string of epoch milliseconds rather than as a long.
                map.put(ReportKeys.TIMESTAMP, System.currentTimeMillis() + "");

                map.put(ReportKeys.PLATFORM, deviceInfo.platform);
                map.put(ReportKeys.NETWORK_TYPE, ApmCore.getInstance().getNetworkType());
                map.put(ReportKeys.IMSI, deviceInfo.imsi);
                map.put("codec", "gzip");

                map.put(ReportKeys.TYPE, typeName);
                map.put(ReportKeys.CUSTOM_ID, ApmCore.getInstance().customId);
                map.put(ReportKeys.CUSTOM_INFO, ApmCore.getInstance().customInfo);

                break;
            }
            case WEBVIEW: {
                map.put(ReportKeys.TYPE, typeName);
                map.put(ReportKeys.SESSION_ID, ApmCore.getInstance().sessionId);
                map.put(ReportKeys.PACKAGE_NAME, appInfo.packageName);
                // WEBVIEW sends the encrypted uuid from deviceInfo.imei under the UUID key instead
                // of IMEI.
                map.put(ReportKeys.UUID, deviceInfo.imei);
                map.put(ReportKeys.IMSI, deviceInfo.imsi);
                map.put(ReportKeys.NETWORK_TYPE, ApmCore.getInstance().getNetworkType());
                map.put(ReportKeys.PLATFORM, deviceInfo.platform);
                map.put(ReportKeys.MODEL, deviceInfo.model);
                map.put("codec", "gzip");

                map.put(ReportKeys.SDK_VERSION, appInfo.sdkVersion);
                map.put(ReportKeys.APP_VERSION, appInfo.appVersion);

                // One reading feeds both the timeStamp field and computeSignature, so the
                // signature matches the time sent. The field is a long under a key spelled
                // differently from TIMESTAMP.
                long timestamp = System.currentTimeMillis();
                map.put("timeStamp", timestamp);
                map.put(ReportKeys.AUTH_KEY, ApmCore.getInstance().computeSignature(timestamp));

                map.put(ReportKeys.CUSTOM_ID, ApmCore.getInstance().customId);
                map.put(ReportKeys.CUSTOM_INFO, ApmCore.getInstance().customInfo);

                break;
            }
            case CUB: {
                map.put(ReportKeys.SESSION_ID, ApmCore.getInstance().sessionId);
                map.put(ReportKeys.PACKAGE_NAME, appInfo.packageName);
                // CUB renames the identifiers, putting imei under ECODE and imsi under SCODE. It
                // also sends MUFEngine's start time.
                map.put(ReportKeys.ECODE, deviceInfo.imei);
                map.put(ReportKeys.TIMESTAMP, System.currentTimeMillis() + "");
                map.put("startTime", MUFEngine.getStartTime());

                map.put(ReportKeys.PLATFORM, deviceInfo.platform);
                map.put(ReportKeys.NETWORK_TYPE, ApmCore.getInstance().getNetworkType());
                map.put(ReportKeys.SCODE, deviceInfo.imsi);
                map.put("codec", "gzip");

                map.put(ReportKeys.TYPE, typeName);

                map.put(ReportKeys.APP_VERSION, appInfo.appVersion);
                map.put(ReportKeys.SDK_VERSION, appInfo.sdkVersion);
                map.put(ReportKeys.CUSTOM_ID, ApmCore.getInstance().customId);
                map.put(ReportKeys.CUSTOM_INFO, ApmCore.getInstance().customInfo);

                break;
            }
            case ACC_DEBUG: {
                map.put(ReportKeys.SESSION_ID, ApmCore.getInstance().sessionId);
                map.put(ReportKeys.PACKAGE_NAME, appInfo.packageName);
                map.put(ReportKeys.TIMESTAMP, System.currentTimeMillis() + "");

                map.put(ReportKeys.PLATFORM, deviceInfo.platform);
                map.put(ReportKeys.IMEI, deviceInfo.imei);
                map.put(ReportKeys.IMSI, deviceInfo.imsi);
                map.put(ReportKeys.MODEL, deviceInfo.model);

                map.put("codec", "gzip");

                map.put(ReportKeys.NETWORK_TYPE, ApmCore.getInstance().getNetworkType());
                map.put(ReportKeys.APP_VERSION, appInfo.appVersion);
                map.put(ReportKeys.SDK_VERSION, appInfo.sdkVersion);

                map.put(ReportKeys.TYPE, typeName);

                // subType is always 0 for this type.
                map.put("subType", 0);

                map.put(ReportKeys.CUSTOM_ID, ApmCore.getInstance().customId);
                map.put(ReportKeys.CUSTOM_INFO, ApmCore.getInstance().customInfo);

                break;
            }
            // Every current ReportType constant has its own case, so this throws only for a
            // constant added without one.
            default:
                throw new RuntimeException("unknown ReportType: " + type);
        }

        return map;
    }

    /**
     * Created when the class loads. getInstance always returns this one object, which also owns
     * the cached kit.
     */
    private static MufKitReporter INSTANCE = new MufKitReporter();
    private WSAPMKit kit = null;

    private MufKitReporter() {
    }

    public static MufKitReporter getInstance() {
        return INSTANCE;
    }
}
