/*
 * Report record for one diagnosis upload, filled in field by field after construction. The
 * constructor presets the fields callers may leave alone: an upper-case random UUID as requestId,
 * device info from DeviceInfo, placeholder network fields, a zero timestamp and gzip compression.
 * url, resultCode and errorMessage stay at their Java defaults.
 */
package com.alberio.apm.core.diagnosis;

import android.content.Context;

import com.alberio.apm.core.crypto.DeviceInfo;

import java.util.UUID;

/**
 * 网络诊断上报类
 */

public final class DiagnosisRequest {
    public String requestId;
    public String deviceInfo;
    public String url;
    public int resultCode;
    public String errorMessage;
    public String reportType;

    public String remark;
    public long timestamp;
    public String networkType;
    public String carrier;
    public String ipAddress;
    public String compression;// 请求压缩算法，默认gzip
    public String networkStatus;

    private DiagnosisRequest(Context context) {
        requestId = UUID.randomUUID().toString().toUpperCase();
        deviceInfo = DeviceInfo.getDeviceInfo(context);
        remark = "";
        reportType = "apm-diagnose";
        networkType = "unknown"; // 默认unknown
        carrier = "unknown"; // 默认unknown
        ipAddress = "unknown"; // 默认unknown
        timestamp = 0;
        compression = "gzip";
        networkStatus = "Unknown";
    }
}
