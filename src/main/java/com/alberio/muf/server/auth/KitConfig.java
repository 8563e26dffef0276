/*
 * Holds one kit entry from the configuration's kitList and converts it to and from JSON, with name
 * "unknown" and code -3 as defaults.
 */
package com.alberio.muf.server.auth;

import android.support.annotation.NonNull;

import org.json.JSONObject;

public class KitConfig {
    public String name = "unknown";

    public int code = -3;

    public String configUrl = "";

    public String extData = "";

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Only -3, -2, -1 and 0 are kept; any other value, such as 1 or 5, is stored as -3.
     */
    public void setCode(int code) {
        switch (code) {
            case -3:
            case -2:
            case -1:
            case 0:
                this.code = code;
                break;
            default:
                this.code = -3;
        }
    }

    public void setConfigUrl(String configUrl) {
        this.configUrl = configUrl;
    }

    public void setExtData(String extData) {
        this.extData = extData;
    }

    /**
     * A null object yields a kit with all defaults; an absent configUrl or extData becomes ""
     * through optString.
     */
    static KitConfig fromJson(JSONObject json) {
        KitConfig kit = new KitConfig();

        if (json != null) {
            kit.setName(json.optString("name", "unknown"));
            kit.setCode(json.optInt("code", -3));
            kit.setConfigUrl(json.optString("configUrl"));
            kit.setExtData(json.optString("extData"));
        }

        return kit;
    }

    @Override
    @NonNull
    public String toString() {
        JSONObject json = new JSONObject();

        try {
            json.put("name", name);
            json.put("code", code);
            json.put("configUrl", configUrl);
            json.put("extData", extData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
