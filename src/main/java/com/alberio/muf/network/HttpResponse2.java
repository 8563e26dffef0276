/*
 * Holds a finished response's body bytes and its headers, with each header's values joined into
 * one string, plus helpers that read the body as UTF-8 text, a JSON object or a bitmap;
 * ResponseCallback is how HttpRequest2 delivers it.
 */
package com.alberio.muf.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class HttpResponse2 {
    private byte[] data;
    private Map<String, String> headers;

    HttpResponse2(byte[] bytes, Map<String, List<String>> dataMap) {
        data = bytes;
        headers = new HashMap<>();
        // Each header's value list becomes one string, so ["a", "b"] gives "a, b"; the status
        // line, which HttpURLConnection lists under a null key, is kept under null.
        Iterator<Map.Entry<String, List<String>>> iterator = dataMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<String>> item = iterator.next();
            headers.put(item.getKey(), TextUtils.join(", ", item.getValue()));
        }
    }

    private static String decodeUtf8(byte[] bytes) throws UnsupportedEncodingException {
        return new String(bytes, "UTF-8");
    }

    public final Map<String, String> getHeaders() {
        return headers;
    }

    public final byte[] getData() {
        return data;
    }

    public final String getString() throws UnsupportedEncodingException {
        return decodeUtf8(data);
    }

    public final JSONObject getJson() throws JSONException, UnsupportedEncodingException {
        return new JSONObject(decodeUtf8(data));
    }

    public final Bitmap getBitmap() {
        Bitmap map = null;
        // An empty body returns null without decoding; bytes that BitmapFactory cannot decode also
        // give null.
        if (data.length != 0) {
            map = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        return map;
    }

    public interface ResponseCallback {
        void onSuccess(int httpCode, HttpResponse2 response);

        void onError(int httpCode, String errorMsg);
    }
}
