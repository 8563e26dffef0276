/*
 * Turns the server's authentication reply into a code, md5, error message and SdkConfig. With code
 * 0 it uses the reply's configuration; with code 1 it falls back to the configuration last saved
 * in UserData, and otherwise to defaults. It also derives and caches the debug log level from that
 * saved configuration, which LogConfig uses as its default level.
 */
package com.alberio.muf.server.auth;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alberio.muf.MUFLogLevel;
import com.alberio.muf.Utils;
import com.alberio.muf.auth.MufConfig;
import com.alberio.muf.auth.MufEngine;
import com.alberio.muf.auth.UserData;
import com.alberio.muf.logging.MUFLog2;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthResult {
    public int code;

    public String md5 = "";

    public String errorMsg = "";

    public SdkConfig config;

    /**
     * Raw JSON text of the configuration taken from the reply or from the saved copy; it stays ""
     * when defaults are used.
     */
    private String configStr = "";

    public String getConfigStr() {
        return configStr;
    }

    public static final String TAG = "MUF.Auth";

    /**
     * Returns null for empty input, for a reply without a "code" key, or for code 1 when the saved
     * configuration text cannot be parsed; malformed reply JSON throws. For example, {"code":0}
     * gives a default SdkConfig and an empty configStr.
     */
    public static AuthResult parse(String json) throws JSONException {
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        JSONObject jsonObject = new JSONObject(json);
        if (!jsonObject.has("code")) {
            return null;
        }

        MUFLog2.logInDebug(TAG, "auth result : " + json);

        AuthResult result = new AuthResult();
        result.code = jsonObject.optInt("code");
        result.md5 = jsonObject.optString("md5");
        result.errorMsg = jsonObject.optString("errorMsg");
        JSONObject configuration = jsonObject.optJSONObject("configuration");
        if (result.code == 0) {
            result.config = SdkConfig.fromJson(configuration);
            if (configuration != null) {
                result.configStr = configuration.toString();
            }
        }

        // With code 1 the reply's configuration is ignored and the copy stored through
        // UserData.setConfigData is reused; a NullPointerException from the lookup is logged and
        // leaves md5 null, so the defaults below apply.
        if (result.code == 1) {
            String md5 = null;
            try {
                md5 = Utils.requireNonNull(MufEngine.getUserData()).getConfigData();
            } catch (NullPointerException e) {
                MUFLog2.logErrorStackTrace(e);
            }
            if (!TextUtils.isEmpty(md5)) {
                try {
                    MUFLog2.logInDebug(TAG, "auth last config" + md5);
                    result.config = SdkConfig.fromJson(new JSONObject(md5));
                    result.configStr = md5;
                } catch (Exception e) {
                    MUFLog2.logErrorWithTag(TAG, "the last authentication data was error.");
                    return null;
                }
            }
        }

        if (result.config == null) {
            result.config = SdkConfig.fromJson(null);
        }

        if (result.configStr != null) {
            MUFLog2.logInDebug(TAG, "auth configStr : " + result.configStr);
        }

        return result;
    }

    /**
     * Set after the first successful parse of the saved configuration and never cleared in this
     * class; it is volatile so a value set on one thread is seen by others.
     */
    private static volatile MUFLogLevel logLevel = null;

    /**
     * Checks run in this order: no user data or no saved configuration gives the default level
     * even when a level is cached, and only after that is the cache used. A saved configuration
     * without a "log" object yields WARN, an unknown level number yields the default, and
     * unparsable text yields the default without caching.
     */
    public static MUFLogLevel getLogLevel() {
        UserData userData = MufEngine.getUserData();
        if (userData == null) {
            return MufConfig.getDefaultLogLevel();
        }
        String jsonStr = userData.getConfigData();

        if (TextUtils.isEmpty(jsonStr)) {
            MUFLog2.logInfoWithTag(TAG, "the last authentication data was not found.");
            return MufConfig.getDefaultLogLevel();
        }

        if (logLevel != null) {
            return logLevel;
        }

        try {
            MUFLog2.logInDebug(TAG, "auth last config" + jsonStr);
            JSONObject jsonObject = new JSONObject(jsonStr);
            JSONObject logJson = jsonObject.optJSONObject("log");
            if (logJson != null) {
                int levelInt = logJson.optInt("debugLogLevel", MufConfig.getDefaultLogLevel().value());
                MUFLogLevel parsed = MUFLogLevel.valueOf(levelInt);
                logLevel = parsed != null ? parsed : MufConfig.getDefaultLogLevel();
            } else {
                logLevel = MUFLogLevel.WARN;
            }
            return logLevel;

        } catch (Exception e) {
            MUFLog2.logErrorWithTag(TAG, "auth error : the last authentication data was error.");
        }
        return MufConfig.getDefaultLogLevel();
    }

    @Override
    @NonNull
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("md5", md5);
            json.put("errorMsg", errorMsg);
            if (config != null) {
                json.put("configuration", new JSONObject(config.toString()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
