/*
 * Describes where logs are uploaded, how many log files to keep and the debug log level. Each
 * field starts from MufConfig or the saved authentication data and is then overridden by bounded
 * values from JSON.
 */
package com.alberio.muf.server.auth;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alberio.muf.MUFLogLevel;
import com.alberio.muf.auth.MufConfig;

import org.json.JSONObject;

public class LogConfig {
    public String address = MufConfig.uploadUrl;

    public int maxFileCount = MufConfig.maxLogFileCount;

    /**
     * Calls AuthResult.getLogLevel, and through it UserData, every time a LogConfig is
     * constructed.
     */
    public int debugLogLevel = AuthResult.getLogLevel().value();

    private void setAddress(String address) {
        if (!TextUtils.isEmpty(address)) {
            this.address = address;
        }
    }

    /**
     * Clamps to 2..5, so 10 becomes 5, 0 becomes 2 and 3 stays 3. Because fromJson passes the
     * current value as the default, the clamp also applies to MufConfig.maxLogFileCount whenever a
     * JSON object is given, but not when it is null.
     */
    private void setMaxFileCount(int maxFileCount) {
        if (maxFileCount > 5) {
            this.maxFileCount = 5;
        } else if (maxFileCount < 2) {
            this.maxFileCount = 2;
        } else {
            this.maxFileCount = maxFileCount;
        }
    }

    /**
     * An unknown level number leaves the previous value in place.
     */
    private void setDebugLogLevel(int debugLogLevel) {
        if (MUFLogLevel.valueOf(debugLogLevel) != null) {
            this.debugLogLevel = debugLogLevel;
        }
    }

    static LogConfig fromJson(JSONObject json) {
        LogConfig log = new LogConfig();

        if (json != null) {
            log.setAddress(json.optString("address", log.address));
            log.setMaxFileCount(json.optInt("maxFileCount", log.maxFileCount));
            log.setDebugLogLevel(json.optInt("debugLogLevel", log.debugLogLevel));
        }

        return log;
    }

    @NonNull
    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("address", address);
            jsonObject.put("maxFileCount", maxFileCount);
            jsonObject.put("debugLogLevel", debugLogLevel);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
