package com.alberio.apm.core.crypto;

import org.json.JSONArray;

/**
 * Helpers for reading configuration values.
 */
public final class ConfigValues {

    private ConfigValues() {
    }

    /**
     * value when it lies in [min, max], otherwise defaultValue; for example (1, 10, 0, 5) gives 5.
     */
    public static int clampValue(int min, int max, int value, int defaultValue) {
        if (value < min || value > max) {
            return defaultValue;
        }
        return value;
    }

    /**
     * The array's entries as strings; a null array gives an empty one.
     */
    public static String[] toStringList(JSONArray array) {
        if (array == null) {
            return new String[0];
        }
        String[] list = new String[array.length()];
        for (int i = 0; i < list.length; i++) {
            list[i] = array.optString(i);
        }
        return list;
    }
}
