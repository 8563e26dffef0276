/*
 * Holds the top-level SDK configuration from the authentication reply: a debug switch, a LogConfig
 * and an array of KitConfig entries. fromJson fills in defaults for anything absent, and toString
 * writes the same key layout that fromJson reads.
 */
package com.alberio.muf.server.auth;

import android.support.annotation.NonNull;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkConfig {
    public boolean debugEnabled = false;

    public LogConfig logConfig;

    /**
     * Never null after fromJson; an absent kitList gives an empty array.
     */
    public KitConfig[] kits = {};

    public static SdkConfig fromJson(JSONObject json) throws JSONException {
        SdkConfig blank = new SdkConfig();

        if (json == null) {
            blank.logConfig = LogConfig.fromJson(null);
            blank.kits = new KitConfig[0];
            return blank;
        }

        // The JSON key is "debug", matching the key toString writes.
        blank.debugEnabled = json.optBoolean("debug", false);

        blank.logConfig = LogConfig.fromJson(json.optJSONObject("log"));

        JSONArray kitList = json.optJSONArray("kitList");
        if (kitList != null) {
            LinkedList<KitConfig> list = new LinkedList<>();
            if (kitList.length() > 0) {
                for (int i = 0; i < kitList.length(); i++) {
                    // An entry that is not a JSON object gives null here, and KitConfig.fromJson
                    // turns it into a default kit, so the array length always equals kitList's
                    // length.
                    list.add(KitConfig.fromJson(kitList.optJSONObject(i)));
                }
            }
            blank.kits = list.toArray(new KitConfig[0]);
        } else {
            blank.kits = new KitConfig[0];
        }

        return blank;
    }

    @Override
    @NonNull
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("debug", debugEnabled);
            if (logConfig != null) {
                json.put("log", new JSONObject(logConfig.toString()));
            }

            if (kits != null) {
                JSONArray array = new JSONArray();
                for (KitConfig kit : kits) {
                    array.put(new JSONObject(kit.toString()));
                }
                json.put("kitList", array);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
