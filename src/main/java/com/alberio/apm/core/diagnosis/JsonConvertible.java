/*
 * Lets an object be written to and read back from a JSONObject.
 */
package com.alberio.apm.core.diagnosis;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonConvertible {
    JSONObject toJson() throws JSONException;

    void fromJson(JSONObject src);
}
