/*
 * Gathers the device, app and session values that go into a diagnosis report and can turn a result
 * into a log file and an upload request. The constructor requires a non-null context, looks up the
 * WSAPMKit and fills its fields from ApmCore's DeviceInfo and AppInfo, plus the log directories.
 * buildReportParams turns these fields into the report map, and reportDiagnosisResult adds the
 * JSON log file path, server URL and fixed flags before calling reportLog. DiagnosisManager2 reads
 * the package-private fields directly to build its own report.
 */
package com.alberio.apm.core.diagnosis;

import android.content.Context;

import com.alberio.apm.core.ApmLog;
import com.alberio.apm.core.config.ApmCore;
import com.alberio.apm.core.config2.AppConfig;
import com.alberio.apm.core.crypto.AppUtils;
import com.alberio.apm.core.crypto.DeviceInfo2;
import com.alberio.apm.core.crypto.FileUtil;
import com.alberio.apm.core.mufkit.WSAPMKit;
import com.alberio.apm.core.report.AppInfo;
import com.alberio.apm.core.report.DeviceInfo;
import com.alberio.apm.core.engine.ApmConfig;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public final class DiagnosisReporter {

    String sessionId;
    String packageName;
    private long lastReportTime;
    String platform;
    String imei;
    String imsi;
    String codec;
    private String defaultNetworkType;
    public String model;
    public String appVersion;
    public String sdkVersion;
    String diagnosisType;
    private int retryCount;
    /**
     * Holds the JSON of the last reported result; DiagnosisManager2.saveAndReport also writes to
     * it.
     */
    String logContent;
    String logRootDir;
    String logSubDir;

    /**
     * Null when WSAPMKit.getKit finds no kit; reports are then built and log files written, but
     * nothing is uploaded.
     */
    WSAPMKit wsApmKit;
    Context context;

    DiagnosisReporter(Context context) {
        // Defaults are set before the context check; refreshDeviceInfo later overwrites all of
        // them except codec, defaultNetworkType, diagnosisType and logContent.
        sessionId = "";
        packageName = "";
        platform = "unknown";
        imei = "unknown";
        imsi = "unknown";
        codec = "gzip";
        defaultNetworkType = "Unknown";
        appVersion = "";
        diagnosisType = "apm-diagnose";
        logContent = "";
        wsApmKit = null;

        if (context == null) {
            // Thrown before the kit lookup, so a null context leaves no partly built reporter
            // behind.
            throw new IllegalArgumentException("context must be not null");
        }
        this.context = context;

        wsApmKit = WSAPMKit.getKit();
        if (wsApmKit == null) {
            ApmLog.e("[WSDIAGNOSIS]", "not found WSAPMKit, cannot upload diagnosis log.");
        }

        refreshDeviceInfo(context);
    }

    private void refreshDeviceInfo(Context context) {
        DeviceInfo deviceInfo = ApmCore.getInstance().getDeviceInfo();
        AppInfo appInfo = ApmCore.getInstance().getAppInfo();
        sessionId = ApmCore.getInstance().sessionId;
        packageName = appInfo.packageName;
        platform = deviceInfo.platform;
        imei = deviceInfo.imei;
        imsi = deviceInfo.imsi;
        model = deviceInfo.model;
        appVersion = appInfo.appVersion;
        sdkVersion = appInfo.sdkVersion;
        // These two values give the log folder logRootDir/diagnosis/logSubDir used when results
        // are saved.
        logRootDir = FileUtil.getRootDir(context);
        logSubDir = AppUtils.getSafeProcessName(context);
    }

    private HashMap<String, Object> buildReportParams(boolean demand) {
        HashMap<String, Object> reportParams = new HashMap<String, Object>();
        reportParams.put("sessionId", sessionId);
        reportParams.put("packageName", packageName);
        reportParams.put("timestamp", System.currentTimeMillis());
        reportParams.put("platform", platform);
        reportParams.put("imei", imei);
        reportParams.put("imsi", imsi);
        reportParams.put("codec", codec);

        // The network type is read on each call rather than cached, so it reflects the connection
        // at report time.
        String netType = DeviceInfo2.getNetworkType(context);
        reportParams.put("networkType", netType);
        reportParams.put("model", model);
        reportParams.put("appVersion", appVersion);
        reportParams.put("sdkVersion", sdkVersion);
        reportParams.put("type", diagnosisType);
        // subType 0 for a manual run, 1 for an automatic one.
        reportParams.put("subType", (demand ? 0 : 1));
        reportParams.put("customId", ApmCore.getInstance().customId);
        reportParams.put("customInfo", ApmCore.getInstance().customInfo);
        return reportParams;
    }

    /**
     * Returns null for a null or empty map, and otherwise one DomainIpRule per entry; a host with
     * two addresses gets a two-element ips array, and a host with a null or empty list gets a rule
     * with ips left unset.
     */
    private static List<AppConfig.DomainIpRule> toDiagnosisItems(Map<String, List<String>> domains) {
        if (domains == null || domains.size() <= 0) {
            return null;
        }
        Set<Map.Entry<String, List<String>>> set = domains.entrySet();
        List<AppConfig.DomainIpRule> items = new ArrayList<>();
        for (Map.Entry<String, List<String>> domain : set) {
            AppConfig.DomainIpRule item = new AppConfig.DomainIpRule();
            // host
            item.domain = domain.getKey();
            // ips
            List<String> ips = domain.getValue();
            if (ips != null && ips.size() > 0) {
                item.ips = ips.toArray(new String[ips.size()]);
            }
            items.add(item);
        }
        return items;
    }

    private void reportDiagnosisResult(DiagnosisResult result) {
        // A null result returns before any map, file or upload is made.
        if (result == null) {
            return;
        }
        boolean demand = result.manual;
        HashMap<String, Object> reportParams = buildReportParams(demand);
        try {
            // On a JSONException, logContent is cleared so no earlier content is reused.
            logContent = result.toJson().toString();
        } catch (JSONException e) {
            logContent = "";
            e.printStackTrace();
        }
        byte[] contentBytes = (logContent != null) ? logContent.getBytes() : null;
        // With empty content no file is written, but the report is still sent without a filePath.
        if (contentBytes == null || contentBytes.length == 0) {
            ApmLog.e("[WSDIAGNOSIS]", "diagnosis log is empty.");
        } else {
            String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault())
                    .format(new Date(System.currentTimeMillis()));
            String sd = "diagnosis/" + logSubDir;
            File folder = new File(logRootDir, sd);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            File logFile = new File(folder, time + "_diagnosis.log");
            FileUtil.writeBytesToFile(contentBytes, contentBytes.length, logFile.getPath());
            // filePath is added only if the file exists after the write, so a failed write still
            // uploads the report without it.
            if (logFile.exists()) {
                ApmLog.i("[WSDIAGNOSIS]", "diagnosis log save success : " + logFile.getPath());
                reportParams.put("filePath", logFile.getPath());
            }
        }
        // The URL is read from ApmConfig when the report is made, while delete and isHighLevel are
        // fixed values.
        reportParams.put("url", ApmConfig.getInstance().getReportServerUrl());
        reportParams.put("delete", true);
        reportParams.put("isHighLevel", false);
        // the kit may be missing; the log file is kept but cannot be uploaded
        if (wsApmKit != null) {
            wsApmKit.reportLog(reportParams);
        }
    }

}
