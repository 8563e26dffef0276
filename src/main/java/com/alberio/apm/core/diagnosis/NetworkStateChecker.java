/*
 * Answers two device-state questions for a Context: whether airplane mode is on, read from system
 * settings, and whether an active network is available, read from ConnectivityManager.
 */
package com.alberio.apm.core.diagnosis;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.io.IOException;

/**
 * 网络状态检查
 */
public final class NetworkStateChecker {
    public final Context context;

    /**
     * 构造函数
     * @param context 当前的应用运行时上下文
     */
    public NetworkStateChecker(Context context) {
        this.context = context;
    }

    /**
     * 检查飞行模式是否开启
     * @throws IOException 读取飞行模式设置失败
     */
    private boolean checkAirplaneMode() throws IOException {
        return isAirplaneModeOn();
    }


    /**
     * 判断飞行模式是否开启
     * @return true 开启, false 其他情况
     */
    public final boolean isAirplaneModeOn() throws IOException {
        int state;
        try {
            // Read through Settings.System with the Settings.Global key name; 1 means on, any
            // other value off, and a missing setting is rethrown as DiagnosisException.
            state = Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            throw new DiagnosisException("get airplane mode failure", e);
        }
        return state == 1;
    }


    /**
     * 是否存在网络连接
     */
    @SuppressLint("MissingPermission")
    private boolean isNetworkAvailable() {
        // Checked first because getActiveNetworkInfo requires ACCESS_NETWORK_STATE.
        int permission = context.checkCallingOrSelfPermission(
                "android.permission.ACCESS_NETWORK_STATE");
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // if cannot get permission, skip network check
            return true;
        }
        ConnectivityManager connectMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectMgr.getActiveNetworkInfo();
        // No active network (null) counts as unavailable; otherwise the answer is that network's
        // isAvailable flag.
        return info != null && info.isAvailable();
    }
}
