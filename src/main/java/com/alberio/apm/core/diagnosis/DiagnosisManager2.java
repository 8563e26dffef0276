/*
 * Coordinates network diagnosis runs through one lazily created instance that holds the current
 * DiagnosisConfig and a DiagnosisRunner whose tasks use DiagnosisUtils' cache pool. applyConfig
 * must come before runAutoDiagnosis or runManualDiagnosis, because both read their context and
 * host and URL lists from the stored config, and applyConfig also creates the DiagnosisReporter.
 * Each run builds a DiagnosisConfig2 and enqueues a task whose callback sends enabled results to
 * saveAndReport. saveAndReport writes the result as JSON to a timestamped log file and hands a
 * report map to the upload kit. accept opens the result screen and stores test data from the
 * launching intent in lastResult, which feeds the next task, and release clears it.
 */
package com.alberio.apm.core.diagnosis;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.alberio.apm.core.ApmLog;
import com.alberio.apm.core.config.ApmCore;
import com.alberio.apm.core.crypto.DeviceInfo2;
import com.alberio.apm.core.crypto.FileUtil;
import com.alberio.apm.core.diagnosis.probe.Observer;
import com.alberio.apm.core.diagnosis.widget.DiagnosisShowActivity;
import com.alberio.apm.core.engine.ApmConfig;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * Implementing ActivityFilter lets an Activity be handed to accept, which opens the diagnosis
 * result screen.
 */
public final class DiagnosisManager2 implements ActivityFilter {

    public static final String TEST_DATA_KEY = "ApmNetworkDiagnosisTestData";

    private Handler mainHandler;

    /**
     * Set by applyConfig and cleared by clearConfig; while it is null, both run methods log an
     * error and return false.
     */
    DiagnosisConfig config;

    /**
     * Only manual runs are stored here, so cancelDiagnosis and release can stop only the latest
     * manual task.
     */
    private DiagnosisTask currentTask;
    private DiagnosisRunner engine;
    /**
     * Set by accept from intent test data and copied into each new task's builder as its diagnosis
     * field; release sets it back to null.
     */
    DiagnosisResult lastResult;
    /**
     * Created only when applyConfig gets a config with a context; while it is null, saveAndReport
     * does nothing and results are only logged.
     */
    DiagnosisReporter reporter;

    private DiagnosisManager2() {
        // initial engine
        DiagnosisRunner.DiagnosisRunnerBuilder builder = new DiagnosisRunner.DiagnosisRunnerBuilder();
        // The executor is placed on the builder before the runner is built, so every task from
        // newTask uses this shared pool.
        builder.runner.executor = DiagnosisUtils.getCachePool();
        engine = new DiagnosisRunner(builder);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    static final class InstanceHolder {

        /**
         * Built when InstanceHolder is first loaded, which the JVM does once and lazily on the
         * first call to get.
         */
        private static DiagnosisManager2 INSTANCE = new DiagnosisManager2();

        private InstanceHolder() {}

        static DiagnosisManager2 get() {
            return INSTANCE;
        }
    }

    private static DiagnosisManager2 getInstance() {
        return InstanceHolder.get();
    }

    /**
     * 解析并保存配置信息
     */
    private void applyConfig(DiagnosisConfig config) {
        // A null config is stored too, but the reporter from an earlier call is kept when the new
        // config is null or has no context.
        this.config = config;
        if (config != null && config.context != null) {
            reporter = new DiagnosisReporter(config.context);
        }
    }

    private void clearConfig() {
        this.config = null;
    }

    /**
     * 开启诊断
     */
    private void startDiagnosis(Context context, List<String> urls, List<String> hosts,
            DiagnosisListener listener) {
        // manual is always false here, so results from this path are reported with subType 1.
        startDiagnosisTask(context, urls, hosts, false, listener);
    }

    /**
     * Both branches set the same context, lists, manual flag and lastResult. Only a non-null
     * listener adds a CallbackForwarder as the strategy. manual is true for manual runs, false for
     * automatic ones.
     */
    private DiagnosisTask startDiagnosisTask(Context context, List<String> urls,
            List<String> hosts, boolean manual,
            DiagnosisListener listener) {
        DiagnosisConfig2 conf;
        // config for task
        if (listener == null) {
            DiagnosisConfig2.Builder builder = new DiagnosisConfig2.Builder();
            builder.context = context;
            DiagnosisConfig2.Builder withLists = builder.setUrls(urls).setFallbackHosts(hosts);
            withLists.manual = manual;
            withLists.diagnosis = lastResult;
            conf = withLists.build();
        } else {
            // use new listener
            DiagnosisConfig2.Builder builder = new DiagnosisConfig2.Builder();
            builder.context = context;
            DiagnosisConfig2.Builder withLists = builder.setUrls(urls).setFallbackHosts(hosts);
            withLists.manual = manual;
            DiagnosisConfig2.Builder withStrategy = withLists.setStrategy(new CallbackForwarder(listener));
            withStrategy.diagnosis = lastResult;
            conf = withStrategy.build();
        }

        // create a new task
        DiagnosisTask newTask = engine.newTask(conf);
        newTask.enqueue(new DiagnosisCallback() {
            @Override
            public void onSuccess(DiagnosisResult result) {
                // A result is saved and uploaded only when isEnabled() is true; otherwise only a
                // log line is written. result.manual chooses "manual" or "auto" in the message.
                if (result.isEnabled()) {
                    ApmLog.d("[WSDIAGNOSIS]", (result.manual ? "manual" : "auto") + " diagnosis onSuccess: " + result.toString());
                    saveAndReport(result);
                    return;
                }
                ApmLog.d("[WSDIAGNOSIS]", (result.manual ? "manual" : "auto") + " diagnosis onSuccess, ignore report.");
            }

            @Override
            public void onFailure(DiagnosisResult result, IOException fault) {
                // Mirrors onSuccess but logs at error level with the IOException; a failed but
                // enabled result is still saved and reported.
                if (result.isEnabled()) {
                    ApmLog.e("[WSDIAGNOSIS]", (result.manual ? "manual" : "auto") + " diagnosis onFailure: " + result.toString(), fault);
                    saveAndReport(result);
                    return;
                }
                ApmLog.e("[WSDIAGNOSIS]", (result.manual ? "manual" : "auto") + " diagnosis onFailure, ignore report.", fault);
            }
        });

        return newTask;
    }

    /**
     * Needs a config with scheduled set and a non-null context, and diagnoses
     * autoHosts/autoUrls. Unlike the manual path, the task is not kept in currentTask.
     */
    final boolean runAutoDiagnosis(DiagnosisListener listener) {
        // Automatic runs require the scheduled flag, separate from the manual flag checked by
        // runManualDiagnosis.
        if (config == null || !config.scheduled) {
            ApmLog.e("[WSDIAGNOSIS]", "Auto Diagnosis params error as has not config from masp");
            return false;
        }
        Context context = config.context;
        List<String> hosts = config.autoHosts;
        List<String> urls = config.autoUrls;
        if (context == null) {
            ApmLog.e("[WSDIAGNOSIS]", "Auto Diagnosis params error as config maybe error, please check from masp");
            return false;
        }
        // A null listener is allowed: the task then gets no CallbackForwarder and only the final
        // save and report happen.
        startDiagnosis(context, urls, hosts, listener);
        return true;
    }

    public final boolean runManualDiagnosis(DiagnosisListener listener) {
        // The manual path uses manual, manualHosts and manualUrls instead of the automatic
        // fields.
        if (config == null || !config.manual) {
            ApmLog.e("[WSDIAGNOSIS]", "Manual Diagnosis params error as has not config from masp");
            // Even with no usable config a manual task is still started, with null context and
            // lists, and kept in currentTask while false is returned.
            currentTask = startDiagnosisTask(null, null, null, true, listener);
            return false;
        }

        Context context = config.context;
        List<String> hosts = config.manualHosts;
        List<String> urls = config.manualUrls;
        if (context == null) {
            ApmLog.e("[WSDIAGNOSIS]", "Manual Diagnosis params error as config maybe error, please check from masp");
            // Unlike the missing-config branch above, no task is started when the config lacks a
            // context.
            return false;
        }

        // A new manual run replaces the stored reference without cancelling a task that is still
        // running.
        currentTask = startDiagnosisTask(context, urls, hosts, true, listener);
        return true;
    }

    @Override
    public final boolean accept(Activity activity) {
        if (activity == null) {
            ApmLog.e("[WSDIAGNOSIS]", "Manual Diagnose params error: activity must be not null");
            return false;
        }
        Intent startIntent = activity.getIntent();
        // data is null when the extra is absent and is passed as is to parseTestData.
        String data = startIntent.getStringExtra(TEST_DATA_KEY);
        lastResult = DiagnosisUtils.parseTestData(data);
        // Returns true for every non-null activity, whatever parseTestData produced.
        activity.startActivity(new Intent(activity, DiagnosisShowActivity.class));
        return true;
    }

    /**
     * Returns false for a null context or WebView without building a helper; otherwise the result
     * of DiagnosisWebHelper.start decides.
     */
    private static boolean canRunWebDiagnosis(Context context, WebView webView) {
        if (context == null || webView == null) {
            return false;
        }
        return new DiagnosisWebHelper(context, webView).start();
    }

    public final void cancelDiagnosis() {
        if (currentTask != null) {
            // Automatic tasks are never stored in currentTask, so they are not cancelled here.
            currentTask.cancel();
        }
    }

    /**
     * Called when the result screen goes away: cancels the manual task and drops the last result,
     * so test data given to one screen does not reach the next run.
     */
    public final void release() {
        cancelDiagnosis();
        currentTask = null;
        lastResult = null;
    }

    private void setLastResult(DiagnosisResult result) {
        this.lastResult = result;
    }

    /**
     * Synchronized so results from several tasks do not interleave their writes to the shared
     * reporter's logContent and log files; the map uses the same keys as
     * DiagnosisReporter.buildReportParams.
     */
    private synchronized void saveAndReport(DiagnosisResult result) {
        if (reporter != null) {
            DiagnosisReporter target = reporter;
            if (result != null) {
                boolean demand = result.manual;
                HashMap<String, Object> reportParams = new HashMap<String, Object>();
                reportParams.put("sessionId", target.sessionId);
                reportParams.put("packageName", target.packageName);
                reportParams.put("timestamp", System.currentTimeMillis());
                reportParams.put("platform", target.platform);
                reportParams.put("imei", target.imei);
                reportParams.put("imsi", target.imsi);
                reportParams.put("codec", target.codec);
                reportParams.put("networkType", DeviceInfo2.getNetworkType(target.context));
                reportParams.put("model", target.model);
                reportParams.put("appVersion", target.appVersion);
                reportParams.put("sdkVersion", target.sdkVersion);
                reportParams.put("type", target.diagnosisType);
                // subType 0 marks a manual run, 1 an automatic one.
                reportParams.put("subType", (demand ? 0 : 1));
                reportParams.put("customId", ApmCore.getInstance().customId);
                reportParams.put("customInfo", ApmCore.getInstance().customInfo);
                try {
                    target.logContent = result.toJson().toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                byte[] contentBytes = (target.logContent != null) ? target.logContent.getBytes() : null;
                // With empty content no file is written, but the report below is still sent, just
                // without a filePath entry.
                if (contentBytes == null || contentBytes.length == 0) {
                    ApmLog.e("[WSDIAGNOSIS]", "diagnosis log is empty.");
                } else {
                    // Names sort by time to the millisecond; a save at 09:05:03.007 gives a name
                    // containing 090503_007.
                    String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault())
                            .format(new Date(System.currentTimeMillis()));
                    String sd = "diagnosis/" + target.logSubDir;
                    // Files go under logRootDir/diagnosis/logSubDir; the mkdirs result is not
                    // checked, and the exists check after writing decides the outcome.
                    File folder = new File(target.logRootDir, sd);
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    File logFile = new File(folder, time + "_diagnosis.log");
                    FileUtil.writeBytesToFile(contentBytes, contentBytes.length, logFile.getPath());
                    // filePath is added only when the file exists after the write, so a failed
                    // write still produces a report without a file.
                    if (logFile.exists()) {
                        ApmLog.i("[WSDIAGNOSIS]", "diagnosis log save success : " + logFile.getPath());
                        reportParams.put("filePath", logFile.getPath());
                    }
                }
                // The server URL is read at report time, and delete and isHighLevel are sent with
                // the same fixed values every time.
                reportParams.put("url", ApmConfig.getInstance().getReportServerUrl());
                reportParams.put("delete", true);
                reportParams.put("isHighLevel", false);
                // the kit may be missing; the log file is kept but cannot be uploaded
                if (target.wsApmKit != null) {
                    target.wsApmKit.reportLog(reportParams);
                }
            }
        }
    }

    /**
     * Each Observer stage hook calls super first, logs, then forwards to the listener under a
     * different name, such as onReset to onStart, onConfigCheckEnd to onResult,
     * onNetworkCheckStart to onProbeBegin and onWebSocketEnd to onDownloadDone.
     */
    final static class CallbackForwarder extends Observer {

        private final DiagnosisListener listener;

        CallbackForwarder(DiagnosisListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReset() {
            super.onReset();
            ApmLog.d("[WSDIAGNOSIS]", "Diagnosis call start");
            // The listener is checked on every hook although startDiagnosisTask creates this
            // forwarder only for a non-null listener.
            if (listener != null) {
                listener.onStart();
            }
        }

        @Override
        public void onConfigCheckStart() {
            super.onConfigCheckStart();
            ApmLog.d("[WSDIAGNOSIS]", "Diagnosis pre detection start");
            if (listener != null) {
                listener.onPrepare();
            }
        }

        @Override
        public void onConfigCheckEnd(DiagnosisResult result) {
            super.onConfigCheckEnd(result);
            ApmLog.d("[WSDIAGNOSIS]", "Diagnosis pre detection end");
            if (listener != null) {
                listener.onResult(result);
            }
        }

        @Override
        public void onNetworkCheckStart() {
            super.onNetworkCheckStart();
            ApmLog.d("[WSDIAGNOSIS]", "Diagnosis net detection start");
            if (listener != null) {
                listener.onProbeBegin();
            }
        }

        @Override
        public void onNetworkCheckEnd(DiagnosisResult result) {
            super.onNetworkCheckEnd(result);
            ApmLog.d("[WSDIAGNOSIS]", "Diagnosis net detection end");
            if (listener != null) {
                listener.onProbeStep(result);
            }
        }

        @Override
        public void onPingStart() {
            super.onPingStart();
            ApmLog.d("[WSDIAGNOSIS]", "Diagnosis ping detection start");
            if (listener != null) {
                listener.onPingStart();
            }
        }

        @Override
        public void onPingEnd(DiagnosisResult result) {
            super.onPingEnd(result);
            ApmLog.d("[WSDIAGNOSIS]", "Diagnosis ping detection end");
            if (listener != null) {
                listener.onPingDone(result);
            }
        }

        @Override
        public void onWebSocketStart() {
            super.onWebSocketStart();
            ApmLog.d("[WSDIAGNOSIS]", "Diagnosis download Probe start");
            if (listener != null) {
                listener.onDownloadStart();
            }
        }

        @Override
        public void onWebSocketEnd(DiagnosisResult result) {
            super.onWebSocketEnd(result);
            ApmLog.d("[WSDIAGNOSIS]", "Diagnosis download Probe end");
            if (listener != null) {
                listener.onDownloadDone(result);
            }
        }

        @Override
        public void onFinish(DiagnosisResult result) {
            super.onFinish(result);
            ApmLog.d("[WSDIAGNOSIS]", "Diagnosis call  end");
            if (listener != null) {
                listener.onFinish(result);
            }
        }

    }
}
