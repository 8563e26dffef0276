/*
 * Process-wide controller that turns host rules into a DiagnosisConfig and hands it to the shared
 * DiagnosisManager2 instance. It starts diagnoses manually, from a WebView, on demand or on a
 * fixed schedule. configure must run first: startAutoDiagnosis fails while config is null, and
 * stopDiagnosis puts it back to null. The running flag guards against overlapping auto runs: each
 * entry point sets it before calling runAutoDiagnosis and clears it when that call reports
 * failure, while the listener clears it when a run finishes.
 */
package com.alberio.apm.core.diagnosis;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.alberio.apm.agent.impl.instrumentation.WsHttpCollectEngine;
import com.alberio.apm.core.ApmLog;
import com.alberio.apm.core.config2.AppConfig;
import com.alberio.apm.core.diagnosis.widget.DiagnosisShowActivity;
import com.alberio.apm.core.async.ScheduledRunner;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class DiagnosisManager {
    private DiagnosisConfig config;
    boolean running;
    private DiagnosisManager2 diagnosisContext;
    /**
     * Non-null while a fixed-rate schedule exists; scheduleAutoDiagnosis uses it to avoid creating
     * a second one.
     */
    private ScheduledFuture scheduledTask;

    /**
     * onStart sets running and onFinish clears it; the other callbacks leave it untouched.
     */
    private DiagnosisListener listener = new DiagnosisListener() {
        @Override
        public void onStart() {
            running = true;
        }

        @Override
        public void onPrepare() {
        }

        @Override
        public void onResult(DiagnosisResult report) {
        }

        @Override
        public void onProbeBegin() {
        }

        @Override
        public void onProbeStep(DiagnosisResult report) {
        }

        @Override
        public void onPingDone(DiagnosisResult report) {
        }

        @Override
        public void onPingStart() {
        }

        @Override
        public void onDownloadDone(DiagnosisResult report) {
        }

        @Override
        public void onDownloadStart() {
        }

        @Override
        public void onFinish(DiagnosisResult report) {
            running = false;
        }
    };

    private DiagnosisManager() {
        // Takes the shared DiagnosisManager2 once, so every call on this manager drives the same
        // context.
        diagnosisContext = DiagnosisManager2.InstanceHolder.get();
    }

    private static DiagnosisManager getInstance() {
        return InstanceHolder.get();
    }

    /**
     * Null hostRules leave config null and return before diagnosisContext, the reporter or the
     * schedule are touched.
     */
    public final void configure(Context context, final AppConfig.HostRules hostRules) {
        DiagnosisConfig diagnosisConfig = null;
        if (hostRules != null) {
            boolean hasAuto = hostRules.auto != null;
            boolean hasManual = hostRules.manual != null;

            // By DiagnosisConfig's constructor, auto presence becomes the scheduled flag and
            // manual presence the manual flag.
            diagnosisConfig = new DiagnosisConfig(context, hasAuto, hasManual);
            // Auto rules fill the auto lists and manual rules the manual lists.
            if (hasAuto) {
                diagnosisConfig.setHostRules(true, hostRules.auto.pingHosts);
                // Detect URLs are first filtered down to those WsHttpCollectEngine enables; an
                // empty result leaves the URL list empty, because setUrlRules ignores empty input.
                diagnosisConfig.setUrlRules(true, filterEnabledHosts(hostRules.auto.detectUrls));
            }
            if (hasManual) {
                diagnosisConfig.setHostRules(false, hostRules.manual.pingHosts);
                diagnosisConfig.setUrlRules(false, filterEnabledHosts(hostRules.manual.detectUrls));
            }
        }

        config = diagnosisConfig;
        if (config == null) {
            return;
        }

        diagnosisContext.config = config;
        if (config != null && config.context != null) {
            // The reporter is replaced on each configure that carries a context; without one the
            // previous reporter stays.
            diagnosisContext.reporter = new DiagnosisReporter(config.context);
        }
        // Scheduling happens only when auto rules exist; hostRules is non-null here because
        // config was built.
        if (config.scheduled) {
            scheduleAutoDiagnosis(hostRules.autoInterval);
        }

    }

    /**
     * Returns true whenever activity is non-null, even when the test-data extra is missing or not
     * valid JSON; in that case lastResult becomes null before the display activity starts.
     */
    public final synchronized boolean diagnoseManually(Activity activity) {
        boolean success;

        if (activity == null) {
            ApmLog.e(DiagnosisTags.TAG, "Manual Diagnose params error: activity must be not null");
            success = false;
        } else {
            Intent intent = activity.getIntent();
            // The test data comes from the extra on the intent that launched the given activity.
            String testData = intent.getStringExtra("ApmNetworkDiagnosisTestData");

            diagnosisContext.lastResult = DiagnosisUtils.parseTestData(testData);
            Intent showIntent = new Intent(activity,
                    DiagnosisShowActivity.class);
            activity.startActivity(showIntent);
            success = true;
        }

        return success;
    }

    /**
     * Builds a fresh DiagnosisWebHelper per call and returns what its start reports; null
     * arguments give false without creating one.
     */
    public final synchronized boolean diagnoseWebView(Context context, WebView webView) {
        DiagnosisWebHelper webHelper;
        if (context == null || webView == null) {
            return false;
        } else {
            webHelper = new DiagnosisWebHelper(context, webView);
            return webHelper.start();
        }
    }

    public final synchronized boolean startAutoDiagnosis() {
        if (config == null) {
            ApmLog.e(DiagnosisTags.TAG, "Auto Diagnosis start failed: sdk not start or not find auto diagnosis config.");
            return false;
        } else {
            // A run already in progress counts as success, and nothing new is started.
            if (running) {
                return true;
            }

            // Set before the call and, on success, left for the listener's onFinish to clear; on
            // failure it is reset here so later runs are not blocked.
            running = true;
            boolean success = diagnosisContext.runAutoDiagnosis(listener);
            if (!success) {
                running = false;
                ApmLog.e(DiagnosisTags.TAG, "user trigger auto diagnosis start fail.");
            }
            return success;
        }
    }

    /**
     * An autoInterval of 0 or less runs once immediately. Otherwise it repeats every autoInterval
     * minutes after a 1 s delay, e.g. 5 gives 300 s. Only one schedule is kept until stopDiagnosis clears
     * it.
     */
    private synchronized void scheduleAutoDiagnosis(int autoInterval) {
        if (autoInterval <= 0) {
            if (running) {
                return;
            }

            running = true;
            boolean success = diagnosisContext.runAutoDiagnosis(listener);
            if (!success) {
                running = false;
                ApmLog.e(DiagnosisTags.TAG, "auto diagnosis start fail.");
            }
        } else {
            // An existing schedule wins, so a later configure with a different interval keeps the
            // old period until stopDiagnosis.
            if (scheduledTask != null) {
                return;
            }

            scheduledTask = ScheduledRunner.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // Calls the synchronized runAutoDiagnosis, so each tick waits for the other
                    // entry points and is skipped while a run is active.
                    runAutoDiagnosis();
                }
            }, 1L, autoInterval * 60, TimeUnit.SECONDS);
        }
    }

    final synchronized void runAutoDiagnosis() {
        if (running) {
            return;
        }

        running = true;
        boolean success = diagnosisContext.runAutoDiagnosis(
                listener);
        if (!success) {
            running = false;
            ApmLog.e(DiagnosisTags.TAG, "schedule auto diagnosis start fail.");
        }
    }

    /**
     * Builds the same DiagnosisConfig that configure builds, without storing it or scheduling
     * anything; null hostRules give null.
     */
    private static DiagnosisConfig createConfig(Context context,
                                                final AppConfig.HostRules hostRules) {
        DiagnosisConfig diagnosisConfig = null;
        if (hostRules != null) {
            boolean hasAuto = hostRules.auto != null;
            boolean hasManual = hostRules.manual != null;

            diagnosisConfig = new DiagnosisConfig(context, hasAuto, hasManual);
            if (hasAuto) {
                diagnosisConfig.setHostRules(true, hostRules.auto.pingHosts);
                diagnosisConfig.setUrlRules(true, filterEnabledHosts(hostRules.auto.detectUrls));
            }
            if (hasManual) {
                diagnosisConfig.setHostRules(false, hostRules.manual.pingHosts);
                diagnosisConfig.setUrlRules(false, filterEnabledHosts(hostRules.manual.detectUrls));
            }
        }
        return diagnosisConfig;
    }

    /**
     * Returns a new LinkedList, which setUrlRules can rewrite in place; null or empty input gives
     * an empty list.
     */
    private static List<String> filterEnabledHosts(String[] hosts) {
        List<String> newHosts = new LinkedList<String>();

        if (hosts != null && hosts.length != 0) {
            // Example: with hosts [a, b] and only b enabled for collection, the result is [b].
            WsHttpCollectEngine engine = WsHttpCollectEngine.getInstance();

            for (String host : hosts) {
                if (engine.enableNetworkCollect(host)) {
                    newHosts.add(host);
                }
            }
        }

        return newHosts;
    }

    public final synchronized void stopDiagnosis() {
        if (scheduledTask != null) {
            // cancel(true) also interrupts a tick that is running; running is not reset here, so
            // an active run still clears it through onFinish.
            scheduledTask.cancel(true);
            scheduledTask = null;
        }
        // Both references are cleared, so startAutoDiagnosis fails until configure runs again.
        config = null;
        diagnosisContext.config = null;
    }

    public static final class InstanceHolder {

        /**
         * Created when InstanceHolder is first initialised, which also runs
         * DiagnosisManager2.InstanceHolder.get through the constructor.
         */
        private static DiagnosisManager INSTANCE = new DiagnosisManager();

        private InstanceHolder() {
        }

        public static DiagnosisManager get() {
            return INSTANCE;
        }
    }
}
