/*
 * Collects key-value pairs in a HashMap and sends them as one JSON object. The static factories
 * and fill methods load a standard set of app and device fields from ApmCore's singleton, pairing
 * a millisecond timestamp with a signature computed from that same time. The fill methods write
 * into an existing body and overwrite any entries with the same keys, while the factories start
 * from an empty one.
 */
package com.alberio.apm.core.http;

import com.alberio.apm.core.config.ApmCore;
import com.alberio.apm.core.report.AppInfo;
import com.alberio.apm.core.report.DeviceInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 可携带参数的Body
 */
public final class ParamsBody extends RequestBody2 {

    // 参数
    public HashMap<String, Object> params;

    public ParamsBody() {
        super();
        params = new HashMap<String, Object>();
    }

    public final void put(String key, Object value) {
        // A repeated key replaces the earlier value; null values are stored here but later dropped
        // by content().
        params.put(key, value);
    }

    @Deprecated
    private static ParamsBody createCommonParams() {
        ParamsBody b = new ParamsBody();
        AppInfo app = ApmCore.getInstance().getAppInfo();
        DeviceInfo device = ApmCore.getInstance().getDeviceInfo();
        // One timestamp feeds both the timestamp field and computeSignature, so the two always
        // describe the same moment.
        long time = System.currentTimeMillis();
        b.params.put("version", 0);
        b.params.put("timestamp", String.valueOf(time));
        b.params.put("packageName", app.packageName);
        b.params.put("authKey", ApmCore.getInstance().computeSignature(time));
        b.params.put("sdkVersion", app.sdkVersion);
        b.params.put("platform", device.platform);
        b.params.put("imei", device.imei);
        b.params.put("appVersion", app.appVersion);
        b.params.put("networkType", ApmCore.getInstance().getNetworkType());
        b.params.put("imsi", device.imsi);
        b.params.put("model", device.model);
        b.params.put("customId", ApmCore.getInstance().customId);
        b.params.put("customInfo", ApmCore.getInstance().customInfo);
        return b;
    }

    /**
     * Same fields as createCommonParams, except that the two device identifiers go under the keys
     * ecode and scode and the custom id and info are left out.
     */
    private static ParamsBody createEcodeParams() {
        ParamsBody b = new ParamsBody();
        AppInfo app = ApmCore.getInstance().getAppInfo();
        DeviceInfo device = ApmCore.getInstance().getDeviceInfo();
        long time = System.currentTimeMillis();
        b.params.put("version", 0);
        b.params.put("timestamp", String.valueOf(time));
        b.params.put("packageName", app.packageName);
        b.params.put("authKey", ApmCore.getInstance().computeSignature(time));
        b.params.put("sdkVersion", app.sdkVersion);
        b.params.put("platform", device.platform);
        b.params.put("ecode", device.imei);
        b.params.put("appVersion", app.appVersion);
        b.params.put("networkType", ApmCore.getInstance().getNetworkType());
        b.params.put("scode", device.imsi);
        b.params.put("model", device.model);
        return b;
    }

    @Override
    public final String content() {
        // Key order in the output follows HashMap iteration and is not fixed. JSONObject.put
        // removes a key when its value is null, so unset device fields are absent rather than
        // null.
        JSONObject object = new JSONObject();
        if (!params.isEmpty()) {
            try {
                Set<Map.Entry<String, Object>> paramsSet = params.entrySet();
                for (Map.Entry<String, Object> entry : paramsSet) {
                    // JSONObject.put throws for non-finite numbers; the catch then ends the loop,
                    // and the entries added so far are still returned.
                    object.put(entry.getKey(), entry.getValue());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return object.toString();
    }

    /**
     * Fills this body with the same fields as createCommonParams, using a fresh timestamp and
     * signature on each call.
     */
    private void fillCommonParams() {
        AppInfo app = ApmCore.getInstance().getAppInfo();
        DeviceInfo device = ApmCore.getInstance().getDeviceInfo();

        long time = System.currentTimeMillis();
        params.put("version", 0);
        params.put("timestamp", String.valueOf(time));
        params.put("packageName", app.packageName);
        params.put("authKey", ApmCore.getInstance().computeSignature(time));
        params.put("sdkVersion", app.sdkVersion);
        params.put("platform", device.platform);
        params.put("imei", device.imei);
        params.put("appVersion", app.appVersion);
        params.put("networkType", ApmCore.getInstance().getNetworkType());
        params.put("imsi", device.imsi);
        params.put("model", device.model);
        params.put("customId", ApmCore.getInstance().customId);
        params.put("customInfo", ApmCore.getInstance().customInfo);
    }

    /**
     * Ecode variant of fillCommonParams; any customId or customInfo entries already present are
     * left as they were.
     */
    private void fillEcodeParams() {
        AppInfo app = ApmCore.getInstance().getAppInfo();
        DeviceInfo device = ApmCore.getInstance().getDeviceInfo();

        long time = System.currentTimeMillis();
        params.put("version", 0);
        params.put("timestamp", String.valueOf(time));
        params.put("packageName", app.packageName);
        params.put("authKey", ApmCore.getInstance().computeSignature(time));
        params.put("sdkVersion", app.sdkVersion);
        params.put("platform", device.platform);
        params.put("ecode", device.imei);
        params.put("appVersion", app.appVersion);
        params.put("networkType", ApmCore.getInstance().getNetworkType());
        params.put("scode", device.imsi);
        params.put("model", device.model);
    }
}
