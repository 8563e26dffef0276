/*
 * Static helpers that read app and device details through Android framework services, and that
 * check or rewrite URL schemes. getDeviceInfo gathers platform, model, CPU ABI, device ID and SIM
 * operator into one JSON string. Each reading that needs READ_PHONE_STATE falls back to a default
 * when the permission is missing or the platform call fails. The URL helpers compare scheme
 * prefixes case-insensitively and extract the host of HTTP URLs.
 */
package com.alberio.apm.core.crypto;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.alberio.apm.core.ApmLog;
import com.alberio.muf.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfo
{

    /**
     * Runs r synchronously when called on the main thread. From any other thread, including one
     * without a Looper, it posts r to the main queue and returns before r runs.
     */
    private static void runOnMainThread(final Runnable r)
    {
        if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper())
        {
            r.run();
        }
        else
        {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(r);
        }
    }

    /**
     * @return platform name
     */
    private static String getPlatformName()
    {
        return Utils.getPlatformName();
    }

    /**
     * Get package name for app. <br>
     * 
     * @param context Context
     * @return package name for app
     */
    public static String getAppPackageName(Context context)
    {
        // Prefers the package name from ApplicationInfo and falls back, with a warning, to
        // context.getPackageName() when that name is missing or empty.
        ApplicationInfo applicationInfo=  context.getApplicationInfo();


        if (applicationInfo != null
                && !TextUtils.isEmpty(applicationInfo.packageName))
        {
            return applicationInfo.packageName;//包名
        }
        else
        {
            ApmLog.w("CommonUtils", "Invalid ApplicationInfo's packageName");
        }

        return context.getPackageName();
    }

    /**
     * Get caller's APK version.
     * 
     * @return caller's APK version
     */
    public static String getAppVersionName(Context context)
    {
        //App版本
        PackageManager pm = context.getPackageManager();
        // Stays empty when the package cannot be found, so callers get "" instead of an exception.
        String appVer = "";

        try
        {
            PackageInfo pi = pm.getPackageInfo(
                    DeviceInfo.getAppPackageName(context), 0);
            if (pi != null)
                appVer = pi.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            ApmLog.e("CommonUtils", "Could not determine package version");
        }
        return appVer;
    }
    private static String getDeviceIdOrDefault(Context mContext, String defVal)
    {

        if (mContext == null)
        {
            return defVal;
        }

        // Returns the default without touching TelephonyManager when READ_PHONE_STATE is not
        // granted to the caller or to this app.
        if (mContext.checkCallingOrSelfPermission(permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
        {
            return defVal;
        }

        return readDeviceId(mContext, defVal);
    }

    @SuppressLint("MissingPermission")
    private static String readDeviceId(Context mContext, String defVal) {

        if (mContext == null) {
            return defVal;
        }
        if (!Utils.checkPermission(mContext, permission.READ_PHONE_STATE) )
        {
            return defVal;
        }

        // Any failure, such as a SecurityException or a missing service, is logged and the default
        // is returned.
        try {
            TelephonyManager tm = (TelephonyManager) mContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // From API 29 the ANDROID_ID setting is read instead of a hardware identifier. API 26
            // to 28 uses getImei, and older releases use getDeviceId.
            String id ;
                // Android Q无法获取imei，返回android_id
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                id = tm.getImei();
            } else {
                id = tm.getDeviceId();
            }

            // A null or empty result keeps defVal, so the caller's fallback wins over a blank
            // identifier.
            if (!TextUtils.isEmpty(id)) {
                defVal = id;
            }
        } catch (Throwable e) {
            ApmLog.e("CommonUtils",
                    "get imei error " + e.getMessage());
        }
        return defVal;
    }

    /**
     * Device summary for diagnosis requests, as JSON text: platform, model, cpuAbi, deviceId and
     * simOperator, each "unknown" when it cannot be read.
     */
    public static String getDeviceInfo(Context context) {
        JSONObject info = new JSONObject();
        try {
            info.put("platform", getPlatformName());
            info.put("model", Build.MODEL);
            info.put("cpuAbi", getCpuAbi());
            info.put("deviceId", getDeviceIdOrDefault(context, "unknown"));
            // getSimOperatorOrDefault dereferences the context, so a null context gets "unknown"
            // here; getDeviceIdOrDefault handles null itself.
            info.put("simOperator", context == null ? "unknown" : getSimOperatorOrDefault(context, "unknown"));
        } catch (JSONException e) {
            // Fields put before the failure stay in the returned JSON.
            ApmLog.e("CommonUtils", "build device info error " + e.getMessage());
        }
        return info.toString();
    }

    private static String getCpuAbi() {
        // From API 21, the first SUPPORTED_ABIS entry is the most preferred ABI; earlier releases
        // only offer CPU_ABI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return Build.SUPPORTED_ABIS[0];
        }
        return Build.CPU_ABI;
    }
    private static String getSimOperatorOrDefault(Context mContext, String defVal) {
        if (mContext.checkCallingOrSelfPermission(permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return defVal;
        }
        return getSimOperator3(mContext, defVal);
    }

    /**
     * Returns the SIM operator's MCC and MNC digits as one string, or defVal when that string is
     * empty or the call throws. Unlike getSimOperatorOrDefault, it does no permission check of its
     * own.
     */
    public static String getSimOperator3(Context context, String defVal) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String id = tm.getSimOperator();
            if (!TextUtils.isEmpty(id)) {
                defVal = id;
            }
        } catch (Throwable e) {
            ApmLog.e("CommonUtils","get imsi error " + e.getMessage());

        }
        return defVal;
    }

    /**
     * true if url has valid http line head. <br>
     * <li>http: <li>https: <br>
     */
    public static boolean isHttpUrl(String url)
    {

        if (TextUtils.isEmpty(url))
        {
            return false;
        }
        else
        {
            if (url.regionMatches(true, 0, "http:", 0, 5)
                    || url.regionMatches(true, 0, "https:", 0, 6))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }


    private static boolean isWebSocketUrl(String url)
    {
        if (TextUtils.isEmpty(url))
        {
            return false;
        }
        else
        {
            // Uses the same prefix rule as isHttpUrl, for ws: and wss:.
            if (url.regionMatches(true, 0, "ws:", 0, 3)
                    || url.regionMatches(true, 0, "wss:", 0, 4))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }


    public static String toWebSocketUrl(String urlStr) {


        if (urlStr == null) {
            return null;
        }

        if (urlStr.regionMatches(true, 0, "http:", 0, 5)) {
            urlStr = new StringBuilder("ws:").append(urlStr.substring(5)).toString();
        } else if (urlStr.regionMatches(true, 0, "https:", 0, 6)) {
            urlStr = new StringBuilder("wss:").append(urlStr.substring(6)).toString();
        }


        return urlStr;
    }
    /**
     * return null for invalid url. <br>
     * 
     * @return null for invalid url
     */
    public static String getUrlHost(String encodedUrl)
    {
        // Non-HTTP input returns null before parsing. getHost can itself yield null, so null also
        // covers an HTTP string without a host part.
        if (!DeviceInfo.isHttpUrl(encodedUrl))
        {
            return null;
        }

        return Uri.parse(encodedUrl).getHost();
    }

}
