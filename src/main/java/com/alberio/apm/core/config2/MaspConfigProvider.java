/*
 * Fetches the SDK's remote configuration over HTTP, decrypts it, caches it in PrefStore, and hands
 * it to AbsConfigProvider through readConfigString. The constructor loads the last cached response
 * first, so md5 and configuration are ready before any request. buildRequest sends that md5. A
 * reply with code 1 makes readConfigString reuse the cached configuration, and a failed request
 * does the same when a cache exists. errorMsg records the failure from the latest call and is what
 * getConfigJson returns.
 */
package com.alberio.apm.core.config2;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.alberio.apm.core.ApmLog;
import com.alberio.apm.core.config.ApmConstants;
import com.alberio.apm.core.config.ApmCore;
import com.alberio.apm.core.crypto.PrefStore;
import com.alberio.apm.core.crypto.Xxtea;
import com.alberio.apm.core.http.HttpResponse2;
import com.alberio.apm.core.http.HttpSender;
import com.alberio.apm.core.http.ParamsBody;
import com.alberio.apm.core.http.RequestBody2;
import com.alberio.apm.core.http.RequestConfig;
import com.alberio.apm.core.report.AppInfo;
import com.alberio.apm.core.report.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class MaspConfigProvider extends AbsConfigProvider {
    private static final String TAG2 = "MaspConfigProvider";

    /**
     * Stays empty when there is no cache, so a first request sends an empty md5.
     */
    private String md5 = "";
    private String configuration;     // sdk运行配置内容，json encoded string
    private String errorMsg;
    private PrefStore storage;
    private Context context;

    public MaspConfigProvider(Context context) {
        this.context = context;
        this.storage = ApmCore.getInstance().getPrefStore();
        // 构造函数获取本地缓存的云控请求结果，通过@readConfigString 获取实时更新的云控请求结果
        loadCachedConfig();
    }

    @Override
    protected String readConfigString() {
        // The config file key masp_config_url overrides the built-in endpoint; an empty or missing
        // value uses the default.
        String url = ApmConfigFile.InstanceHolder.getInstance().getProperty("masp_config_url");
        if (TextUtils.isEmpty(url)) {
            url = "https://auth.apm.example/apm/config";
        }

        HttpSender sender = new HttpSender(RequestConfig.create());
        sender.url = url;
        RequestBody2 body = buildRequest();
        HttpResponse2 res = sender.send(body, 0, null);

        // Reset on every call, so getConfigJson reports only the most recent fetch.
        errorMsg = null;

        if (res.getStatusCode() == 200) {
            try {
                // The body is Base64 text of an XXTEA-encrypted JSON document keyed by
                // ApmConstants.appKey; both steps must succeed before parsing.
                byte[] dd = Base64.decode(res.getBodyBytes(), Base64.NO_WRAP);
                String str = Xxtea.decrypt(dd, ApmConstants.appKey);

                ApmLog.i(TAG2, "loadConfigStr: " + str);

                JSONObject obj = new JSONObject(str);
                if (!obj.has("code")) {
                    errorMsg = obj.optString("errorMsg");
                    ApmLog.i(TAG2, "response data error, no code exists, errorMsg: " + errorMsg);
                    return null;
                }

                int code = obj.getInt("code");
                switch (code) {
                    // Stores the whole decrypted response, not just the configuration, because
                    // loadCachedConfig reads md5 and configuration back out of it. An empty
                    // configuration breaks out and ends at "default".
                    case 0:
                        String mg = obj.optString("md5");
                        String cg = obj.optString("configuration");
                        if (!TextUtils.isEmpty(cg)) {
                            ApmLog.i(TAG2, "update masp config success.");
                            PrefStore.Editor edr = storage.editor;
                            edr.putString("masp_config", str);
                            edr.apply();
                            this.md5 = mg;
                            this.configuration = cg;
                            return configuration;
                        }
                        break;
                    // With no cached configuration, code 1 also breaks out and ends at "default".
                    case 1:
                        // 配置未更新，使用本地缓存的配置
                        if (!TextUtils.isEmpty(configuration)) {
                            ApmLog.i(TAG2, "masp config request success, but not update, use local cached config.");
                            return configuration;
                        }
                        break;
                    default:
                        errorMsg = obj.optString("errorMsg");
                        ApmLog.e(TAG2, "response data error, code: " + code + ", errorMsg: " + errorMsg);
                        ApmLog.e("MaspConfigProvider", "masp " +url);
                        return null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                ApmLog.e(TAG2, "parse response data error: " + ex.getMessage());
                ApmLog.e(TAG2, "load masp config error, will not start sdk.");
                errorMsg = "parse response data error, " + ex.getMessage();
                return null;
            }
        } else {
            ApmLog.e(TAG2, "http request error, code: " + res.getStatusCode() + ", msg: " + res.getMessage());

            if (!TextUtils.isEmpty(configuration)) {
                ApmLog.i(TAG2, "load masp config failed, use local cached config.");
                return configuration;
            }
        }

        ApmLog.w(TAG2, "load masp config failed, use default config.");
        // Three results are possible: a configuration string, null on an error reply, or
        // "default". "default" is reached by code 0 with an empty configuration, code 1 without a
        // cache, or a non-200 status without a cache.
        return "default";
    }

    @Override
    public String getConfigJson() {
        // Returns the last error message, or null after a successful fetch.
        return errorMsg;
    }

    private RequestBody2 buildRequest() {
        ParamsBody body = new ParamsBody();
        AppInfo si = ApmCore.getInstance().getAppInfo();
        DeviceInfo di = ApmCore.getInstance().getDeviceInfo();

        // The same time value feeds both the timestamp parameter and computeSignature, so the two
        // stay consistent.
        long time = System.currentTimeMillis();

        body.params.put("version", 0);
        body.params.put("timestamp", String.valueOf(time));
        body.params.put("packageName", si.packageName);
        body.params.put("authKey", ApmCore.getInstance().computeSignature(time));
        body.params.put("sdkVersion", si.sdkVersion);
        body.params.put("platform", di.platform);
        body.params.put("imei", di.imei);
        body.params.put("appVersion", si.appVersion);
        body.params.put("networkType", ApmCore.getInstance().getNetworkType());
        body.params.put("imsi", di.imsi);
        body.params.put("model", di.model);
        body.params.put("customId", ApmCore.getInstance().customId);
        body.params.put("customInfo", ApmCore.getInstance().customInfo);
        body.put("md5", md5);

        return body;
    }

    /**
     * 读取本地缓存的云控配置
     */
    private void loadCachedConfig() {
        // With no stored entry nothing changes, and md5 stays "" with configuration null.
        String data = storage.getString("masp_config");
        if (data == null) {
            ApmLog.i(TAG2, "not find local cached masp config.");
            return;
        }

        try {
            // Only this constructor can throw, so a corrupt cache leaves both md5 and
            // configuration at their defaults.
            JSONObject obj = new JSONObject(data);
            md5 = obj.optString("md5", "");
            configuration = obj.optString("configuration");
            if (!TextUtils.isEmpty(configuration)) {
                // Backslashes are stripped only from the log text; configuration itself is
                // unchanged.
                ApmLog.i(TAG2, "load cached masp config success：" + configuration.replaceAll("\\\\", ""));
            }
        } catch (JSONException e) {
            ApmLog.e(TAG2, "parse cached masp config data error: " + e.getMessage());
        }
    }
}
