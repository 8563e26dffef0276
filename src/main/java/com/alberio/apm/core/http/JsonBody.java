/*
 * Wraps a JSONObject or JSONArray and sends its compact toString() text as the body; content()
 * returns null when no value was set.
 */
package com.alberio.apm.core.http;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JsonBody
 */
public final class JsonBody extends RequestBody2 {

    // json内容
    private Object body;

    private JsonBody(JSONObject object) {
        super();
        body = object;
    }

    private JsonBody(JSONArray array) {
        super();
        body = array;
    }

    @Override
    public final String content() {
        return body == null ? null : body.toString();
    }
}
