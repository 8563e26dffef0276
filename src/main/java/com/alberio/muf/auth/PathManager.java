/*
 * Computes the SDK's per-process directory paths. initPaths must run first: it stores the
 * application context and sets a base path made of the external cache directory plus a sanitised
 * process name. Log, kit and crash directories are derived from that base, and the internal path
 * is derived from the app's files directory. Every path goes through replaceAll("//", "/") to
 * collapse doubled slashes.
 */
package com.alberio.muf.auth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alberio.muf.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PathManager {
    static final String marker = "wisJMx";
    /**
     * Returns one of two fixed markers, chosen by whether basePath ends with "sdcard".
     */
    static String getTag() {
        if (!TextUtils.isEmpty(basePath)) {
            if (basePath.endsWith("sdcard")) {
                return "addKJf";
            }
        }
        return marker;
    }
    private static String basePath;

    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    public static void initPaths(@NonNull Context context) {
        appContext = context.getApplicationContext();
        String cachePath = "";
        try {
            cachePath = Utils.requireNonNull(appContext.getExternalCacheDir()).getAbsolutePath()
                    + "/" + getSafeProcessName(context);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        basePath = cachePath.replaceAll("//", "/");
    }

    /**
     * Uses appContext, so it throws a NullPointerException if initPaths has not run yet.
     */
    private static String getInternalFilesPath() {
        String internalFilesPath = appContext.getFilesDir().getAbsolutePath() + "/" + getSafeProcessName(appContext);
        return internalFilesPath.replaceAll("//", "/");
    }

    private static String getBasePath() {
        return basePath;
    }

    public static String getLogDir() {
        return (getBasePath() + "/log/").replaceAll("//", "/");
    }

    public static String getKitDir() {
        return (getBasePath() + "/kit/").replaceAll("//", "/");
    }

    public static Context getApplicationContext() {
        return appContext;
    }

    public static String getCrashDir() {
        return (getBasePath() + "/crash/").replaceAll("//", "/");
    }

    /**
     * Adds a slash and collapses it, so "/x/cache/app" becomes "/x/cache/app/".
     */
    public static String getBaseDirSlash() {
        return (getBasePath() + "//").replaceAll("//", "/");
    }

    public static String getInternalPath() {
        return getInternalFilesPath();
    }

    public static String getSafeProcessName(Context context) {
        String procName = Utils.getCurrentProcessName(context);
        String regEx = "[\n`~!@#$%^&*()+=|{}':;',\\[\\]<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。， 、？]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(procName);
        // Each listed ASCII or full-width punctuation mark, space or newline becomes "_". For
        // example, "com.app:remote" becomes "com.app_remote", and the dot is kept because it is
        // not in the set.
        return m.replaceAll("_").trim();
    }
}
