package com.alberio.apm.core.crypto;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One private SharedPreferences file of the SDK: strings are read with getString and written
 * through editor (putString, then apply).
 */
public final class PrefStore {

    private final SharedPreferences preferences;
    public final Editor editor;

    public PrefStore(Context context, String name) {
        this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        this.editor = new Editor(preferences.edit());
    }

    /**
     * Null when the key was never written.
     */
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public static final class Editor {
        private final SharedPreferences.Editor edit;

        Editor(SharedPreferences.Editor edit) {
            this.edit = edit;
        }

        public Editor putString(String key, String value) {
            edit.putString(key, value);
            return this;
        }

        /**
         * Writes the pending changes in the background.
         */
        public void apply() {
            edit.apply();
        }
    }
}
