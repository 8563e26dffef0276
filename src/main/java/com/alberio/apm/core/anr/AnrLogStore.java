/*
 * Builds ANR reports from captured trace text plus device, app and runtime data, writes each
 * report's log to a timestamped file under the cache directory, and hands the report to the
 * WSAPMKit reporter for upload. addRecordFromException does not upload; it writes one backup copy
 * per process. restoreFromBak reads that copy back and reports it. Each report handed to the
 * reporter is followed by deleting that backup. Device and app fields are read once at
 * construction and stamped onto every report. The records list is the lock for building, trimming
 * and saving reports.
 */
package com.alberio.apm.core.anr;

import android.content.Context;
import android.text.TextUtils;

import com.alberio.apm.core.ApmLog;
import com.alberio.apm.core.config.ApmCore;
import com.alberio.apm.core.crypto.AppUtils;
import com.alberio.apm.core.crypto.CpuMemoryUsage;
import com.alberio.apm.core.crypto.DeviceInfo2;
import com.alberio.apm.core.crypto.FileUtil;
import com.alberio.apm.core.engine.ActionIdManager;
import com.alberio.apm.core.engine.ApmConfig;
import com.alberio.apm.core.mufkit.WSAPMKit;
import com.alberio.apm.core.report.AppInfo;
import com.alberio.apm.core.report.DeviceInfo;
import com.alberio.muf.MUFEngine;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AnrLogStore {
    private static final String LOG_TAG = "AnrLogStore";
    /**
     * These fields are filled from ApmCore in initData; if that lookup throws partway, the fields
     * not yet assigned keep their empty strings and reports carry blanks for them.
     */
    String appId = "";
    String platform = "";
    String model = "";
    String appVersion = "";
    String sdkVersion = "";
    String abi = "";
    String imei = "";
    String imsi = "";
    String logFilePath = "";

    /**
     * Both are set in initData and name the per-process subfolders anr/<process> and
     * anr/bak/<process> under the cache directory.
     */
    String processName;
    String storageDir;
    /**
     * Stays null when WSAPMKit.getKit() returns null or the context was null; saveBakRecord and
     * reportRecord then only log and return, writing nothing.
     */
    WSAPMKit reporter = null;
    /**
     * This list is also the monitor for every synchronized block here; trimAndUpload cuts it down
     * to MAX_RECORDS entries.
     */
    final List<AnrReport> records = new ArrayList<>();
    private final Map<String, AnrReport> recordMap = new HashMap<>();
    private static final int MAX_RECORDS = 5;

    /**
     * With a null context the object keeps its defaults, including a null reporter, so reporting
     * calls only log an error.
     */
    AnrLogStore(final Context context) {
        if (context == null) {
            return;
        }

        reporter = WSAPMKit.getKit();
        if (reporter == null) {
            ApmLog.e("AnrWatch", "not found WSAPMKit, cannot upload anr log.");
        }

        //先初始化必须的数据
        initData(context);
    }

    /**
     * Device and app info are read inside the try, so a failure there still lets the cache
     * directory and process name below be resolved.
     */
    private void initData(Context context) {
        try {
            DeviceInfo device = ApmCore.getInstance().getDeviceInfo();
            AppInfo app = ApmCore.getInstance().getAppInfo();

            this.platform = device.platform;
            this.model = device.model;
            this.appVersion = app.appVersion;
            this.sdkVersion = app.sdkVersion;
            this.abi = device.cpuAbi;
            this.appId = app.packageName;
            this.imei = device.imei;
            this.imsi = device.imsi;
        } catch (Exception e) {
            ApmLog.e("AnrWatch", "initData", e);
        }

        this.storageDir = FileUtil.getCacheDirPath(context);
        this.processName = AppUtils.getSafeProcessName(context);
    }

    //删除/bak/文件夹下的 bak_anr.log
    private void deleteBakFile() {
        // This is the same path that saveBakRecord writes and restoreFromBak reads; a missing
        // directory or file makes this a no-op.
        final File file1 = new File(this.storageDir, "anr/bak/" + processName);
        if (file1.exists() && file1.isDirectory()) {
            File file2 = new File(file1, "bak_anr.log");
            if (file2.exists()) {
                file2.delete();
            }
        }

    }
    /**
     * Needs a reporter even though it only writes locally. Only the latest report is kept in the
     * backup, because each call overwrites the file.
     */
    private void saveBakRecord(final AnrReport report) {
        if (reporter == null) {
            ApmLog.e("AnrWatch", "WSAPMKit is null, cannot upload anr log.");
            return;
        }

        // If toJson throws, this empty object is kept; its text "{}" is not empty, so an empty
        // object is still written.
        JSONObject anrJson = new JSONObject();
        try {
            anrJson = report.toJson();
        } catch (JSONException e) {
            e.printStackTrace();
            ApmLog.e("AnrWatch", "anrlog converted into json failed.");
        }

        if (TextUtils.isEmpty(anrJson.toString())) {
            return;
        }
        final File file2 = new File(this.storageDir, "anr/bak/" + processName);
        if (!file2.exists()) {
            file2.mkdirs();
        }
        final File file3 = new File(file2, "bak_anr.log");
        try {
            if (!file3.exists()) {
                file3.createNewFile();
            }
            // The false flag truncates the file, replacing any earlier backup.
            FileWriter fileWriter = new FileWriter(file3,false);
            try {
                fileWriter.write(anrJson.toString());
                fileWriter.flush();
            } finally {
                fileWriter.close();
            }
            ApmLog.d("AnrWatch", file3.getName() + " save success");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a report the same way addRecord does, but only saves it as the backup for
     * restoreFromBak instead of reporting it. The parameters are, in order, the state line, the
     * timestamp, the stack text and the summary.
     */
    void addRecordFromException(final Context context, final String s, final String s2, String string, String summary) {
        if (context == null) {
            return;
        }
        synchronized (this.records) {
            string = s + "\n" + "longMsg: " + (String) null + "\nstack: " + string;
            ApmLog.e("AnrWatch", string);
            final AnrReport exceptionReport = new AnrReport();
            exceptionReport.packageName = this.appId;
            exceptionReport.timestamp = s2;
            exceptionReport.platform = this.platform;
            exceptionReport.model = this.model;
            exceptionReport.appVersion = this.appVersion;
            exceptionReport.sdkVersion = this.sdkVersion;

            exceptionReport.abi = this.abi;
            exceptionReport.imei = this.imei;
            exceptionReport.imsi = this.imsi;

            exceptionReport.anrLog = string;
            exceptionReport.summary = summary;
            exceptionReport.networkType = DeviceInfo2.getNetworkName(context);

            // CPU usage is sampled with a null argument here, while addRecord passes its longMsg.
            exceptionReport.usedCpu = CpuMemoryUsage.getCpuUsage(null);
            exceptionReport.usedMemory = CpuMemoryUsage.getMemoryUsage(context);
            exceptionReport.kitArray = MUFEngine.getKitArrayStr();
            exceptionReport.actionId = ActionIdManager.getLastActionId();

            saveBakRecord(exceptionReport);

        }
    }

    /**
     * Log text is the state, then a longMsg line, then a stack line. For example, state "ANR",
     * longMsg "x" and stack "s" give "ANR\nlongMsg: x\nstack: s". The report goes straight to
     * reportRecord and is not added to records.
     */
    final void addRecord(final Context context, final String state, final String timestamp, final String longMsg, final String logMessage, final String summary) {
        ApmLog.e("AnrWatch", "addRecord start");
        if (context == null) {
            return;
        }
        synchronized (this.records) {
            final String log = state + "\n" + "longMsg: " + longMsg + "\nstack: " + logMessage;
            ApmLog.e("AnrWatch", log);
            final AnrReport report = new AnrReport();
            report.packageName = this.appId;
            report.timestamp = timestamp;
            report.platform = this.platform;
            report.model = this.model;
            report.appVersion = this.appVersion;
            report.sdkVersion = this.sdkVersion;

            report.abi = this.abi;
            report.imei = this.imei;
            report.imsi = this.imsi;

            report.anrLog = log;
            report.summary = summary;
            report.networkType = DeviceInfo2.getNetworkName(context);
            report.usedCpu = CpuMemoryUsage.getCpuUsage(longMsg);
            report.usedMemory = CpuMemoryUsage.getMemoryUsage(context);
            report.kitArray = MUFEngine.getKitArrayStr();
            report.actionId = ActionIdManager.getLastActionId();

            reportRecord(report);

        }
    }

    /**
     * Keeps the first MAX_RECORDS entries in list order, so 7 records become the first 5 and the
     * last 2 are dropped. It then rewrites the saved array and reports each kept record while
     * still holding the lock. An empty list returns without taking the lock.
     */
    void trimAndUpload() {

        if (records.size() > 0) {
            synchronized (this.records) {
                int index = 0;
                List<AnrReport> tempRecord = new ArrayList<>();
                for (AnrReport anrReport : records) {
                    if (index++ < MAX_RECORDS) {
                        tempRecord.add(anrReport);
                    }
                }
                this.records.clear();
                this.records.addAll(tempRecord);
                saveRecords();

                for (AnrReport anrReport : records) {
                    reportRecord(anrReport);
                }
            }
        }
    }

    /**
     * Writes {"array":[...]} in list order over the file at logFilePath. A JSONException from any
     * record stops the whole save, so the file keeps its previous content. The lock is reentrant,
     * so the call from trimAndUpload, which already holds it, does not block.
     */
    private void saveRecords() {
        synchronized (records) {
            try {
                final JSONArray jsonArray = new JSONArray();
                List<AnrReport> dsts = new ArrayList<>(records);
                for (final AnrReport r : dsts) {
                    final JSONObject innerObj = r.toJson();
                    jsonArray.put(innerObj);
                }
                final JSONObject obj = new JSONObject();
                obj.put("array", jsonArray);
                writeFile(new File(this.logFilePath), obj.toString());
            } catch (JSONException e) {
                ApmLog.e("AnrWatch", "saveListData error : ", e);
            }
        }
    }


    /**
     * Writes the log text to a file and adds its path as filePath, then adds session, server URL,
     * type and custom fields and passes the map to reporter.reportLog. When the log is empty, or
     * the file is absent after writing, the report is still sent, just without filePath. Deleting
     * the backup afterwards keeps a restored report from being sent again by the next
     * restoreFromBak.
     */
    final void reportRecord(final AnrReport report) {
        if (report == null) {
            return;
        }

        if (reporter == null) {
            ApmLog.e("AnrWatch", "WSAPMKit is null, cannot upload anr log.");
            return;
        }

        HashMap<String, Object> anrValues = report.toMap();

        byte[] bytes = null;
        if (report.anrLog != null) {
            bytes = report.anrLog.getBytes();
        }
        if (bytes == null || bytes.length == 0) {
            ApmLog.e("AnrWatch", "anrlog is empty.");
        } else {
            // The pattern runs from year down to milliseconds with fixed widths, so file names
            // sort by time as plain strings.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault());
            String time = sdf.format(new Date(System.currentTimeMillis()));
            final File file2 = new File(this.storageDir, "anr/" + processName);
            if (!file2.exists()) {
                file2.mkdirs();
            }
            File file3 = new File(file2, time + "_anr.log");

            FileUtil.writeBytesToFile(bytes, bytes.length, file3.getPath());
            //写入成功之后发送日志到服务器
            if (file3.exists()) {
                ApmLog.i("AnrWatch", "anrlog save success : " + file3.getPath());
                anrValues.put("filePath", file3.getPath());
            }
        }

        anrValues.put("sessionId", ApmCore.getInstance().sessionId);
        anrValues.put("url", ApmConfig.getInstance().getReportServerUrl());
        anrValues.put("type", "maa-anr");
        anrValues.put("delete", true);
        anrValues.put("isHighLevel", false);
        anrValues.put("customId", ApmCore.getInstance().customId);
        anrValues.put("customInfo", ApmCore.getInstance().customInfo);


        reporter.reportLog(anrValues);

        ApmLog.i("AnrWatch", "delete bak file.");
        deleteBakFile();
    }

    //检查bak文件下bak现象，如果有则尝试读取并上传历史日志
    void restoreFromBak() {
        // Reads the backup written by saveBakRecord. An empty file yields an empty object and an
        // object without packageName yields no report, so in both cases nothing is sent.
        final File file1 = new File(this.storageDir, "anr/bak/" + processName);
        if (!file1.exists()) {
            return;
        }

        final File file2 = new File(file1, "bak_anr.log");
        if (file2.exists() && file2.isFile()) {
            JSONObject anrJson = AnrLogStore.readJson(file2);
            if(anrJson != null && !TextUtils.isEmpty(anrJson.toString())){
                AnrReport report = null;
                if (anrJson.has("packageName")) {
                    report = new AnrReport();
                    // Keys match those written by toJson; an absent key gives an empty string
                    // here.
                    report.packageName = anrJson.optString("packageName");
                    report.timestamp = anrJson.optString("timestamp");
                    report.platform = anrJson.optString("platform");
                    report.model = anrJson.optString("model");
                    report.summary = anrJson.optString("summary");
                    report.appVersion = anrJson.optString("appVersion");
                    report.sdkVersion = anrJson.optString("sdkVersion");

                    report.anrLog = anrJson.optString("anrlog");
                    report.abi = anrJson.optString("abi");
                    report.imei = anrJson.optString("encryptImei");
                    report.imsi = anrJson.optString("imsi");
                    report.imei = anrJson.optString("imei");
                    report.networkType = anrJson.optString("networkType");
                    // -1 marks an absent value, matching AnrReport's defaults.
                    report.usedCpu = anrJson.optDouble("usedCPU", -1d);
                    report.usedMemory = anrJson.optDouble("usedMemory", -1d);
                    report.kitArray = anrJson.optString("kitArray");
                    report.actionId = anrJson.optString("actionId");
                }

                if (report != null) {
                    ApmLog.i("AnrWatch", "restoreFromExceptionForReport");
                    reportRecord(report);
                }
            }
        }
    }

    /**
     * For a missing file it creates the parent folders and an empty file and returns an empty
     * object, or null if either creation reports failure; an IOException there is logged and still
     * gives an empty object. For an existing file, empty content gives an empty object and
     * unparsable content gives null.
     */
    static JSONObject readJson(File file) {
        JSONObject res = null;

        if (!file.exists()) {
            try {
                File upperPath = file.getParentFile();
                if (upperPath != null && !upperPath.exists() && !upperPath.mkdirs()) {
                    ApmLog.e("AnrWatch", "mkdirs fail : "
                            + upperPath.getAbsolutePath());
                    return res;
                }
                if (!file.exists() && !file.createNewFile()) {
                    ApmLog.e("AnrWatch", "createNewFile fail : "
                            + file.getAbsolutePath());
                    return res;
                }
            } catch (IOException e) {
                ApmLog.e("AnrWatch", "readData error : ", e);
            }
            return new JSONObject();
        } else {
            String json = readFile(file);
            if (TextUtils.isEmpty(json)) {
                res = new JSONObject();
            } else {
                try {
                    res = new JSONObject(json);
                } catch (JSONException e) {
                    ApmLog.e("AnrWatch", "readData error : ", e);
                }
            }
            return res;
        }
    }

    /**
     * Returns null for a null or missing file. Lines are joined without separators, so line breaks
     * are dropped before the trim. Read errors are swallowed and whatever was read so far is
     * returned.
     */
    private static String readFile(File file) {
        if (file != null && file.exists()) {
            StringBuilder stringBuilder = new StringBuilder();
            if (!file.exists()) {
                return null;
            }
            try {
                FileInputStream fileInputStream = new FileInputStream(file);
                BufferedReader bufferedReader = null;
                try {
                    bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
                    String tempString = null;
                    while ((tempString = bufferedReader.readLine()) != null) {
                        stringBuilder.append(tempString);
                    }
                } catch (IOException e) {

                } finally {
                    fileInputStream.close();
                    bufferedReader.close();
                }
            } catch (Exception | OutOfMemoryError e) {

            }
            return stringBuilder.toString().trim();
        } else {
            return null;
        }
    }


    /**
     * Creates missing parent folders and the file, then overwrites its whole content. If folder or
     * file creation fails, it logs and skips the write; an IOException is logged as well.
     */
    private static void writeFile(File file, String str) {
        try {
            File upperPath = file.getParentFile();
            if (upperPath != null && !upperPath.exists() && !upperPath.mkdirs()) {
                ApmLog.e("AnrWatch", "mkdirs fail : "
                        + upperPath.getAbsolutePath());
                return;
            }
            if (!file.exists() && !file.createNewFile()) {
                ApmLog.w("AnrWatch", "createNewFile fail : "
                        + file.getAbsolutePath());
                return;
            }
            FileWriter fileWriter = new FileWriter(file);
            try {
                BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                bufferedWriter.write(str);
                bufferedWriter.flush();
            } finally {
                fileWriter.close();
            }
        } catch (IOException e) {
            ApmLog.e("AnrWatch", "writeFile error", e);
        }
    }

}
