/*
 * Runs the startup and shutdown of the APM SDK for one process. A singleton holds the Application
 * and an int state that moves IDLE → STARTING → AUTHENTICATING → AUTHENTICATED → CONFIG_LOADED →
 * RUNNING. start2 hands doStart to a background runner, which registers the kit and requests
 * authentication. The auth callback sets up logging and config loading, and the config callback
 * runs applyConfig, which starts each engine allowed by the module switches. Every transition
 * locks the engine instance and checks the expected state first, so a callback that arrives after
 * a stop or failure does nothing. Failures go through onStartFailed, and stop2 stops every engine
 * and returns to IDLE.
 */
package com.alberio.apm.core.engine;

import android.app.Application;

import com.alberio.apm.agent.impl.instrumentation.WsHttpCollectEngine;
import com.alberio.apm.core.ApmLog;
import com.alberio.apm.core.WsApm;
import com.alberio.apm.core.WsCub;
import com.alberio.apm.core.anr.AnrStateHolder;
import com.alberio.apm.core.async.ScheduledRunner;
import com.alberio.apm.core.config.ApmCore;
import com.alberio.apm.core.config2.AppConfig;
import com.alberio.apm.core.config2.ConfigStorage;
import com.alberio.apm.core.crypto.AppUtils;
import com.alberio.apm.core.diagnosis.DiagnosisManager;
import com.alberio.apm.core.dns.DispatchManager;
import com.alberio.apm.core.loader.ProxyRouter;
import com.alberio.apm.core.mufkit.CrashMsgHandler;
import com.alberio.apm.core.mufkit.WSAPMKit;
import com.alberio.apm.core.trace.Collector;
import com.alberio.muf.MUFCrashConfig;
import com.alberio.muf.MUFCrashKit;
import com.alberio.muf.MUFEngine;
import com.alberio.muf.exception.KitNotRegisterException;

import java.util.Map;
import java.util.Random;

public class ApmEngine {

    private static final String TAG = "ApmEngine";

    /**
     * Created lazily in getInstance under the class lock and never reset here, so the Application
     * from the first successful call stays for the life of the process.
     */
    private static ApmEngine instance;

    /**
     * Used for the main-process check, kit registration, config storage and as the context handed
     * to every engine.
     */
    Application application;

    /**
     * Holds one of the State constants. In the code shown, every write happens while holding this
     * engine's monitor, either in a synchronized method or inside a callback's synchronized block.
     */
    int state = State.IDLE;

    private ApmEngine(Application application) {
        this.application = application;
    }

    /**
     * The first call with an Application fixes the one kept by the singleton. A null context
     * throws, even when an instance already exists, and creates none.
     */
    public static ApmEngine getInstance(Application context) {
        if(context == null) {
            throw new RuntimeException("must call setApplication before call start.");
        }
        // The second check inside the lock stops two threads that both saw null from each
        // constructing an engine.
        if (instance == null) {
            synchronized (ApmEngine.class) {
                if (instance == null) {
                    instance = new ApmEngine(context);
                }
            }
        }

        return instance;
    }

    /**
     * Accepted only from IDLE and returns at once. Because STARTING is set before submitting, a
     * second start2 issued before doStart runs is rejected with a warning.
     */
    public final synchronized void start2() {
        if(state != State.IDLE) {
            ApmLog.w(TAG, "apm engine is starting or has started, no need start again.");
            return;
        }
        state = State.STARTING;
        ScheduledRunner.submit(new Runnable() {
            @Override public void run() {
                doStart();
            }
        });
    }

    private synchronized void doStart() {
        // stop2 may reset the state to IDLE between submit and run, and in that case the queued
        // start is dropped here.
        if(state != State.STARTING) {
            return;
        }

        // With multi-process support off, a secondary process fails at step 2 with code 3002, the
        // same pair applyConfig uses when the SDK is disabled or the device is not sampled.
        if(!ApmCore.getInstance().apmOption.getSupportMultiProcess()) {
            if(!AppUtils.isMainProcess(application)) {
                String msg = "supportMultiProcess is off, current process not main process, ignore apm start action";
                ApmLog.print("[WSAPM]", msg);
                onStartFailed(2, 3002, msg);
                return;
            }
        }

        // Any nonzero result from registration, or a null kit afterwards, fails at step 0 with
        // code 2001.
        if(WSAPMKit.registKit(application) != 0) {
            ApmLog.e(TAG, "fail to regist WSAPMKit.");
            onStartFailed(0, 2001, "fail to regist WSAPMKit");
            return;
        }
        WSAPMKit kit = WSAPMKit.getKit();
        if (kit == null) {
            ApmLog.e(TAG, "get WSAPMKit error.");
            onStartFailed(0, 2001, "get WSAPMKit error.");
            return;
        }
        // Initialized before authentication; onStartFailed stops it again on any later failure.
        AgentState.getInstance().init(application);
        // Set before setAppKey so the auth callback, whenever it arrives, finds AUTHENTICATING.
        // The callback locks the same monitor, so it cannot see the state mid-change.
        state = State.AUTHENTICATING;
        kit.setMessageHandler(new CrashMsgHandler());
        kit.setAppKey(application, ApmCore.getInstance().appKey, ApmCore.getInstance().appSecret, new WsApm.EventListener() {
            @Override public void onEvent(int event, Map<String, Object> params) {
                // event 0 is the authentication result
                if(event == 0) {
                    synchronized (ApmEngine.this) {
                        if(state == State.AUTHENTICATING) {
                            // On success, the same event and params go to the listener held by
                            // ApmCore, if one is set. AUTHENTICATED is then set before
                            // startProcessEngines, because both config callbacks act only in that
                            // state.
                            if(((Integer)params.get("errorCode")) == 0) {
                                WsApm.EventListener listener = ApmCore.getInstance().eventListenerRef.get();
                                if (listener != null) {
                                    listener.onEvent(event, params);
                                }
                                ApmLog.i(TAG, "WSAPMKit auth success.");
                                state = State.AUTHENTICATED;
                                initLog();
                                startProcessEngines();
                            } else {
                                state = State.IDLE;
                                // A rejected authentication reports step 0 (the event number) with
                                // the errorCode and description taken from the callback params.
                                onStartFailed(event, ((Integer)params.get("errorCode")),
                                        (String)params.get("description"));
                                ApmLog.e(TAG, "fail to start WSAPMKit : auth failed [" + params.get("description") + "]");
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Stops every engine unconditionally, including those applyConfig skipped because of their
     * switches. Leaving the state at IDLE makes any pending doStart, auth or config callback find
     * an unexpected state and return without acting.
     */
    public final synchronized void stop2() {
        // 1. stop Crash Engine
        MUFCrashKit crashKit = MUFEngine.getKit(MUFCrashKit.class);
        if(crashKit != null) {
            crashKit.stop();
            ApmLog.i(TAG, "stop crash engine success");
        }
        // 3. stop Cub Engine
        ApmLog.i(TAG, "stop cub engine.");
            ActionIdManager.getInstance().stop();

        // 4. stop Anr Engine
        ApmLog.i(TAG, "stop anr engine.");
            AnrStateHolder.getInstance().stop();

        //5. stop dns check engine
        ApmLog.i(TAG, "stop hijack check engine.");
            DnsEngine.getInstance().stop();

        //6 stop hans check engine
        ApmLog.i(TAG, "stop hans check engine.");
        DnsEngine.getInstance().stopDetector();

        //7 stop report engine
        ApmLog.i(TAG, "stop report engine.");
        ApmDataReporter.getInstance().stop();

        //8 stop httprequest collect engine
        ApmLog.i(TAG, "stop http request collect engine.");
        WsHttpCollectEngine.getInstance().stop();

        //9 stop Diagnosis engine
        ApmLog.i(TAG, "stop Diagnosis engine.");
        DiagnosisManager.InstanceHolder.get().stopDiagnosis();

        //10 stop acc
        ApmLog.i(TAG, "stop ACC.");
        ProxyRouter.getInstance().stop();

        //11 stop ipdispatch
        ApmLog.i(TAG, "stop IpDispatch engine.");
        DispatchManager.getInstance().stop();

        // Clears the parsed module switches so a later start takes them from freshly applied
        // config.
        ApmCore.getInstance().switches.resetSwitches();
        AgentState.getInstance().stop();
        state = State.IDLE;
    }

    /**
     * Values rise along the startup path. IDLE is both the initial state and the target of every
     * failure and stop.
     */
    static final class State {
        public static final int IDLE = 1;
        public static final int STARTING = 2;
        public static final int AUTHENTICATING = 3;
        public static final int AUTHENTICATED = 4;
        public static final int CONFIG_LOADED = 5;
        public static final int RUNNING = 6;

        private static final int[] VALUES = {IDLE, STARTING, AUTHENTICATING, AUTHENTICATED, CONFIG_LOADED, RUNNING};

        private static int[] values() {
            return VALUES.clone();
        }
    }

    /**
     * True only after applyConfig has issued every engine start. It is false throughout startup
     * and after any failure or stop2.
     */
    public final synchronized boolean isRunning() {
        return state == State.RUNNING;
    }

    /**
     * If MUFEngine has no registered kit, getLogLevel throws. The level and debug flag then stay
     * as they were, and startup continues.
     */
    private static void initLog() {
        try {
            ApmLog.initLog(ApmCore.getInstance().logType);
            int level = MUFEngine.getLogLevel().value();
            // MUF levels run 0 (verbose) to 4 (error); ApmLog takes android.util.Log levels 2-6.
            ApmLog.setLevel(level + android.util.Log.VERBOSE);
            // Example: MUF level 1 gives ApmLog level 3 (Log.DEBUG) and debug on. Level 3 gives 5
            // (Log.WARN) and debug off.
            WsCub.getInstance().setDebug(level < 3);
        } catch (KitNotRegisterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs inside the auth callback's lock, with the state at AUTHENTICATED.
     */
    private void startProcessEngines() {
        ApmLog.print("[WSAPM]", "start apm on process: " + AppUtils.getSafeProcessName(application));
        ApmConfig apmConfig = ApmConfig.getInstance();
        ApmConfig.ConfigListener listener = new ApmConfig.ConfigListener() {
            @Override public void onConfigLoaded() {
                synchronized (ApmEngine.this) {
                    if(state == State.AUTHENTICATED) {
                        ApmLog.i(TAG, "load config success.");
                        state = State.CONFIG_LOADED;
                        ApmCore.getInstance().notifySuccess(1);
                        applyConfig();
                    }
                }
            }

            @Override public void onConfigFailed(String reason) {
                synchronized (ApmEngine.this) {
                    if(state == State.AUTHENTICATED) {
                        ApmLog.i(TAG, "load config failed.");
                        state = State.IDLE;
                        onStartFailed(1, 3001, reason);
                    }
                }
            }
        };
        // Registering before reading loaded means a load that finished earlier, or finishes later,
        // is seen either way. If both happen, the second onConfigLoaded finds CONFIG_LOADED and
        // does nothing.
        apmConfig.listeners.add(listener);
        // config may already be loaded before the listener was registered
        if (apmConfig.loaded.get()) {
            listener.onConfigLoaded();
        }

        final ApmConfig configEngine = ApmConfig.getInstance();
        final Application context = application;
        if (context == null) {
            ApmLog.e("ConfigEngine", "refreshConfig failed, context is null.");
            return;
        }
        // Storage is initialized before the refresh is queued. refreshConfig runs on the
        // background runner, so this method returns with the state still AUTHENTICATED.
        ConfigStorage.getInstance().init(context);
        ScheduledRunner.submit(new Runnable() {
            @Override public void run() {
                configEngine.refreshConfig(context);
            }
        });
    }

    /**
     * Called from onConfigLoaded while holding the engine's monitor, with the state just set to
     * CONFIG_LOADED.
     */
    private void applyConfig() {
        AppConfig appConfig = ApmConfig.getInstance().getConfig();
        ApmLog.print("[WSAPM]", "APM SDK switch is " + appConfig.enabled);
        if(!appConfig.enabled) {
            state = State.IDLE;
            Collector.setSwitch(application, true);
            // A disabled SDK reports step 2, code 3002, after calling Collector.setSwitch with
            // true.
            onStartFailed(2, 3002, "sdk is disabled from masp config.");
            return;
        }

        ApmLog.i(TAG, "set packageSuffix: " + appConfig.packageSuffix);
        ApmCore.getInstance().applyPackageSuffix(appConfig.packageSuffix);
        Random random = new Random(System.currentTimeMillis());
        // nextFloat is in [0,1), so randomNum falls in 1..100. With userPer 30, draws 1..30
        // continue and 31..100 stop, so about 30% of starts proceed. With userPer 100 every start
        // proceeds, and with 0 none does. The time seed gives a new draw on each start.
        int randomNum = (int)(random.nextFloat() * 100F) + 1;
        ApmLog.i(TAG, "device randomNum " + randomNum + " current user percent " + appConfig.uploadConfig.userPer);
        if(randomNum > appConfig.uploadConfig.userPer) {
            ApmLog.print("[WSAPM]", "APM SDK start cancelled ,start percent " + appConfig.uploadConfig.userPer + ".");
            state = State.IDLE;
            onStartFailed(2, 3002, "user percent mismatch.");
            return;
        }

        ApmCore.ApmSwitches apmSwitches = ApmCore.getInstance().switches;
        // Fills the flags read below from the config's module status. stop2 and onStartFailed
        // clear them again.
        apmSwitches.parseSwitches(appConfig.moduleStatus);

        ApmLog.print("[WSAPM]", "APM Network switch is " + apmSwitches.networkEnabled);
        ApmLog.print("[WSAPM]", "APM Crash switch is " + apmSwitches.crashEnabled);
        ApmLog.print("[WSAPM]", "APM ANR switch is " + apmSwitches.anrEnabled);
        ApmLog.print("[WSAPM]", "APM DNS switch is " + apmSwitches.dnsEnabled);
        ApmLog.print("[WSAPM]", "APM WebView switch is " + apmSwitches.webViewEnabled);
        ApmLog.print("[WSAPM]", "APM IpDispatch switch is " + apmSwitches.ipDispatchEnabled);
        ApmLog.print("[WSAPM]", "APM Cub switch is " + apmSwitches.cubEnabled + " ,  take effect at next startup.");
        ApmLog.print("[WSAPM]", "APM WebSocket switch is " + apmSwitches.webSocketEnabled);

        // 0. start Dr engine
        ApmDataReporter.getInstance().start(application, appConfig);
        // 1. start Crash Engine
        if (ApmCore.getInstance().switches.crashEnabled) {
            ApmLog.i(TAG, "start crash engine.");
            startCrashEngine(appConfig.crashTrackMaxCount);
        }
        // 3. start Cub Engine
            ApmLog.i(TAG, "start cub engine.");
            // Started whatever the cub switch says. The negated switch is passed as the second
            // argument.
            ActionIdManager.getInstance().start(application, !ApmCore.getInstance().switches.cubEnabled);

        // 4. start Anr Engine
        if (ApmCore.getInstance().switches.anrEnabled) {
            ApmLog.i(TAG, "start anr engine.");
            AnrStateHolder.getInstance().start(application);
            AnrStateHolder.getInstance().watchDog.stopped = false;
        }

        // 5. start Net engine
        if (ApmCore.getInstance().switches.networkEnabled || ApmCore.getInstance().switches.webSocketEnabled) {
            ApmLog.i(TAG, "start Http collect engine.");
            WsHttpCollectEngine.getInstance().start(appConfig);
        }

        // Any Throwable here, Errors included, cancels the ACC, IpDispatch and hijack-check starts
        // below. The other engines still start.
        boolean resolveLibNameOK = true;
        try {
            ProxyRouter.getInstance().resolveLibName(application);
        } catch (Throwable e) {
            resolveLibNameOK = false;
        }

        // 6. start ACC
        if(resolveLibNameOK && appConfig.policyConfig != null && appConfig.policyConfig.policies != null &&
                appConfig.policyConfig.policies.size() > 0) {
            boolean acc_init_ok = ProxyRouter.getInstance().init(application, appConfig.debug);
            if (acc_init_ok) {
                ProxyRouter.getInstance().updateConfig(appConfig.policyConfig, appConfig.bypassRules);
                ApmLog.i(TAG, "ACC init success.");

                // 7. start Dispatch engine
                if(ApmCore.getInstance().switches.ipDispatchEnabled) {
                    ApmLog.i(TAG, "start IpDispatch engine.");
                    DispatchManager.getInstance().start(application, appConfig.dispatchInterval);
                }
            } else {
                ApmLog.e(TAG, "ACC init error.");
            }
        }

        if (resolveLibNameOK && ApmCore.getInstance().switches.dnsEnabled) {
            ApmLog.i(TAG, "start hijack check engine.");
            DnsEngine.getInstance().start(application, appConfig.hijackCheckPolicy);
        }

        // The Hans check runs only when the config lists its URLs.
        ApmLog.i(TAG, "start hans check engine.");
        DnsEngine.getInstance().startDetector(application, appConfig.hansConfig);

        // Network diagnosis is configured only when the config carries host rules.
        if (appConfig.hostRules != null) {
            ApmLog.i(TAG, "start networkDiagnosis check engine.");
            DiagnosisManager.InstanceHolder.get().configure(application, appConfig.hostRules);
        }

        // Reached even if the crash kit or ACC failed to start above. Those failures are only
        // logged and do not fail startup.
        state = State.RUNNING;

        ApmLog.print("[WSAPM]", "APM start success.");
        // Success is reported with 1 when config loads and 2 here, matching the step numbers
        // onStartFailed reports for config failures (1) and for start rejections (2).
        ApmCore.getInstance().notifySuccess(2);
        AgentState.getInstance().flushCache();
    }

    /**
     * Same stop sequence as stop2. Unlike stop2, it leaves the switches, AgentState and state
     * untouched.
     */
    private static void stopAllEngines() {
        // 1. stop Crash Engine
        MUFCrashKit crashKit = MUFEngine.getKit(MUFCrashKit.class);
        if(crashKit != null) {
            crashKit.stop();
            ApmLog.i(TAG, "stop crash engine success");
        }

        // 3. stop Cub Engine
        ApmLog.i(TAG, "stop cub engine.");
            ActionIdManager.getInstance().stop();

        // 4. stop Anr Engine
            ApmLog.i(TAG, "stop anr engine.");
            AnrStateHolder.getInstance().stop();

        //5. stop dns check engine
            ApmLog.i(TAG, "stop hijack check engine.");
            DnsEngine.getInstance().stop();

        //6 stop hans check engine
        ApmLog.i(TAG, "stop hans check engine.");
        DnsEngine.getInstance().stopDetector();

        //7 stop report engine
        ApmLog.i(TAG, "stop report engine.");
        ApmDataReporter.getInstance().stop();

        //8 stop httprequest collect engine
        ApmLog.i(TAG, "stop http request collect engine.");
        WsHttpCollectEngine.getInstance().stop();

        //9 stop Diagnosis engine
        ApmLog.i(TAG, "stop Diagnosis engine.");
        DiagnosisManager.InstanceHolder.get().stopDiagnosis();

        //10 stop acc
        ApmLog.i(TAG, "stop ACC.");
        ProxyRouter.getInstance().stop();

        //11 stop ipdispatch
        ApmLog.i(TAG, "stop IpDispatch engine.");
        DispatchManager.getInstance().stop();
    }

    /**
     * Registers the crash kit only when none exists. crashTrackMaxCount becomes the maximum count
     * of tracked crashes.
     */
    private void startCrashEngine(int crashTrackMaxCount) {
        // Registration is attempted only when no crash kit exists. A result of -2 is treated as
        // already registered and only warned about.
        MUFCrashKit crashKit = MUFEngine.getKit(MUFCrashKit.class);
        if(crashKit == null) {
            MUFCrashConfig crashConfig = new MUFCrashConfig();
            crashConfig.crashTrackMaxCount = crashTrackMaxCount;
            int re = MUFEngine.registKit(application, MUFCrashKit.class, crashConfig);
            if(re == 0) {
                ApmLog.i(TAG, "register crash engine success");
            } else if(re == -2) {
                ApmLog.w(TAG, "register crash engine, no need regist again: " + String.valueOf(re));
            } else {
                ApmLog.e(TAG, "register crash engine failed : " + String.valueOf(re));
            }
        }

        // The kit is looked up again whatever registration returned. It starts if present;
        // otherwise the failure is only logged and applyConfig carries on.
        crashKit = MUFEngine.getKit(MUFCrashKit.class);
        if(crashKit == null) {
            ApmLog.e(TAG, "start crash engine failed: not found crashKit. ");
        } else {
            crashKit.start();
            ApmLog.i(TAG, "start crash engine success");
        }
    }

    private static void stopCrashEngine() {
        // Does the same as the first step of stop2, and does nothing when no crash kit is
        // registered.
        MUFCrashKit crashKit = MUFEngine.getKit(MUFCrashKit.class);
        if(crashKit != null) {
            crashKit.stop();
            ApmLog.i(TAG, "stop crash engine success");
        }
    }

    /**
     * Step is 0 for kit or authentication failures, 1 for config load failure, and 2 for process,
     * disabled or sampling rejections. The app is notified last, after the state is IDLE, so a
     * start2 it issues in response is accepted.
     */
    final void onStartFailed(int step, int errorCode, String errorDesc) {
        ApmCore.getInstance().switches.resetSwitches();
        AgentState.getInstance().stop();
        state = State.IDLE;
        ApmCore.getInstance().notifyError(step, errorCode, errorDesc);
    }
}
