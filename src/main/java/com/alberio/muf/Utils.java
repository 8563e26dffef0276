/*
 * Static helpers for app, device, file and network facts, sharing no state beyond the content-type
 * map and the abi value. Most device and app lookups catch their exceptions and return a fixed
 * fallback ("", "unknown", 0, -1, false or null), so callers get a value instead of an exception;
 * canTryConnection falls back to true instead. getCurrentActivity and getApplicationByReflection
 * read framework internals of ActivityThread through reflection. getCurNetwork maps the
 * connectivity state to small numbers and getCurNetworkName turns those numbers into names.
 */
package com.alberio.muf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers shared by MUF and APM: app and device facts, files and the network state.
 */
public final class Utils {

    /**
     * Content types by file extension, keys with the dot, e.g. ".png".
     */
    public static final Map<String, String> FILE_CONTENT_TYPE_MAP = new HashMap<>();

    static {
        // Keys are lower case with the leading dot and the HashMap lookup is case-sensitive, so
        // ".PNG" finds nothing; the map is not wrapped, so any caller can change it.
        FILE_CONTENT_TYPE_MAP.put(".txt", "text/plain");
        FILE_CONTENT_TYPE_MAP.put(".log", "text/plain");
        FILE_CONTENT_TYPE_MAP.put(".html", "text/html");
        FILE_CONTENT_TYPE_MAP.put(".htm", "text/html");
        FILE_CONTENT_TYPE_MAP.put(".css", "text/css");
        FILE_CONTENT_TYPE_MAP.put(".js", "application/javascript");
        FILE_CONTENT_TYPE_MAP.put(".json", "application/json");
        FILE_CONTENT_TYPE_MAP.put(".xml", "text/xml");
        FILE_CONTENT_TYPE_MAP.put(".png", "image/png");
        FILE_CONTENT_TYPE_MAP.put(".jpg", "image/jpeg");
        FILE_CONTENT_TYPE_MAP.put(".jpeg", "image/jpeg");
        FILE_CONTENT_TYPE_MAP.put(".gif", "image/gif");
        FILE_CONTENT_TYPE_MAP.put(".webp", "image/webp");
        FILE_CONTENT_TYPE_MAP.put(".mp3", "audio/mpeg");
        FILE_CONTENT_TYPE_MAP.put(".mp4", "video/mp4");
        FILE_CONTENT_TYPE_MAP.put(".zip", "application/zip");
        FILE_CONTENT_TYPE_MAP.put(".gz", "application/gzip");
        FILE_CONTENT_TYPE_MAP.put(".pdf", "application/pdf");
        FILE_CONTENT_TYPE_MAP.put(".apk", "application/vnd.android.package-archive");
    }

    /**
     * ABI reported by the crash library, "" until MUFCrashKit has started it.
     */
    private static volatile String abi = "";

    /**
     * No instances: every member is static.
     */
    private Utils() {
    }

    /**
     * Returns the object, or throws NullPointerException for null: callers catch it.
     */
    public static <T> T requireNonNull(T obj) {
        if (obj == null) {
            // Unlike Objects.requireNonNull this has no message; the bare exception is what
            // callers expect to catch.
            throw new NullPointerException();
        }
        return obj;
    }

    public static String getPlatformName() {
        return "Android";
    }

    public static String getCodec() {
        return "gzip";
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getAbi() {
        return abi;
    }

    public static void setAbi(String value) {
        // Null is stored as "", so getAbi never returns null.
        abi = value == null ? "" : value;
    }

    /**
     * The app's versionName, "unknown" when it cannot be read.
     */
    public static String getAppVersion(Context context) {
        // A missing package or a null context (its NullPointerException is caught here) ends in
        // "unknown", as does an empty versionName.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info != null && !TextUtils.isEmpty(info.versionName)) {
                return info.versionName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "unknown";
    }

    public static String getPackageName(Context context) {
        // Null gives "" here, while most other helpers rely on catching the NullPointerException
        // instead.
        if (context == null) {
            return "";
        }
        return context.getPackageName();
    }

    public static boolean checkPermission(Context context, String permission) {
        try {
            // Any failure, including a null context, counts as not granted.
            return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            return false;
        }
    }

    public static TelephonyManager getTelephonyManager(Context context) {
        // Nothing is caught here, so a null context throws to the caller; getOperators relies on
        // its own catch for that.
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Configuration.orientation: 1 portrait, 2 landscape, 0 when unknown.
     */
    public static int getOrientation(Context context) {
        try {
            // 0 also comes back when the configuration has no orientation set.
            return context.getResources().getConfiguration().orientation;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The name of this process: the running-process entry with this pid, else /proc/self/cmdline,
     * else "unknown". Never null.
     */
    public static String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // The process list can be null; the loop takes the first entry with this pid and a
            // non-empty name.
            if (am != null && am.getRunningAppProcesses() != null) {
                for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                    if (info.pid == pid && !TextUtils.isEmpty(info.processName)) {
                        return info.processName;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        FileInputStream is = null;
        try {
            is = new FileInputStream("/proc/self/cmdline");
            // Names longer than 256 bytes are cut at 256.
            byte[] buffer = new byte[256];
            int length = 0;
            int c;
            // The arguments are NUL-separated; the first one is the process name.
            while ((c = is.read()) > 0 && length < buffer.length) {
                buffer[length++] = (byte) c;
            }
            if (length > 0) {
                return new String(buffer, 0, length, "UTF-8");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // The stream is closed on every path; safeClose ignores the null left when opening
            // failed.
            safeClose(is);
        }
        return "unknown";
    }

    /**
     * The active network as AccPbcConfig.NetworkReachability numbers it: -1 unknown, 0 not
     * reachable, 1 WiFi, 2 2G, 3 3G, 4 4G, 5 5G.
     */
    public static int getCurNetwork(Context context) {
        NetworkInfo info;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null context or missing service fails here and counts as unknown (-1), not as
            // disconnected.
            info = cm.getActiveNetworkInfo();
        } catch (Exception e) {
            return -1;
        }
        // No active network, or one that is not connected, is 0.
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        // Other transports, such as Ethernet or Bluetooth, are reported as unknown.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return -1;
        }
        // Mobile subtypes are grouped by generation: HSPAP gives 3, IWLAN is counted as 4G, and
        // any unlisted subtype such as NETWORK_TYPE_UNKNOWN gives -1.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return 2;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return 3;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return 4;
            case TelephonyManager.NETWORK_TYPE_NR:
                return 5;
            default:
                return -1;
        }
    }

    /**
     * getCurNetwork as a name: "UNKNOWN", "NONE", "WIFI", "2G", "3G", "4G" or "5G".
     */
    public static String getCurNetworkName(Context context) {
        // -1 and any number not listed fall to "UNKNOWN".
        switch (getCurNetwork(context)) {
            case 0:
                return "NONE";
            case 1:
                return "WIFI";
            case 2:
                return "2G";
            case 3:
                return "3G";
            case 4:
                return "4G";
            case 5:
                return "5G";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * True while a network is connected, or when the state cannot be read.
     */
    public static boolean canTryConnection(Context context) {
        // Unlike getCurNetwork, a failed read gives true, so callers still attempt a connection;
        // only a readable disconnected state gives false.
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * The SIM operator's name, "" when there is none or it cannot be read.
     */
    public static String getOperators(Context context) {
        try {
            // A null TelephonyManager or a missing permission throws and is caught, giving "".
            String name = getTelephonyManager(context).getSimOperatorName();
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Free space of the external storage in MB, -1 when it cannot be read.
     */
    public static double getSDFreeSize() {
        try {
            StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // Bytes divided by 1048576: 536870912 available bytes gives 512.0; Throwable is caught
            // so errors on old platforms also give -1.
            return statFs.getAvailableBytes() / (1024.0 * 1024.0);
        } catch (Throwable e) {
            return -1;
        }
    }

    /**
     * Battery level from the sticky battery broadcast, 0..1; 0 when it cannot be read.
     */
    public static Float getBatteryLevel(Context context) {
        try {
            // A null receiver returns the last sticky battery intent without registering anything.
            Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (intent != null) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Missing extras read as -1; a zero scale would divide by zero. E.g. level 45,
                // scale 100 gives 0.45. Failures return 0, the same as an empty battery.
                if (level >= 0 && scale > 0) {
                    return level / (float) scale;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0f;
    }

    /**
     * True when an "su" binary is found in one of the usual places.
     */
    public static boolean checkIsRoot() {
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su",
                "/vendor/bin/su", "/su/bin/su", "/data/local/xbin/su", "/data/local/bin/su"};
        // The first path found returns true; a path whose check throws is skipped rather than
        // ending the scan.
        for (String path : paths) {
            try {
                if (new File(path).exists()) {
                    return true;
                }
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * True when the library file is present in the app's nativeLibraryDir.
     */
    public static boolean checkSoExist(Context context, String soName) {
        try {
            String dir = context.getApplicationInfo().nativeLibraryDir;
            // isFile means a folder with that name does not count as the library.
            return !TextUtils.isEmpty(dir) && new File(dir, soName).isFile();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Creates the file and its parent folders, or returns the existing file; null on failure.
     */
    public static File createFile(String path) {
        // Null or empty path gives null before touching the file system.
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            // The parent chain is only created when absent; a failed mkdirs gives null.
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                return null;
            }
            // An existing file is returned as it is, without truncating it.
            if (!file.exists() && !file.createNewFile()) {
                return null;
            }
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void safeClose(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            // Errors from close are swallowed, so this cannot throw.
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * The Application from ActivityThread.currentApplication, null when it cannot be had.
     */
    @SuppressLint("PrivateApi")
    public static Application getApplicationByReflection() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method method = activityThread.getMethod("currentApplication");
            // The method is static, so it is invoked with a null target; Throwable is caught so a
            // missing class or blocked hidden API gives null.
            return (Application) method.invoke(null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The resumed activity from ActivityThread's activity records, null when there is none.
     */
    @SuppressLint("PrivateApi")
    public static Activity getCurrentActivity() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            // mActivities is a private field of the ActivityThread instance, hence setAccessible
            // before reading it.
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map<?, ?> activities = (Map<?, ?>) activitiesField.get(activityThread);
            if (activities == null) {
                return null;
            }
            // Returns the first record whose paused flag is false, in the map's iteration order;
            // with several unpaused records, which one wins depends on that order.
            for (Object record : activities.values()) {
                Class<?> recordClass = record.getClass();
                // Fields are looked up on each record's runtime class; a missing field throws, and
                // the catch below turns the whole lookup into null.
                Field pausedField = recordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(record)) {
                    Field activityField = recordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(record);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }
}
