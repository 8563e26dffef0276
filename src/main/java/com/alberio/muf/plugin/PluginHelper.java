/*
 * Loads native libraries through System.loadLibrary or System.load, then records which module
 * caused each load, keyed by the library's file name. A name seen for the first time goes to every
 * registered CallBack and is then classified. Before MufEngine is initialised it is filed as
 * "unknown". Otherwise the current stack is walked to caller classes carrying a non-empty
 * ModuleAnnotation, whose values are matched against "MUF", "APP" or the kit classes from
 * MufEngine. The results go into kitSoMap, and the annotation values seen go into kitSoCrashValue.
 */
package com.alberio.muf.plugin;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.alberio.muf.MUFCrashKit;
import com.alberio.muf.auth.MufEngine;
import com.alberio.muf.logging.MUFLog2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PluginHelper {
    public static volatile Map<String, String> kitSoMap = new ConcurrentHashMap<>();
    public static volatile Map<String, String> kitSoCrashValue = new ConcurrentHashMap<>();
    /**
     * Copy-on-write lets recordKitSo iterate while other threads add listeners.
     */
    private final static List<CallBack> callBacks = new CopyOnWriteArrayList<>();

    public interface CallBack {
        void onLoad(String soName);
    }

    public static void addListener(CallBack callBack) {
        // Locking the list makes the contains-then-add pair atomic, so a callback equal to one
        // already registered is not added twice.
        synchronized (callBacks) {
            if (!callBacks.contains(callBack)) {
                callBacks.add(callBack);
            }
        }
    }

    public static void loadLibrary(String name) {
        MUFLog2.logInfo("PluginHelper loadLibrary " + name);
        System.loadLibrary(name);
        // Recorded only after loading succeeds, since a throwing System.loadLibrary skips this
        // line; "foo" is recorded as "libfoo.so".
        recordLibrary(name);
    }

    @SuppressLint("UnsafeDynamicallyLoadedCode")
    public static void load(String path) {
        MUFLog2.logInfo("PluginHelper load " + path);
        System.load(path);
        recordLoadedPath(path);
    }

    private static void recordLibrary(String libraryName) {
        String name = "lib" + libraryName + ".so";
        recordKitSo(name);
    }

    private static void recordLoadedPath(String loadedPath) {
        if (TextUtils.isEmpty(loadedPath)) return;
        // Only the file name is kept, so "/some/dir/libfoo.so" and loadLibrary("foo") share the
        // key "libfoo.so".
        String fileName = new File(loadedPath.trim()).getName();
        recordKitSo(fileName);
    }

    private static void recordKitSo(String so) {
        if (TextUtils.isEmpty(so)) {
            return;
        }

        // A name already in kitSoMap is neither reported to listeners again nor reclassified.
        if (kitSoMap != null && kitSoMap.containsKey(so)) {
            return;
        }

        assert kitSoMap != null;

        for (CallBack callBack : callBacks) {
            if (callBack != null) {
                callBack.onLoad(so);
            }
        }

        if (!MufEngine.isInit()) {
            kitSoMap.put(so, "unknown");
            return;
        }

        final List kitClsList = MufEngine.getKitClsList();
        // Frames 0 to 2 are this helper chain, so the walk starts at 3; frame 3 is loadLibrary or
        // load itself, and the PluginHelper check below skips it.
        StackTraceElement[] stackArray = Thread.currentThread().getStackTrace();
        // 0 getStackTrace
        // 1 recordKitSo
        // 2 recordLibrary/recordLoadedPath
        // 3 loadLibrary/load
        for (int i = 3; i < stackArray.length; i++) { //0,1,2
            final String clazzName = stackArray[i].getClassName();
            try {
                // Class.forName initialises the frame's class if that has not happened yet; a
                // class it cannot find is logged and the walk moves to the next frame.
                Class<?> clazz = Class.forName(clazzName);
                if (PluginHelper.class.equals(clazz)) continue;

                ModuleAnnotation annotation = clazz.getAnnotation(ModuleAnnotation.class);
                // Frames without a non-empty annotation are passed over; each annotated frame
                // overwrites kitSoCrashValue until one of them settles the owner.
                if (annotation != null && !TextUtils.isEmpty(annotation.value())) {
                    MUFLog2.logWarning("PluginHelper find clazz name " + clazzName + " " + annotation.value());
                    kitSoCrashValue.put(so, annotation.value());
                    // Checked before "APP", so a value containing both is filed as "MUF".
                    if (annotation.value().contains("MUF")) {
                        kitSoMap.put(so, "MUF");
                        MUFLog2.logWarning("PluginHelper add " + so + " to MUF");
                        return;
                    }

                    // An "APP" caller is filed under its own simple name only when its class is
                    // itself in the kit list; otherwise the library is filed as "APP".
                    if (annotation.value().contains("APP")) {
                        if (kitClsList == null) {
                            kitSoMap.put(so, "APP");
                            MUFLog2.logWarning("PluginHelper add " + so + " to unknown");
                            return;
                        }
                        if (kitClsList.contains(clazz)) {
                            ModuleAnnotation clazzAnnotation = clazz.getAnnotation(ModuleAnnotation.class);

                            if (clazzAnnotation != null) {
                                if (clazzAnnotation.value().equals(annotation.value())) {
                                    MUFLog2.logWarning("PluginHelper add " + so + " to " + clazz.getSimpleName());
                                    kitSoMap.put(so, clazz.getSimpleName());
                                    return;
                                }
                            }
                        }
                        MUFLog2.logWarning("PluginHelper add " + so + " to APP");
                        kitSoMap.put(so, "APP");
                        return;
                    }

                    if (kitClsList == null) {
                        kitSoMap.put(so, "unknown");
                        MUFLog2.logWarning("PluginHelper add " + so + " to unknown");
                        return;
                    }
                    // Compares the caller's annotation value with each kit class's value; a match
                    // is filed as "MUF" for MUFCrashKit and under the simple name for any other
                    // kit class, even one other than the caller.
                    for (Class kitCls : (List<Class>) kitClsList) {
                        ModuleAnnotation kitAnnotation = (ModuleAnnotation) kitCls.getAnnotation(ModuleAnnotation.class);
                        if (kitAnnotation != null) {
                            MUFLog2.logInfo("clazz name " + kitCls.getSimpleName() + " " + kitAnnotation.value());
                            if (kitAnnotation.value().equals(annotation.value())) {
                                String kitName;
                                if (kitCls.equals(MUFCrashKit.class)) {
                                    kitName = "MUF";
                                } else {
                                    kitName = kitCls.getSimpleName();
                                }
                                MUFLog2.logWarning("PluginHelper add " + so + " to " + kitName);
                                kitSoMap.put(so, kitName);
                                return;
                            }
                        }
                    }
                    // No kit matched this frame, so the walk goes on outward; if no frame settles
                    // the owner, kitSoMap gets no entry, and a later load of the same name
                    // notifies listeners and classifies again.
                    MUFLog2.logWarning("PluginHelper not found " + so + " kit");
                }
            } catch (ClassNotFoundException e) {
                MUFLog2.logWarning("PluginHelper not found " + so + " kit");
                e.printStackTrace();
            }
        }
    }
}
