/*
 * Catches Java and native crashes, writes each one as a JSON log file and passes it to the
 * inherited report(). The constructor settles the config and queues CrashStarter on the shared
 * pool; that task checks for the two native libraries, registers a CrashListener and sets ready
 * only on a zero result, which start() requires. Both callbacks pass through the enabled flag and
 * the engine-wide isCrashed flag, so only the first crash is handled. A handled crash stops action
 * tracking, messages the APM kit, attributes the crash to a library and kit, then saves and
 * reports it.
 */
package com.alberio.muf;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import com.alberio.muf.auth.ActionCache;
import com.alberio.muf.auth.HashUtils;
import com.alberio.muf.auth.MufConfig;
import com.alberio.muf.auth.MufEngine;
import com.alberio.muf.auth.PathManager;
import com.alberio.muf.crashcatch.CrashHandler;
import com.alberio.muf.crashcatch.CrashListener;
import com.alberio.muf.crashcatch.JniUtils;
import com.alberio.muf.deviceid.SystemUsage;
import com.alberio.muf.deviceid.XxteaCodec;
import com.alberio.muf.logging.MUFLog2;
import com.alberio.muf.plugin.ModuleAnnotation;
import com.alberio.muf.plugin.ModuleData;
import com.alberio.muf.plugin.PluginHelper;
import com.alberio.muf.thread.ThreadManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MUFCrashKit extends MUFKit {

    /**
     * Written before each throwable's text in printCauseChain.
     */
    private static final String CAUSED_BY_PREFIX = "Caused by: ";
    static final String TAG = "MUF.Crash";

    /**
     * File names of the kit's two native libraries; both must be present for native setup, and
     * stack lines naming them are skipped when locating the faulting library.
     */
    private static final String CRASH_SO = "libmuf-crash.so";
    private static final String UNWIND_SO = "libmuf-unwind.so";
    private final String packageName;
    private final String processName;

    /**
     * Maps class names to library names for the Java crash scan, tried before falling back to the
     * class's ModuleAnnotation.
     */
    private final ModuleData moduleData = new ModuleData();
    /**
     * Gates both crash callbacks; CrashStarter sets it to true when it runs and stop() clears it.
     */
    private final AtomicBoolean enabled = new AtomicBoolean(false);
    /**
     * Set only when CrashHandler.init returns 0; start() refuses to enable the kit until then.
     */
    private final AtomicBoolean ready = new AtomicBoolean(false);

    private final String WS_APM_KIT_CLASS = "com.alberio.apm.core.mufkit.WSAPMKit";
    /**
     * Cached result of the APM kit lookup; notifyApmKit repeats the lookup while it is false and
     * keeps a true answer.
     */
    private boolean containsApmKit;
    /**
     * Checked once at construction and sent with every crash report.
     */
    private final boolean isRoot;
    /**
     * Created only when the cub class is on the classpath; otherwise it stays null and saved logs
     * carry an empty actions array.
     */
    private ActionCache actionTracker;

    public MUFCrashKit(@NonNull Context context, MUFCrashConfig config) {
        super(context, config);
        isRoot = Utils.checkIsRoot();
        if (isRoot) {
            MUFLog2.logErrorWithTag(TAG, "This device is root.");
        }
        // prepareConfig must run before getConfig() is read below, since it is what assigns
        // mConfig; native setup is only queued here and finishes later on a pool thread.
        prepareConfig(config);
        loadNativeCrashKit();
        packageName = context.getPackageName();
        processName = Utils.getCurrentProcessName(context);
        containsApmKit = MUFEngine.isContainsKit("com.alberio.apm.core.mufkit.WSAPMKit");
        if (isContainCub()) {
            actionTracker = new ActionCache(getConfig().crashTrackMaxCount);
            actionTracker.startCollect(context);
        }
    }

    /**
     * Returns false until native setup has succeeded; after that it enables crash handling and
     * returns true.
     */
    public boolean start() {
        if (!ready.get()) {
            return false;
        }
        enabled.set(true);
        return true;
    }

    /**
     * Turns crash handling off; both callbacks return early while enabled is false.
     */
    public boolean stop() {
        enabled.set(false);
        return false;
    }

    /**
     * Chooses the crash log directory: a null config is replaced by a new one on the default crash
     * dir, an empty path falls back to that dir, and any other path is normalised, created if
     * needed and kept only when writable. Doubled slashes are collapsed in one pass, so "a///b"
     * becomes "a//b". The fallback dir is used without being checked.
     */
    private void prepareConfig(MUFCrashConfig config) {
        if (null == config) {
            config = new MUFCrashConfig();
            config.crashLogPath = PathManager.getCrashDir();
        }
        if (TextUtils.isEmpty(config.crashLogPath)) {
            MUFLog2.logWarningWithTag(TAG, "crash path " + config.crashLogPath + " not an available path.");
            config.crashLogPath = PathManager.getCrashDir();
            MUFLog2.logInfoWithTag(TAG, "use crash path" + config.crashLogPath);
        } else {
            // 清除path中的重复符号
            config.crashLogPath = config.crashLogPath.replaceAll("//", "/");
            File file = new File(config.crashLogPath);
            if (!file.exists()) {
                boolean result = file.mkdirs();
                if (!result) {
                    MUFLog2.logErrorWithTag(TAG, "mkdirs error, path :" + config.crashLogPath);
                }
            }
            // A failed mkdirs is only logged; this writability check is what decides whether the
            // path is replaced.
            if (!file.canWrite()) {
                MUFLog2.logWarningWithTag(TAG, "crash path " + config.crashLogPath + " not an available path.");
                config.crashLogPath = PathManager.getCrashDir();
                MUFLog2.logInfoWithTag(TAG, "use crash path " + config.crashLogPath);
            }
        }

        // From here on getConfig() returns this adjusted config.
        mConfig = config;
    }

    @Override
    public MUFCrashConfig getConfig() {
        return (MUFCrashConfig) mConfig;
    }

    /**
     * Runs native setup on the shared pool so the constructor does not wait for library checks and
     * handler registration.
     */
    private void loadNativeCrashKit() {
        ThreadManager.getInstance().execute(new CrashStarter(this));
    }

    /**
     * Holds the kit only weakly so the queued task and the listener it registers do not keep the
     * kit reachable; every use re-reads the reference and stops once it is cleared.
     */
    static class CrashStarter implements Runnable {
        private final WeakReference<MUFCrashKit> kitRef;

        private CrashStarter(MUFCrashKit crashKit) {
            kitRef = new WeakReference<MUFCrashKit>(crashKit);
        }

        @Override
        public void run() {
            if (null == kitRef.get()) {
                return;
            }
            // Enables handling as soon as setup starts, before start() is called and even if setup
            // fails further down.
            kitRef.get().enabled.set(true);
            Context context = kitRef.get().getContext();
            Map<String, String> kitSoMap = PluginHelper.kitSoMap;
            assert kitSoMap != null;
            // Both libraries must exist; the map entries registered here let saveNativeCrash
            // attribute a crashing library to the SDK or to the app. If either is missing, ready
            // stays false and start() keeps returning false.
            if (Utils.checkSoExist(context, CRASH_SO) && Utils.checkSoExist(context, UNWIND_SO)) {
                kitSoMap.put(CRASH_SO, "MUF");
                kitSoMap.put(UNWIND_SO, "MUF");
                kitSoMap.put("libBugly.so", "APP");
            } else {
                kitRef.get().logCrashMessage("MUFCrashKit start error: so not exist");
                return;
            }
            //register crash listener
            int result = CrashHandler.init(context, new CrashListener() {
                @Override
                public void onNativeCrash(String stack) {
                    if (null == kitRef.get()) {
                        return;
                    }
                    if (!kitRef.get().enabled.get()) {
                        return;
                    }
                    //防止重复检测到多个线程的崩溃
                    // Set in the same step as the check, so crashes seen later on other threads
                    // return early; only the first crash is saved.
                    if (!MufEngine.isCrashed.compareAndSet(false, true)) {
                        return;
                    }
                    // Action collection is stopped and the APM kit told before analysis begins;
                    // the analysis itself runs on a pool thread.
                    kitRef.get().notifyApmKit();
                    kitRef.get().handleNativeCrash(stack);
                }

                @Override
                public void onUncaughtException(Thread thread, Throwable ex) {
                    if (null == kitRef.get()) {
                        return;
                    }
                    if (!kitRef.get().enabled.get()) {
                        return;
                    }
                    //防止重复检测到多个线程的崩溃
                    if (!MufEngine.isCrashed.compareAndSet(false, true)) {
                        // This is the same flag the native callback sets, so whichever kind of
                        // crash arrives first is the only one handled.
                        return;
                    }
                    kitRef.get().notifyApmKit();
                    kitRef.get().handleJavaCrash(thread, ex);
                }

                @Override
                public void onLog(String message) {
                    MUFLog2.logDebug(TAG, message);
                }
            }, true, ThreadManager.getInstance().commonExecutor);
            // Only a result of 0 marks the kit ready and records the ABI; the result is logged
            // either way.
            if (0 == result) {
                kitRef.get().ready.set(true);
                Utils.setAbi(JniUtils.getABI());
            }
            kitRef.get().logCrashMessage("MUFCrashKit start result: " + result);
        }
    }

    /**
     * Stops action collection first so no further actions are recorded after the crash. If the APM
     * kit is present, sends it a JSON message naming this kit as sender, the APM kit as receiver,
     * msgID "0" and data.state "1"; any failure, including the APM class not loading, is printed
     * and dropped.
     */
    private void notifyApmKit() {
        if (isContainCub() && actionTracker != null) {
            actionTracker.stopCollect();
        }
        if (!containsApmKit) {
            containsApmKit = MUFEngine.isContainsKit(WS_APM_KIT_CLASS);
            if (!containsApmKit) return;
        }
        JSONObject sendObj = new JSONObject();
        try {
            Class clazz = Class.forName(WS_APM_KIT_CLASS);
            sendObj.put("fromKit", this.getClass().getSimpleName());
            sendObj.put("toKit", clazz.getSimpleName());
            sendObj.put("timestamp", System.currentTimeMillis());
            sendObj.put("msgID", "0");
            JSONObject dataObj = new JSONObject();
            dataObj.put("state", "1");
            sendObj.put("data", dataObj);
            this.sendMsg(sendObj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Captures the time on the pool thread, removes the handler's own frame from the stack, then
     * saves and reports it.
     */
    private void handleNativeCrash(final String stack) {
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                long crashTime = System.currentTimeMillis();
                String filteredStack = filterNativeStack(stack);
                logCrashMessage("onNdkCrash : " + filteredStack);
                saveNativeCrash(filteredStack, crashTime);
            }
        });
    }

    /**
     * Builds the full stack text, then walks every frame of the throwable and its causes to
     * attribute the crash. The first frame whose kit resolves to something other than "unknown"
     * fixes kitName and later frames are skipped; libName holds the library of the last frame
     * tried. An error during the scan is logged, and the finally block still logs and saves
     * whatever was found.
     */
    private void handleJavaCrash(final Thread thread, final Throwable ex) {
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                MUFLog2.logInfoWithTag(TAG, "analyseJavaCrash");
                final long time = System.currentTimeMillis();
                final String stackTrace;
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                // Identity-based set, so cycle detection in printCauseChain compares throwable
                // instances rather than equals().
                Set<Throwable> dejaVu = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
                printCauseChain(ex, pw, dejaVu);
                pw.close(); // Flush and close the PrintWriter
                stackTrace = sw.toString(); // Stack trace as a String
                final Throwable throwable = ex;
                String kitName = "unknown";
                String libName = "unknown";
                // Without the engine's kit class list the task returns here, before anything is
                // logged or saved.
                if (MufEngine.getKitClsList() == null) {
                    return;
                }
                try {
                    Throwable tmp = throwable;
                    while (null != tmp) {
                        final StackTraceElement[] stack = tmp.getStackTrace();
                        for (StackTraceElement element : stack) {
                            final String clsName = element.getClassName();
                            if (TextUtils.isEmpty(clsName) || !kitName.equals("unknown")) {
                                continue;
                            }
                            // The mapping is tried first; a class without one must carry
                            // ModuleAnnotation to count, and PluginHelper's own annotation is
                            // ignored. If Class.forName throws, control jumps to the catch and the
                            // scan ends.
                            String moduleValue = moduleData.getModuleValue(clsName, packageName);
                            if (TextUtils.isEmpty(moduleValue)) {
                                Class cls = Class.forName(clsName);
                                ModuleAnnotation annotation = (ModuleAnnotation) cls.getAnnotation(ModuleAnnotation.class);
                                if (null != annotation && !cls.equals(PluginHelper.class)) {
                                    libName = annotation.value();
                                } else {
                                    continue;
                                }
                            } else {
                                libName = moduleValue;
                            }
                            kitName = getKitNameForClass(clsName, libName);
                            if (!"unknown".contentEquals(kitName)) {
                                MUFLog2.logErrorWithTag(TAG, "getKitNameForClass " + kitName);
                            }
                        }
                        tmp = tmp.getCause();
                    }
                } catch (Throwable io) {
                    MUFLog2.logErrorWithTag(TAG, "analyseJavaCrash Throwable " + io.toString());
                } finally {
                    MUFLog2.logErrorWithTag(TAG, "----------------------- MUF CrashKit -----------------------");
                    List<String> details = new ArrayList<>();
                    details.add("库 " + "【" + libName + "】");
                    details.add("模块" + "【" + kitName + "】");
                    details.add("崩溃线程" + "【" + (thread != null ? thread.getName() : "") + "】 " + thread.toString());
                    details.add("Java堆栈" + "\n" + stackTrace);
                    MUFLog2.logErrorListWithTag(TAG, "捕获崩溃信息", details);
                    MUFLog2.logErrorWithTag(TAG, "------------------------------------------------------------");
                    // Saved in finally so a failed scan still produces a log file, with "unknown"
                    // for whatever was not resolved.
                    saveJavaCrash(stackTrace, kitName, libName, time, thread);
                }
            }
        });
    }

    /**
     * Wraps the message between separator lines at info level.
     */
    private void logCrashMessage(String message) {
        MUFLog2.logInfoWithTag(TAG, "----------------------- MUF CrashKit -----------------------");
        MUFLog2.logInfoWithTag(TAG, message);
        MUFLog2.logInfoWithTag(TAG, "------------------------------------------------------------");
    }

    /**
     * Returns the first library named by a stack line that is not a system or runtime frame, not
     * the unwind library, not a crash-library line with function=nil or with neither "function="
     * nor parentheses, and not an app-side library line lacking "function="; "APP" when no line
     * yields a name. For example module=/data/app/lib/libfoo.so function=bar gives "libfoo.so".
     */
    private static String getNativeCrashLib(String crash) {
        String[] splits = crash.split("\n");
        for (String lineStr : splits) {
            if (lineStr.contains("/system/lib") || lineStr.contains("libc.so") || lineStr.contains("libart.so")
                    || lineStr.contains("libsigchain.so") || lineStr.contains(UNWIND_SO)
                    || (lineStr.contains(CRASH_SO) && (lineStr.contains("function=nil") || !lineStr.contains("function=") && !(lineStr.contains("(") && lineStr.contains(")"))))
                    || (lineStr.contains("libBugly.so") && !lineStr.contains("function="))) {
                continue;
            }
            final String libname = parseModuleName(lineStr);
            if (!TextUtils.isEmpty(libname)) {
                return libname;
            }
        }
        return "APP";
    }

    private Class<?> getClassFromStackLine(String line) {
        if (TextUtils.isEmpty(line)) {
            return null;
        }

        line = line.trim();
        if (!(line.contains("at ") && !line.startsWith("at java.lang.")
                && !line.startsWith("at android.") && !line.startsWith("at com.android."))) {
            return null;
        }
        line = line.replace("at ", "");
        int offset = line.indexOf("(");
        if (offset < 0) {
            return null;
        }
        String mayClass = line.substring(0, offset - 1);
        int cutOffset = mayClass.lastIndexOf(".");

        if (cutOffset < 0) {
            return null;
        }
        mayClass = mayClass.substring(0, cutOffset);

        try {
            return Class.forName(mayClass);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    private String parsePc(String crash) {
        if (!TextUtils.isEmpty(crash) && crash.contains("pc=")) {
            int start = crash.indexOf("pc=") + 3;
            int end = crash.indexOf(" ", start);
            if (start < 3 || start >= end) {
                return "";
            } else {
                return crash.substring(start, end);
            }
        }

        return "";
    }

    /**
     * Cuts the text up to and including the first ".so" and returns what follows the last "/"
     * before it, or what follows "module=" when the line has no "/". Example: "module=libfoo.so"
     * has no slash, so start is 7, end is 16 and the result is "libfoo.so".
     */
    private static String parseModuleName(String crash) {
        if (!TextUtils.isEmpty(crash) && crash.contains("module=")) {
            int end = crash.indexOf(".so") + 3;
            int start;
            // An end of 3 or less means ".so" is absent (indexOf gives -1, so end is 2) or sits at
            // position 0.
            if (end <= 3) {
                return "";
            } else if (crash.contains("/")) {
                start = crash.substring(0, end).lastIndexOf("/") + 1;
            } else {
                start = crash.substring(0, end).lastIndexOf("module=") + 7;
            }

            if (start > 0 && start < end) {
                return crash.substring(start, end);
            } else {
                return "";
            }
        }

        return "";
    }


    @Override
    public void recvMsg(String msg) {
    }

    /**
     * Computes an MD5 over time, identity and a constant suffix and logs the response only when it
     * equals sign; a mismatch is dropped without any log.
     */
    @Override
    public void onAuthResponse(Boolean isSuccess, int identity, String certification, String msg, String detailCode, long time, String sign) {
        final String md5String = HashUtils.md5String(time + "" + identity + "SIGN_KEY_PLACEHOLDER");
        if (!TextUtils.isEmpty(md5String) && md5String.equals(sign)) {
            MUFLog2.logInfoWithTag(TAG, "MUFCrashKit onAuthResponse " + isSuccess + (TextUtils.isEmpty(detailCode) ? "" : detailCode) + msg);
        }
    }

    @Override
    public String getVersion() {
        return "1.5.0";
    }

    /**
     * Drops only the first line naming the crash library with function=nil and keeps every other
     * line, then removes the trailing newline. Example: "a\nlibmuf-crash.so function=nil\nb" gives
     * "a\nb".
     */
    private String filterNativeStack(String stack) {
        final String[] splits = stack.split("\n");
        final StringBuilder sb = new StringBuilder();
        boolean isFirstLine = false;
        for (String line : splits) {
            if (line.contains(CRASH_SO) && line.contains("function=nil") && !isFirstLine) {
                isFirstLine = true;
                continue;
            }
            sb.append(line).append("\n");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Attributes the crash through kitSoMap (registered libraries map to their owner, anything
     * else to "APP"), writes {stack: Base64 text, actions: recent actions or an empty array} to
     * the log file and reports it after a successful write. exitAfterDelay runs on every path,
     * including when the file cannot be created or the write fails.
     */
    private void saveNativeCrash(String crash, long crashTime) {
        final String libName = getNativeCrashLib(crash);
        final Map<String, String> kitSoMap = PluginHelper.kitSoMap;
        assert null != kitSoMap;
        final String kitName;
        if (kitSoMap.containsKey(libName)) {
            kitName = kitSoMap.get(libName);
        } else {
            kitName = "APP";
        }
        JSONObject jsonObject = new JSONObject();
        // A JSONException only skips the remaining keys; the file is still written with what was
        // added.
        try {
            jsonObject.put("stack", Base64.encodeToString(crash.getBytes(), Base64.NO_WRAP));
            if (MUFCrashKit.isContainCub() && actionTracker != null) {
                jsonObject.put("actions", actionTracker.getRecentActions());
            } else {
                jsonObject.put("actions", new JSONArray());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // For example a dir of "/x/" and time 123 first give "/x//123_crash.log", which the
        // replace turns into "/x/123_crash.log".
        String logFilePath = getConfig().crashLogPath + "/" + crashTime + "_crash.log";
        logFilePath = logFilePath.replaceAll("//", "/");
        File file = Utils.createFile(logFilePath);
        if (null == file) {
            exitAfterDelay();
            return;
        }
        FileWriter fileWriter = null;
        try {
            // The report is made only after the content is flushed and closed; an IOException
            // skips it, but the finally block still closes the writer and schedules the exit.
            fileWriter = new FileWriter(file);
            fileWriter.write(jsonObject.toString());
            fileWriter.flush();
            fileWriter.close();
            // report
            reportCrashLog(logFilePath, getConfig().isDeleteLog, kitName, libName, true, crashTime);
        } catch (IOException e) {
            e.printStackTrace();
            MUFLog2.logErrorWithTag(TAG, "Crash -> write file error : " + e.getMessage());
        } finally {
            Utils.safeClose(fileWriter);
            exitAfterDelay();
        }
    }

    /**
     * Queues JniUtils.exitCrash on the pool after a fixed sleep; the finally block makes it run
     * even if the sleep is interrupted, with a log line before and after.
     */
    private void exitAfterDelay() {
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // 延时6s后通知native退出
                    Thread.sleep(6 * 1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                } finally {
                    MUFLog2.logInfoForeverWithTag(TAG, "exitCrash start");
                    JniUtils.exitCrash();
                    MUFLog2.logInfoForeverWithTag(TAG, "exitCrash end");
                }
            }
        });
    }

    /**
     * Same file format and path rule as saveNativeCrash, but no exit is scheduled: a file that
     * cannot be created means a silent return, and a write error is logged without reporting.
     */
    private void saveJavaCrash(String crash, String kitName, String libName, long crashTime, Thread thread) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("stack", Base64.encodeToString(crash.getBytes(), Base64.NO_WRAP));
            if (MUFCrashKit.isContainCub() && actionTracker != null) {
                jsonObject.put("actions", actionTracker.getRecentActions());
            } else {
                jsonObject.put("actions", new JSONArray());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String logFilePath = getConfig().crashLogPath + "/" + crashTime + "_crash.log";
        logFilePath = logFilePath.replaceAll("//", "/");
        File file = Utils.createFile(logFilePath);
        if (null == file) {
            return;
        }

        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(file);
            fileWriter.write(jsonObject.toString());
            fileWriter.flush();
            fileWriter.close();
            // report
            reportCrashLog(logFilePath, getConfig().isDeleteLog, kitName, libName, false, crashTime);
        } catch (IOException e) {
            e.printStackTrace();
            MUFLog2.logErrorWithTag(TAG, "Crash -> write file error : " + e.getMessage());
        } finally {
            Utils.safeClose(fileWriter);
        }
    }

    /**
     * Passes the assembled parameters to the inherited report(); filePath and isDelete travel as
     * the "filePath" and "delete" entries.
     */
    private void reportCrashLog(final String filePath, final boolean isDelete, String kitName, String libName, boolean isNative, long crashTime) {
        final HashMap<String, Object> params = buildReportParams(filePath, isDelete, kitName, libName, isNative, crashTime);
        report(params);
    }

    /**
     * "delete" carries the config's isDeleteLog flag. Without action tracking, actionId is "" and
     * startType is "-1". The uuid passes through XxteaCodec.encryptToBase64 with the app key.
     */
    private HashMap<String, Object> buildReportParams(String filePath, boolean isDelete, String kitName, String libName, boolean isNative, long crashTime) {
        final Context context = getContext();
        final HashMap<String, Object> params = new HashMap<>(22);
        params.put("url", MufConfig.uploadUrl);
        params.put("filePath", filePath);
        params.put("delete", isDelete);
        params.put("isHighLevel", Boolean.TRUE);
        params.put("packageName", packageName);
        params.put("kitName", kitName);
        params.put("libName", libName);
        // The crash time is sent as a decimal string, while delete, isNative and isRoot stay
        // booleans.
        params.put("timestamp", String.valueOf(crashTime));
        params.put("platform", Utils.getPlatformName());
        params.put("model", Utils.getModel());
        params.put("type", "muf-crash");
        params.put("codec", Utils.getCodec());
        params.put("appVersion", Utils.getAppVersion(getContext()));
        params.put("sdkVersion", "2.8.1");
        params.put("kitVersion", MufEngine.getKitVersion(kitName));
        params.put("isNative", isNative);
        params.put("abi", JniUtils.getABI());
        params.put("uuid", XxteaCodec.encryptToBase64(MufEngine.getUuid(context), MufConfig.appKey));
        params.put("isAuth", MufEngine.isAuth());
        params.put("sessionId", MufEngine.getSessionId());
        params.put("kitArray", MufEngine.getKitArrayStr());
        params.put("usedCPU", SystemUsage.getCpuUsageFromProc());
        params.put("usedMemory", SystemUsage.getMemoryUsage(context));
        params.put("isRoot", isRoot);
        params.put("networkType", Utils.getCurNetworkName(context));
        params.put("carrier", Utils.getOperators(context));
        params.put("orientation", Utils.getOrientation(context));
        params.put("processName", processName);
        params.put("customId", MufEngine.getCustomId());
        params.put("customInfo", MufEngine.getCustomInfo());
        // add action id
        if (MUFCrashKit.isContainCub() && actionTracker != null) {
            params.put("actionId", actionTracker.getLastActionId());
            params.put("startType", actionTracker.getStartupState());
        } else {
            params.put("actionId", "");
            params.put("startType", "-1");
        }
        return params;
    }

    public void testCrash() {
        JniUtils.testCrash();
    }

    /**
     * Probes the classpath on every call; true only if the cub class loads. It gates action
     * tracking in the constructor and decides whether actions and an action id go into saved logs
     * and reports.
     */
    public static boolean isContainCub() {
        try {
            Class.forName("com.alberio.apm.core.WsCub");
            return true;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }

    /**
     * Writes each throwable in the cause chain iteratively: its text, the same text after
     * CAUSED_BY_PREFIX, then one tab-indented "at" line per frame. A throwable already written
     * prints a CIRCULAR REFERENCE line and ends the walk, so a cause loop cannot repeat forever;
     * the walk also ends at a throwable with no cause.
     */
    private static void printCauseChain(Throwable ex, PrintWriter pw, Set<Throwable> dejaVu) {

        while (true) {
            if (dejaVu.contains(ex)) {
                pw.println("\t[CIRCULAR REFERENCE:" + ex + "]");
                return;
            }

            dejaVu.add(ex);
            final String exceptionTxt = ex.toString();
            // Print our stack trace
            if (!TextUtils.isEmpty(exceptionTxt)) {
                pw.println(exceptionTxt);
            }
            final StackTraceElement[] stack = ex.getStackTrace();
            if (!TextUtils.isEmpty(CAUSED_BY_PREFIX) && !TextUtils.isEmpty(exceptionTxt)) {
                pw.println(CAUSED_BY_PREFIX + exceptionTxt);
            }
            for (StackTraceElement element : stack) {
                pw.println("\tat " + element);
            }
            // Print cause, if any
            if (null != ex.getCause()) {
                ex = ex.getCause();
            } else {
                return;
            }
        }
    }

    public void testJavaCrash() {
        throw new RuntimeException("MUFCrashKit test java crash");
    }

    /**
     * True for the exact name "R", any name ending in BuildConfig, and names under android.,
     * androidx. or java.lang.; for example "com.x.BuildConfig" is true and "java.util.List" false.
     */
    private static boolean isSystemClass(String clazz) {
        return "R".equals(clazz) || clazz.endsWith("BuildConfig")
                || clazz.startsWith("android.")
                || clazz.startsWith("androidx.")
                || clazz.startsWith("java.lang.");
    }

    /**
     * 获取崩溃对应类名的模块名
     * @param clsName 类名
     * @param libName 类所在的库名
     * @return 类对应的模块名
     */
    private String getKitNameForClass(String clsName, String libName) {
        if (TextUtils.isEmpty(clsName) || isSystemClass(clsName)) {
            return "unknown";
        }
        // 如果是SDK自身的类，直接返回
        if (clsName.contains("com.alberio.muf.")) {
            return "MUF";
        } else if (clsName.contains("com.alberio.apm.")) {
            // The APM kit's simple name is read by reflection, with the literal name as the
            // fallback if the class cannot be loaded.
            try {
                Class clazz = Class.forName("com.alberio.apm.core.mufkit.WSAPMKit");
                return clazz.getSimpleName();
            } catch (Exception e) {
                e.printStackTrace();
                return "WSAPMKit";
            }
        }
        // From here the class is outside the SDK packages; a library already attributed to the SDK
        // still maps to "MUF".
        if ("MUF".equals(libName)) {
            return "MUF";
        }
        // 获取包含该类的kit名
        if (MufEngine.isContainsKit(clsName)) {
            return getSimpleClassName(clsName);
        }
        // Otherwise the first registered kit whose ModuleAnnotation names the same library wins,
        // with this crash kit reported as "MUF"; for example libName "libx" and a kit KitX
        // annotated "libx" give "KitX". With no match the crash is put down to "APP".
        final List<Class<? extends MUFKit>> kits = MufEngine.getKitClsList();
        if (kits == null) {
            return "unknown";
        }
        for (Class cls : kits) {
            ModuleAnnotation annotation = (ModuleAnnotation) cls.getAnnotation(ModuleAnnotation.class);
            if (null == annotation || !annotation.value().equals(libName)) {
                continue;
            }
            // 获取kit的别名
            if (cls.equals(MUFCrashKit.class)) {
                return "MUF";
            }
            return cls.getSimpleName();
        }
        // 没找到，判定为应用库
        return "APP";
    }

    /**
     * Returns the text after the last dot, so "a.b.Kit" gives "Kit"; a name without a dot is
     * returned whole, since lastIndexOf gives -1 and the cut starts at 0.
     */
    private String getSimpleClassName(String fullName) {
        if (TextUtils.isEmpty(fullName)) {
            return "";
        }
        int index = fullName.lastIndexOf(".") + 1;
        return fullName.substring(index);
    }
}
