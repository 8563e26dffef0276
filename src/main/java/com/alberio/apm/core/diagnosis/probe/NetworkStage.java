/*
 * Second stage: checks that the device can reach a network and stores a setting code in the result
 * (2001 airplane mode, 2002 no usable network, 2000 OK), letting the chain continue only on 2000.
 * The cancel flag is checked both before and after the start callback, and once the checker is
 * built onNetworkCheckEnd fires on every path.
 */
package com.alberio.apm.core.diagnosis.probe;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alberio.apm.core.ApmLog;
import com.alberio.apm.core.diagnosis.DiagnosisConfig2;
import com.alberio.apm.core.diagnosis.DiagnosisResult;
import com.alberio.apm.core.diagnosis.NetworkStateChecker;

import java.io.IOException;

public final class NetworkStage extends Stage {

    private DiagnosisConfig2 config;

    public NetworkStage(DiagnosisConfig2 config) {
        this.config = config;
    }

    @Override
    public final boolean execute(DiagnosisResult result) throws IOException {
        if (cancelled) {
            return false;
        }
        observer.onNetworkCheckStart();

        if (cancelled) {
            return false;
        }

        NetworkStateChecker stateChecker = new NetworkStateChecker(config.context);

        try {
            if (stateChecker.isAirplaneModeOn()) {
                ApmLog.d("[WSDIAGNOSIS]", "网络开启飞行模式");
                result.setSettingCode(2001);
                return false;
            }

            // 没有网络状态权限时视为网络可用
            boolean available;
            // checkCallingOrSelfPermission returns 0 when the permission is held; any other value
            // means the state cannot be queried, so the check passes instead of failing.
            if (stateChecker.context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") != 0) {
                available = true;
            } else {
                NetworkInfo activeNetworkInfo = ((ConnectivityManager) stateChecker.context.getSystemService("connectivity"))
                        .getActiveNetworkInfo();
                // A null active network means there is no connection at all, which counts as
                // unavailable.
                available = activeNetworkInfo != null && activeNetworkInfo.isAvailable();
            }

            if (!available) {
                ApmLog.d("[WSDIAGNOSIS]", "网络不可用");
                result.setSettingCode(2002);
                return false;
            }

            result.setSettingCode(2000);
            return true;
        } finally {
            observer.onNetworkCheckEnd(result);
        }
    }
}
