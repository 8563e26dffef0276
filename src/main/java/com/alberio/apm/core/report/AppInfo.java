/*
 * Collects the host app's package name, version name and fixed SDK version, plus a CRC32 hex hash
 * of the package name.
 */
package com.alberio.apm.core.report;

import android.content.Context;

import com.alberio.apm.core.crypto.DeviceInfo;

import java.util.zip.CRC32;

/**
 * 存放应用基本信息
 *
 * @exclude
 */
public final class AppInfo {
    public String packageName = "NA";
    public String appVersion = "unknown";
    public String sdkVersion = "unknown";

    public AppInfo(Context context) {
        packageName = DeviceInfo.getAppPackageName(context);
        appVersion = DeviceInfo.getAppVersionName(context);
        sdkVersion = "2.4.1";
        this.packageNameHash = crc32Hex(packageName.getBytes());
    }

    /**
     * Returns the CRC32 of data as lowercase hex without leading zeros, so a checksum of
     * 0x00ABCDEF becomes "abcdef".
     */
    public static String crc32Hex(byte[] data) {
        CRC32 crc32 = new CRC32();
        crc32.update(data);
        long code = crc32.getValue();
        return Long.toHexString(code);
    }

    public String packageNameHash;
}
