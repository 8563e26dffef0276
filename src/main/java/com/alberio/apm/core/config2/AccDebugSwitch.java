/*
 * Holds one shared flag mirroring the global system setting apm_acc_debug. getInstance lazily
 * creates the single instance with double-checked locking, and updateFromSettings sets accDebug to
 * true only when that setting reads exactly 1.
 */
package com.alberio.apm.core.config2;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.alberio.apm.core.loader.ProxyRouter;

public final class AccDebugSwitch {
    // 静态加速测试标志
    public boolean accDebug = false;

    private static AccDebugSwitch instance;

    public static AccDebugSwitch getInstance() {
        if (instance == null) {
            synchronized (ProxyRouter.class) {
                if (instance == null)
                    instance = new AccDebugSwitch();
            }
        }
        return instance;
    }

    public boolean updateFromSettings(Context context) {
        if (context == null) return false;
        // Below API 17 nothing is read, yet true is still returned. From API 17 a missing or
        // unreadable setting throws, which leaves accDebug at its previous value. The method
        // returns false only for a null context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                if (Settings.Global.getInt(context.getContentResolver(), "apm_acc_debug")==1){
                    accDebug = true;
                }else {
                    accDebug = false;
                }
            } catch (Exception ignore) {
                // Settings.Global.getInt会抛异常，但什么都不用做
            }
        }
        return true;
    }

    private boolean isEnabled() {
        return accDebug;
    }

}
