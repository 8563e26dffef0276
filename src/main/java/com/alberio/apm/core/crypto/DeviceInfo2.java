package com.alberio.apm.core.crypto;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.alberio.muf.Utils;

/**
 * Network and carrier facts of the device, as sent in records and requests.
 */
public final class DeviceInfo2 {

    private static final String UNKNOWN = "unknown";

    private DeviceInfo2() {
    }

    /**
     * "WIFI", "2G", "3G", "4G", "5G", "NONE" without a connection, "UNKNOWN" otherwise.
     */
    public static String getNetworkType(Context context) {
        return Utils.getCurNetworkName(context);
    }

    /**
     * The WAN type of a request: the network type, see getNetworkType.
     */
    public static String getWanType(Context context) {
        return getNetworkType(context);
    }

    /**
     * The name of the active network: "WIFI", or for mobile the radio technology ("LTE", "NR",
     * "HSPA", ...); "NONE" without a connection.
     */
    public static String getNetworkName(Context context) {
        NetworkInfo info;
        try {
            info = activeNetwork(context);
        } catch (Throwable e) {
            return UNKNOWN;
        }
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE && !TextUtils.isEmpty(info.getSubtypeName())) {
            return info.getSubtypeName();
        }
        return TextUtils.isEmpty(info.getTypeName()) ? UNKNOWN : info.getTypeName();
    }

    /**
     * The name of the registered carrier, e.g. "China Mobile"; "" when there is none.
     */
    public static String getNetworkOperator(Context context) {
        TelephonyManager tm = telephony(context);
        if (tm == null) {
            return "";
        }
        try {
            String name = tm.getNetworkOperatorName();
            return name == null ? "" : name;
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * The carrier of a request: the registered carrier's name, "unknown" when there is none.
     */
    public static String getCarrier(Context context) {
        String name = getNetworkOperator(context);
        return TextUtils.isEmpty(name) ? UNKNOWN : name;
    }

    /**
     * MCC+MNC of the registered carrier, e.g. "46000"; "unknown" when there is none.
     */
    public static String getOperatorCode(Context context) {
        TelephonyManager tm = telephony(context);
        if (tm == null) {
            return UNKNOWN;
        }
        try {
            String code = tm.getNetworkOperator();
            return TextUtils.isEmpty(code) ? UNKNOWN : code;
        } catch (Throwable e) {
            return UNKNOWN;
        }
    }

    /**
     * Throws without a context or without ACCESS_NETWORK_STATE.
     */
    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    private static TelephonyManager telephony(Context context) {
        if (context == null) {
            return null;
        }
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
