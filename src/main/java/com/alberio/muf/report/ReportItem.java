/*
 * One queued upload: the target url, the file to send, extra form fields in data, the kit to
 * notify and an id. Queues store items as JSON strings, so fromJson and toJson must stay in step.
 * toKitMap flattens an item for a kit's onReportEnd callback.
 */
package com.alberio.muf.report;

import android.text.TextUtils;

import com.alberio.muf.logging.MUFLog2;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportItem {
    public String url;
    public String filePath;
    public JSONObject data;
    public String kit;
    public String id;
    /**
     * Number of failed upload attempts so far; handleFailure raises it and compares it with
     * maxRetries.
     */
    int count = 0;

    ReportItem(String url, String filePath, JSONObject data, String kit, String id) {
        this.url = url;
        this.filePath = filePath;
        this.data = data;
        this.kit = kit;
        this.id = id;
    }

    static ReportItem fromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        // Entries without url, filePath or an object under data give null, which the sender then
        // dequeues.
        if (!(object.has("url") && object.has("filePath"))) {
            return null;
        }

        JSONObject data = object.optJSONObject("data");
        if (data == null) {
            return null;
        }

        // A missing kit or id becomes an empty string, and a missing count reads as 0.
        ReportItem item = new ReportItem(object.optString("url"), object.optString("filePath"), data, object.optString("kit"), object.optString("id"));
        item.count = object.optInt("count");
        return item;
    }

    void put(String key, Object value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();

        object.put("url", url);
        object.put("filePath", filePath);
        object.put("count", count);
        object.put("data", data);
        object.put("id", id);
        // kit is left out when empty, and fromJson reads the absent key back as an empty string.
        if (!TextUtils.isEmpty(kit)) {
            object.put("kit", kit);
            MUFLog2.logDebug("count " + count);
        }

        return object;
    }

    HashMap<String, Object> toKitMap() {
        HashMap<String, Object> map = new HashMap<>(16);
        map.put("url", url);
        map.put("filePath", filePath);
        if (data == null) return map;
        // Keys in data are copied after url and filePath, so a data key named url or filePath
        // replaces those values.
        Iterator iterator = data.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            try {
                map.put(key, data.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return map;
    }
}
