/*
 * Holds the SDK's process-wide engine state: one published instance whose application context,
 * user data, kit records and authentication result are read through static accessors. init
 * prepares paths, user data and log levels, and on its first run per instance it starts background
 * logging and activity hooking, initialises the router and auth controller, and schedules a
 * once-per-second update. setAppKey2 stores the credentials once and starts an authentication
 * check. applyConfig accepts the first auth result after start or after reauth2 and forwards it to
 * the kits. registerKit creates kits, records their versions and gives the stored auth result to
 * kits registered after authentication.
 */
package com.alberio.muf.auth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.alberio.muf.MUFKit;
import com.alberio.muf.MUFKitConfig;
import com.alberio.muf.MUFLogLevel;
import com.alberio.muf.Utils;
import com.alberio.muf.deviceid.DeviceIdHelper;
import com.alberio.muf.logging.MUFLog2;
import com.alberio.muf.server.auth.AuthResult;
import com.alberio.muf.plugin.ModuleAnnotation;
import com.alberio.muf.plugin.PluginHelper;
import com.alberio.muf.thread.NamedThreadFactory;
import com.alberio.muf.thread.ThreadManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class MufEngine {
    /**
     * Captured once when the class loads and exposed through getStartTime.
     */
    private static final long startTime = System.currentTimeMillis();
    protected static AtomicReference<String> uuid = new AtomicReference<>("");
    /**
     * Generated once per class load, so every caller in the same process sees the same uppercase
     * session id.
     */
    private static final String sessionId = UUID.randomUUID().toString().toUpperCase();
    public final static AtomicBoolean isCrashed = new AtomicBoolean(false);
    public static AtomicReference<String> customId = new AtomicReference<>("");
    public static AtomicReference<String> customInfo = new AtomicReference<>("");
    /**
     * Static accessors treat a null instance as "engine not started", then log and return null,
     * false or nothing.
     */
    @SuppressLint("StaticFieldLeak")
    public static volatile MufEngine instance;
    protected AtomicBoolean debugMode = new AtomicBoolean(false);
    protected volatile MUFLogLevel logLevel = MUFLogLevel.DEBUG;
    private final AtomicBoolean initStarted = new AtomicBoolean(false);
    /**
     * Keyed by the kit's simple class name. An entry is stored before the kit is created, so its
     * version stays null until creation succeeds.
     */
    private final Map<String, KitInfo> kitInfos = new ConcurrentHashMap<>();
    /**
     * 正在注册中的组件
     */
    private final AtomicReference<Class<? extends MUFKit>> pendingKitClass = new AtomicReference<>();
    /**
     * Always the application context, so holding it statically does not pin an Activity.
     */
    private final Context appContext;
    private final AtomicReference<UserData> userData = new AtomicReference<>();
    private final AtomicBoolean authenticated = new AtomicBoolean(false);
    /**
     * Holds the auth result accepted by applyConfig and is replayed to kits registered after
     * authentication.
     */
    private final AtomicReference<AuthResult> responseConfig = new AtomicReference<>();
    private final AtomicBoolean serverOk = new AtomicBoolean(false);

    /**
     * 构造
     *
     * @param context 上下文
     */
    public MufEngine(Context context) {
        appContext = context.getApplicationContext();
    }

    static String getMarker() {
        if (startTime < 0) {
            return "aEex";
        } else {
            return "xDx";
        }
    }

    public static boolean isInit() {
        return instance != null;
    }

    /**
     * The user data and log-level steps run on every call. The initStarted flag lets only the
     * first call start the background work, the router, the auth controller and the schedule.
     */
    protected void init(final Context context) {
        MUFLog2.logInfoForever("MUF Engine init start");
        PathManager.initPaths(context);
        MUFLog2.logInfoForever("MUF Engine init UserData 1/5");
        UserData ud = new UserData(context);
        this.userData.set(ud);
        MUFLog2.logInfoForever("MUF Engine init LogLevel 2/5");
        MufConfig.logLevel.set(AuthResult.getLogLevel());
        MufConfig.reportLogLevel.set(MufConfig.logLevel.get());
        MUFLog2.logInfo("log CUR_LOG_LEVEL " + MufConfig.logLevel);
        // A repeat call stops here, after refreshing the user data and log levels.
        if (this.initStarted.get()) {
            return;
        }
        this.initStarted.set(true);
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                logPackageInfo();
                logDeviceInfo();
                checkPermissions(context);
                // Lifecycle callbacks and window wrapping are done on the main thread, after the
                // package, device and permission logging on the worker thread.
                ThreadManager.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        ActivityHook activityHook = new ActivityHook();
                        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(activityHook);
                        // Activities created before registration get no lifecycle callback, so the
                        // activity already in front is wrapped directly.
                        Activity activity = Utils.getCurrentActivity();
                        if (null != activity) {
                            activityHook.wrapWindow(activity);
                        }
                    }
                });
            }
        });
        MUFLog2.logInfoForever("MUF Engine init Router 3/5");
        KitRouter.getInstance().init();

        MUFLog2.logInfoForever("MUF Engine init EventControlCenter 4/5");
        AuthController.getInstance();

        MUFLog2.logInfoForever("MUF Engine init Schedule 5/5");
        startSchedule();
        MUFLog2.logInfoWithTag("MUF", "Engine init successful");
        MUFLog2.logInDebug("MUF Engine init end");
    }

    private void startSchedule() {
        // A single named thread runs UpdateTask at once and then every second. This executor is
        // created on each startSchedule call and is not kept in a field.
        ScheduledThreadPoolExecutor threadPoolExecutor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("MUF-Schedule"));
        threadPoolExecutor.scheduleAtFixedRate(new UpdateTask(), 0, 1, TimeUnit.SECONDS);
    }

    AtomicReference<String> appKey = new AtomicReference<>("");
    AtomicReference<String> appSecret = new AtomicReference<>("");
    AtomicBoolean keySet = new AtomicBoolean(false);

    /**
     * Accepts credentials only while both stored values are empty, so only the first call takes
     * effect. It then runs AuthController.checkAuth on a new maximum-priority thread without
     * waiting for it.
     */
    public void setAppKey2(String appKey, String appSecret) {
        if (TextUtils.isEmpty(this.appKey.get()) && TextUtils.isEmpty(this.appSecret.get())) {
            this.appKey.set(appKey);
            this.appSecret.set(appSecret);
            keySet.set(true);
            Thread authUpdate = new Thread(new Runnable() {
                @Override
                public void run() {
                    MUFLog2.logDebug("start authUpdate");
                    AuthController.getInstance().checkAuth();
                }
            });
            authUpdate.setPriority(Thread.MAX_PRIORITY);
            authUpdate.start();
        } else {
            MUFLog2.logError("setAppKey error, the key is already set.");
        }
    }

    /**
     * Fails with false unless both key and secret were set earlier. A successful reauth clears
     * authenticated so that applyConfig will accept the next auth result.
     */
    public boolean reauth2() {
        if (TextUtils.isEmpty(this.appKey.get()) || TextUtils.isEmpty(this.appSecret.get())) {
            MUFLog2.logError("reauth error, the key or secret is null. Please setAppKey first.");
            return false;
        }
        boolean reauth = AuthController.getInstance().reauth();
        if (reauth) {
            authenticated.set(false);
        }
        return reauth;
    }

    private void logPackageInfo() {
        List<String> strings = new ArrayList<>();
        strings.add("GIT_SHA 61afd41");
        strings.add("BUILD_TIME 2108131930");
        strings.add("BUILD_TYPE release");
        strings.add("VERSION_NAME 2.8.1");
        MUFLog2.logInfoList("PackageInfo", strings);
    }

    private void logDeviceInfo() {
        List<String> infos = new ArrayList<>();
        // From Lollipop on, the first entry of SUPPORTED_ABIS is the preferred ABI. Older releases
        // only provide CPU_ABI.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            infos.add("CPU " + android.os.Build.SUPPORTED_ABIS[0]);
        } else {
            infos.add("CPU " + android.os.Build.CPU_ABI);
        }
        infos.add("BOARD " + android.os.Build.BOARD);
        infos.add("DEVICE " + android.os.Build.DEVICE);
        infos.add("MANUFACTURER " + android.os.Build.MANUFACTURER);
        infos.add("MODEL " + android.os.Build.MODEL);
        infos.add("BRAND " + android.os.Build.BRAND);
        infos.add("VERSION " + android.os.Build.VERSION.RELEASE);
        MUFLog2.logInDebug("DeviceInfo", infos);
    }

    private void checkPermissions(Context context) {
        List<String> missing = new ArrayList<>();
        // Each required permission that is not granted becomes one warning line. Nothing is logged
        // when all are granted.
        for (String permission : MufConfig.REQUIRED_PERMISSIONS) {
            if (!Utils.checkPermission(context, permission)) {
                missing.add("缺少权限：" + permission + " 如不需要，请忽略。");
            }
        }
        if (missing.size() > 0) {
            MUFLog2.logWarningList("PermissionInfo", missing);
        }
    }

    public static boolean isAuth() {
        if (instance == null) {
            return false;
        }
        return instance.authenticated.get();
    }

    /**
     * Returns -1 for a null class or a failed creation, -2 if the class is already registered, and
     * 0 on success.
     */
    public int registerKit(Context context, Class<? extends MUFKit> kitClass, MUFKitConfig kitConfig) {

        if (null == kitClass) {
            return -1;
        }
        if (KitManager.getInstance().isContainsKit(kitClass)) {
            pendingKitClass.set(null);
            return -2; // 已经注册过这个组件
        }
        String name = kitClass.getSimpleName();
        // Published while KitFactory.createKit runs, so isContainsKit and getKitClsList already
        // report the kit during its own construction.
        pendingKitClass.set(kitClass);
        KitInfo kitInfo = new KitInfo();
        kitInfo.name = name;
        kitInfos.put(name, kitInfo);

        MUFKit mufKit = KitFactory.createKit(context, kitClass, kitConfig);
        pendingKitClass.set(null);
        if (null == mufKit) {
            // The placeholder entry put before creation is dropped, so a failed kit leaves no
            // version record.
            kitInfos.remove(name);
            return -1;
        }
        try {
            // A kit whose getVersion is empty or throws is recorded as "unknown".
            kitInfo.version = TextUtils.isEmpty(mufKit.getVersion()) ?
                    "unknown" : mufKit.getVersion();
        } catch (Exception e) {
            kitInfo.version = "unknown";
        }
        kitInfos.put(name, kitInfo);
        KitManager.getInstance().addKit(kitClass, mufKit);
        KitRouter.getInstance().registerRouter(mufKit);

        MUFLog2.logInfoForever("register " + name + " success");
        // A kit registered after authentication missed dispatchAuthResponses, so it gets the
        // stored result on its own.
        if (authenticated.get()) {
            KitManager.getInstance().handleAuthResponse(responseConfig.get(), kitClass, mufKit);
        }
        ModuleAnnotation annotation = kitClass.getAnnotation(ModuleAnnotation.class);
        if (null != annotation) {
            // The lock keeps the scan and the replacement consistent with other code that locks
            // PluginHelper.class. Only the first library whose crash value equals the annotation
            // value is handled, and its kitSoMap entry is renamed to this kit only when it still
            // reads "unknown".
            synchronized (PluginHelper.class) {
                for (String soName : PluginHelper.kitSoCrashValue.keySet()) {
                    String value = PluginHelper.kitSoCrashValue.get(soName);
                    if (null == value) {
                        continue;
                    }
                    if (!annotation.value().contentEquals(value)) {
                        continue;
                    }
                    String soMapInfo = PluginHelper.kitSoMap.get(soName);
                    if (null != soMapInfo) {
                        if (soMapInfo.contentEquals("unknown")) {
                            PluginHelper.kitSoMap.remove(soName);
                            PluginHelper.kitSoMap.put(soName, name);
                            MUFLog2.logInfoForever("PluginHelper add " + soName + " to " + name);
                        }
                    }
                    break;
                }
            }
        }


        return 0;
    }

    /**
     * Returns null until applyConfig has stored a result.
     */
    static AuthResult getResponseConfig() {
        if (instance == null || instance.appContext == null) {
            Log.e("MUF", "please register kit first");
            return null;
        }
        return instance.responseConfig.get();
    }

    /**
     * The unchecked cast trusts KitManager to map each class to an instance of that class.
     */
    @SuppressWarnings("unchecked")
    public static <T extends MUFKit> T getKit(Class<T> kitClass) {
        if (null == kitClass) {
            return null;
        }
        if (instance == null || instance.appContext == null) {
            Log.e("MUF", "please register kit first");
            return null;
        }
        return (T) KitManager.getInstance().getKit(kitClass);
    }

    @SuppressWarnings("unchecked")
    public static <T extends MUFKit> T getKit(String kitName) {
        if (TextUtils.isEmpty(kitName)) {
            return null;
        }
        if (instance == null || instance.appContext == null) {
            Log.e("MUF", "please register kit first");
            return null;
        }
        return (T) KitManager.getInstance().getKit(kitName);
    }

    public static Context getContext() {
        if (instance == null || instance.appContext == null) {
            Log.e("MUF", "please register kit first");
            return null;
        }
        return instance.appContext;
    }

    public static UserData getUserData() {
        if (instance == null || instance.appContext == null) {
            Log.e("MUF", "please register kit first");
            return null;
        }
        return instance.userData.get();
    }

    public static boolean isEnable() {
        return instance != null && instance.appContext != null;
    }

    public static boolean isContainsKit(Class<? extends MUFKit> kitClass) {
        if (kitClass == null) {
            return false;
        }
        if (instance == null || instance.appContext == null) {
            return false;
        }
        // True also for the class now being created, because pendingKitClass is checked as well as
        // the registry.
        if (KitManager.getInstance().isContainsKit(kitClass) || instance.pendingKitClass.get() == kitClass) {
            return true;
        }
        return false;
    }

    /**
     * Matches on the fully qualified name, both in the registry and against the class now being
     * created.
     */
    public static boolean isContainsKit(String kitFullClsName) {
        if (instance == null || instance.appContext == null) {
            return false;
        }
        if (KitManager.getInstance().isContainsKitFullName(kitFullClsName)) {
            return true;
        }
        if (instance.pendingKitClass.get() != null) {
            if (instance.pendingKitClass.get().getName().contentEquals(kitFullClsName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first result after start, or after reauth2 clears the flag, is applied. Later calls
     * return without dispatching.
     */
    static void applyConfig(@NonNull AuthResult authResult) {
        if (instance == null) {
            Log.e("MUF", "please register kit first");
            return;
        }
        if (instance.authenticated.get()) { // 只更新一次
            return;
        }
        instance.authenticated.set(true);
        instance.responseConfig.set(authResult);
        // Server status counts as good only for codes 0 and 1.
        instance.serverOk.set(authResult.code == 0 || authResult.code == 1);
        // Without a logConfig, the log settings keep their current values. Authentication is still
        // marked and the result is still dispatched.
        if (authResult.config != null && authResult.config.logConfig != null) {
            MufConfig.serverLogControl.set(authResult.config.debugEnabled);

            // valueOf(int) maps a number outside 0..4 to WARN.
            MufConfig.reportLogLevel.set(MUFLogLevel.valueOf(authResult.config.logConfig.debugLogLevel));
            // In debug mode the local log control and level are kept, and only the report level
            // follows the server.
            if (!instance.debugMode.get()) {
                // Assigns the serverLogControl object itself, so later changes to serverLogControl
                // also change logControl.
                MufConfig.logControl = MufConfig.serverLogControl;
                MufConfig.logLevel.set(MufConfig.reportLogLevel.get());
            }
            MUFLog2.logInfoForever("log limit " + MufConfig.logLevel.get());

            MufConfig.logLevelSetting = authResult.config.logConfig.maxFileCount;
            MufConfig.uploadUrl = authResult.config.logConfig.address;
        }
        KitManager.getInstance().dispatchAuthResponses(authResult);
    }

    /**
     * In debug mode, records for the methods "muf-debug" and "muf-access" are dropped and false is
     * returned. Everything else goes to AuthController with the engine's context.
     */
    public static boolean addDataToReport(String kitName, String methodArea, String method,
                                          String param, boolean ignoreAB, boolean immediately) {
        if (instance == null) {
            Log.e("MUF", "please register kit first");
            return false;
        }
        if (instance.debugMode.get()) {
            if ("muf-debug".equals(method) ||
                    "muf-access".equals(method)) {
                return false;
            }
        }
        return AuthController.getInstance()
                .addToReport(kitName, methodArea, method, param, ignoreAB, immediately,
                        MufEngine.getContext()
                );
    }

    static boolean reportWithMap(HashMap<String, Object> params, String defaultLevel) {
        if (instance == null) {
            Log.e("MUF", "please register kit first");
            return false;
        }
        // The debug flag is passed along so that AuthController can handle map reports the same
        // way. A null defaultLevel comes from the public overload.
        return AuthController.getInstance().addReportMap(instance.debugMode.get(), params, defaultLevel);
    }

    public static boolean addDataToReport(HashMap<String, Object> params) {
        return reportWithMap(params, null);
    }


    public static void addToDelete(String baasApi) {
        // An empty msgId is used when the caller has none.
        addToDelete(baasApi, "");
    }

    public static void addToDelete(String baasApi, String msgId) {
        if (instance == null) {
            Log.e("MUF", "please register kit first");
            return;
        }
        AuthController.getInstance().addToDelete(baasApi, msgId);
    }

    public static Map<String, KitInfo> getKitData() {
        if (instance == null) {
            Log.e("MUF", "please register kit first");
            return null;
        }
        // Returns the live concurrent map, not a copy, so callers see later registrations.
        return instance.kitInfos;
    }

    public static List<Class<? extends MUFKit>> getKitClsList() {
        if (instance == null) {
            Log.e("MUF", "please register kit first");
            return null;
        }
        // A copy of the registered classes, with the class now being created appended when there
        // is one.
        final List<Class<? extends MUFKit>> kitList = new ArrayList<>(KitManager.getInstance().getKitClasses());
        if (instance.pendingKitClass.get() != null) {
            kitList.add(instance.pendingKitClass.get());
        }
        return kitList;
    }

    /**
     * Non-static inner class, so each record keeps a reference to its engine.
     */
    class KitInfo {
        public String name;
        public String version;

    }

    public static long getStartTime() {
        return startTime;
    }

    @Override
    protected void finalize() {
        System.out.println("in finalize");
    }

    /**
     * "MUF" gives the SDK's fixed version. "APP" gives the host app version, first from the engine
     * context and then from an Application found by reflection when that is null. Any other name
     * is looked up in kitInfos, and "unknown" is the fallback.
     */
    public static String getKitVersion(String kitName) {
        if (TextUtils.isEmpty(kitName)) {
            return "unknown";
        }
        if ("MUF".equals(kitName)) {
            return "2.8.1";
        }
        if ("APP".equals(kitName)) {
            try {
                return Utils.getAppVersion(Utils.requireNonNull(MufEngine.getContext()));
            } catch (NullPointerException noe) {
                noe.printStackTrace();
                try {
                    return Utils.getAppVersion(Utils.requireNonNull(Utils.getApplicationByReflection()));
                } catch (NullPointerException noe2) {
                    noe2.printStackTrace();
                    return "unknown";
                }
            }
        }
        Map<String, MufEngine.KitInfo> kitInfoMap = getKitData();
        if (kitInfoMap == null) {
            return "unknown";
        }
        if (kitInfoMap.containsKey(kitName)) {
            MufEngine.KitInfo kitInfo = kitInfoMap.get(kitName);
            if (kitInfo != null) {
                // Can be null while that kit's creation is still in progress.
                return kitInfo.version;
            }
        }
        return "unknown";
    }

    /**
     * Any Throwable is caught and logged because scheduleAtFixedRate cancels all later runs once a
     * task throws.
     */
    static class UpdateTask implements Runnable {
        private UpdateTask() {
        }

        @Override
        public void run() {
            try {
                AuthController.getInstance().update();
            } catch (Throwable e) {
                MUFLog2.logErrorStackTrace(e);
            }
        }
    }

    public static String getSessionId() {
        return sessionId;
    }

    /**
     * A non-empty stored uuid wins. Otherwise the id comes from DeviceIdHelper with "unknown" as
     * its default, and that result is not stored back into uuid.
     */
    public static String getUuid(Context context) {
        String gu = uuid.get();
        if (!TextUtils.isEmpty(gu)) {
            return gu;
        }
        return DeviceIdHelper.getGuid(context, "unknown");
    }

    /**
     * Builds "name:version" pairs joined by commas, in the map's iteration order rather than
     * registration order. Example: kits A 1.0 and B 2.0 give ",A:1.0,B:2.0", and removing the
     * leading comma leaves "A:1.0,B:2.0". With no kits the result is "".
     */
    public static String getKitArrayStr() {
        Map<String, KitInfo> kitInfoMap = getKitData();
        StringBuilder v = new StringBuilder();
        if (kitInfoMap != null) {
            for (Map.Entry<String, KitInfo> entry : kitInfoMap.entrySet()) {
                KitInfo ki = entry.getValue();
                v.append(",");
                v.append(ki.name);
                v.append(":");
                v.append(ki.version);
            }
            if (kitInfoMap.size() > 0) {
                v.deleteCharAt(0);
            }
        }
        return v.toString();
    }

    public static String getCustomId() {
        return customId.get();
    }

    public static String getCustomInfo() {
        return customInfo.get();
    }
}
