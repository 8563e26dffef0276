/*
 * Loads the app's configuration when a refresh is requested and answers config queries for the
 * rest of the SDK. On its first run, refreshConfig picks a provider on a background thread, loads
 * through it, records the outcome in loaded and calls each listener's onConfigLoaded or
 * onConfigFailed. getConfig, getConfigJson and getReportServerUrl read through the chosen provider
 * and use fixed fallbacks while none is chosen. The provider field is volatile because the
 * background thread writes it and callers' threads read it.
 */
package com.alberio.apm.core.engine;

import android.content.Context;
import android.text.TextUtils;

import com.alberio.apm.core.ApmLog;
import com.alberio.apm.core.async.ScheduledRunner;
import com.alberio.apm.core.config2.AccDebugSwitch;
import com.alberio.apm.core.config2.ApmConfigFile;
import com.alberio.apm.core.config2.AppConfig;
import com.alberio.apm.core.config2.ConfigProvider;
import com.alberio.apm.core.config2.MaspConfigProvider;
import com.alberio.apm.core.config2.PropertiesConfigProvider;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ApmConfig implements ConfigProvider {
    private static final String TAG = "ConfigEngine";

    private static final ApmConfig INSTANCE = new ApmConfig();

    private ApmConfig() {
    }

    public static ApmConfig getInstance() {
        return INSTANCE;
    }

    /**
     * not implemented here, see
     * {@link #refreshConfig(Context)}
     */
    @Override
    public final boolean loadConfig() {
        throw new RuntimeException("not implement the method loadConfig.");
    }

    /**
     * refresh config asynchronously and notify all listeners of the result.
     *
     * @param context
     */
    public final void refreshConfig(final Context context) {
        if (context == null) {
            ApmLog.e(TAG, "refreshConfig failed, context is null.");
            return;
        }

        // The debug switch is updated on the calling thread, before the background load starts.
        AccDebugSwitch.getInstance().updateFromSettings(context);

        // refresh config in a background thread.
        ScheduledRunner.submit(new Runnable() {
            @Override
            public final void run() {
                // init provider.
                if (provider == null) {
                    // A properties provider is tried first. If it can't load, a masp provider
                    // built from this context is used and kept for every later refresh. The chosen
                    // provider is loaded again just below, so on first use a properties config is
                    // read twice.
                    ConfigProvider candidate = new PropertiesConfigProvider();
                    if (!candidate.loadConfig()) {
                        candidate = new MaspConfigProvider(context);
                    }
                    provider = candidate;
                }

                // load config.
                loaded.set(provider.loadConfig());

                ApmLog.i(TAG, "load config result : " + loaded.get());
                if (loaded.get()) {
                    // notify listeners that the config is loaded
                    for (ConfigListener listener : listeners) {
                        // Listeners are called on the background thread, not on the caller's
                        // thread.
                        listener.onConfigLoaded();
                    }
                } else {
                    ApmLog.e(TAG, "start apm failed : load config failed");

                    for (ConfigListener listener : listeners) {
                        listener.onConfigFailed("load config failed: " +
                                provider.getConfigJson());
                    }
                }
            }
        });
    }

    /**
     * A listener added after a successful load is told at once on the adding thread, and it is
     * told again on the next successful refresh.
     */
    private void addListener(ConfigListener listener) {
        listeners.add(listener);
        // already loaded, notify immediately.
        if (loaded.get()) {
            listener.onConfigLoaded();
        }
    }

    private void removeListener(ConfigListener listener) {
        if (listener == null) {
            return;
        }

        listeners.remove(listener);
    }

    public static interface ConfigListener {
        public void onConfigLoaded();

        public void onConfigFailed(String msg);
    }

    volatile ConfigProvider provider;

    /**
     * addListener reads this to decide whether a new listener needs an immediate call.
     */
    AtomicBoolean loaded = new AtomicBoolean(false);
    // Copy-on-write: a start adds its listener while an earlier refresh may be notifying.
    List<ConfigListener> listeners = new CopyOnWriteArrayList<ConfigListener>();

    /**
     * get report server url
     * 1.from config file
     * 2.from remote config
     * 3.default server
     */
    public final String getReportServerUrl() {
        // from config file
        String url;
        // A non-empty value in the config file wins even over a remote value.
        if (!TextUtils.isEmpty(url = ApmConfigFile.InstanceHolder.getInstance().
                getProperty("report_server_url"))) {
            return url;
        }

        // from remote config
        final AppConfig config = getConfig();
        if (!TextUtils.isEmpty(config.uploadConfig.reportUrl)) {
            return config.uploadConfig.reportUrl;
        }

        // default server
        return "https://mlog.vendor.example/sce/upload";
    }

    private AppConfig defaultConfig;

    @Override
    public final AppConfig getConfig() {
        // Before the first refresh has chosen a provider, callers get a disabled config with the
        // module status string shown, created once and reused.
        if (provider == null) {
            if (fallbackConfig == null) {
                fallbackConfig = new AppConfig();
                fallbackConfig.enabled = false;
                fallbackConfig.moduleStatus = "000000000000000000000";
            }
            return fallbackConfig;
        }

        final AppConfig config = provider.getConfig();

        // use an empty config if the provider returns null.
        if (config == null) {
            // When a provider exists but returns null, callers get a fresh AppConfig with its own
            // defaults, also created once and reused.
            if (defaultConfig == null) {
                defaultConfig = new AppConfig();
            }
            return defaultConfig;
        }

        return config;
    }

    private AppConfig fallbackConfig;

    @Override
    public final String getConfigJson() {
        // Empty until a refresh has chosen a provider.
        if (provider == null) {
            return "";
        }
        return provider.getConfigJson();
    }
}
