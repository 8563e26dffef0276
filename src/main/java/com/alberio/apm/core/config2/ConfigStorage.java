package com.alberio.apm.core.config2;

import android.content.Context;

import com.alberio.apm.core.crypto.PrefStore;

/**
 * Holds the SDK's PrefStore (cached configs, saved session id). init makes it usable; it is done
 * before the config load and again by any early reader, and only the first call creates it.
 */
public final class ConfigStorage {

    private static final String PREFS_NAME = "wsapm_config";

    private static final ConfigStorage INSTANCE = new ConfigStorage();

    private PrefStore prefStore;

    private ConfigStorage() {
    }

    public static ConfigStorage getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the store; null only while no context has been given.
     */
    public synchronized PrefStore init(Context context) {
        if (prefStore == null && context != null) {
            prefStore = new PrefStore(context.getApplicationContext(), PREFS_NAME);
        }
        return prefStore;
    }
}
