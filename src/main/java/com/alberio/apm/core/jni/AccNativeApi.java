/*
 * Declares the native entry points of the acceleration engine and routes messages sent back from
 * native code to a single registered NativeCallback. A handler is set with setCallback. Native
 * code later calls the private onCallback, whose type code selects either report delivery or an
 * abnormal-exit notice.
 */
package com.alberio.apm.core.jni;

import android.net.ConnectivityManager;
import android.util.Log;

public class AccNativeApi {
    private static final String TAG = "ACC.AccNativeApi";

    private static final int TYPE_CALLBACK_REPORT = 0;
    private static final int TYPE_ABNORMAL_EXIT = 1;

    /**
     * Shared by every native call. onCallback dereferences it without a check, so a handler must
     * be set before native code sends type 0 or 1.
     */
    private static NativeCallback callback = null;

    public static void setCallback(NativeCallback cb) {
        callback = cb;
    }

    public static native int init(AccPbcConfig.SeverityLevel severity, String dataDir, boolean autoNetwork, String appKey, String sessionId, ConnectivityManager manager);

    public static native String getVersion();

    public static native String getPackVersion();

    public static native int start(byte[] config);

    public static native int notifyNetworkChange(int networkType, String operateName);

    public static native int stop();

    public static native String getMonitoringInformation(String url);

    public static native int dnsCheck(String domain, Object networkHandle);

    public static native String getAuthString(String appKey);

    public static native int updateDispatchInfo(String domain);

    // 回调函数，Native调用此函数向外传递消息
    private static int onCallback(int type, int arg1, int arg2, String filePath, String message) {
        // Type 0 passes arg1 and arg2 as report type and service type, and type 1 passes arg1 as
        // an errno. Other types are only logged, and 0 is returned in every case.
        switch (type) {
            case TYPE_CALLBACK_REPORT:
                callback.onReport(filePath, arg1, arg2);

                break;
            case TYPE_ABNORMAL_EXIT:
                callback.onAbnormalExit(arg1);
                Log.e(TAG, "onNdkAbnormalExit errno: " + arg1);
                break;
            default:
                Log.e(TAG, "Unknown callback: type=" + type);
                break;
        }
        return 0;
    }
}
