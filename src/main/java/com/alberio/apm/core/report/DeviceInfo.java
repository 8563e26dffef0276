/*
 * Gathers report header fields once, in the constructor: platform, model, CPU ABI, a uuid, and two
 * values encrypted by Xxtea.encrypt under ApmConstants.appKey.
 */
package com.alberio.apm.core.report;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.alberio.apm.core.config.ApmConstants;
import com.alberio.apm.core.crypto.Xxtea;
import com.alberio.muf.MUFEngine;
import com.alberio.muf.Utils;
import com.alberio.muf.deviceid.DeviceIdHelper;

/**
 * 设备端信息
 *
 *
 */
public final class DeviceInfo {
    private final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
        this.platform = Utils.getPlatformName();
        this.model = Utils.getModel();
        // Without READ_PHONE_STATE the literal "unknown" is encrypted instead of a read IMSI, so
        // imsi always holds encrypted text.
        this.imsi = Xxtea.encrypt(this.context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ? "unknown" : DeviceIdHelper.getImsi(this.context, "unknown"), ApmConstants.appKey);
        // SUPPORTED_ABIS exists only from Lollipop on and lists the preferred ABI first. Older
        // releases use CPU_ABI.
        this.cpuAbi = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
        this.uuid = MUFEngine.getUuid(context);
        // imei holds the encrypted uuid.
        this.imei = Xxtea.encrypt(this.uuid, ApmConstants.appKey);
    }

    public String imei = "unknown";
    public String platform = "unknown";
    public String model = "unknown";
    public String imsi = "unknown";
    public String cpuAbi;
    public String uuid;
}
