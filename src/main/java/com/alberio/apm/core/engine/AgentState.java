/*
 * Holds data reported before the main engine runs, plus the switches that decide which of it may
 * be sent later. init reads the cached masp config into preStartConfig and opens the cache.
 * cacheData then keeps one item per call, and flushCache ends caching through stop and sends the
 * items that the live ApmCore switches still allow. All public methods lock on the single
 * instance, so caching, flushing and stopping never interleave. After stop, a later init opens a
 * new cache and reads the switches again from the stored config.
 */
package com.alberio.apm.core.engine;

import android.content.Context;
import android.text.TextUtils;

import com.alberio.apm.agent.impl.instrumentation.WsHttpCollectEngine;
import com.alberio.apm.core.ApmLog;
import com.alberio.apm.core.ApmOption;
import com.alberio.apm.core.config.ApmCore;
import com.alberio.apm.core.config2.AppConfig;
import com.alberio.apm.core.report.ReportData;
import com.alberio.apm.core.report.http.TransactionRecord;
import com.alberio.apm.core.webtiming.WebPageCollectData;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public final class AgentState {

    private static final AgentState INSTANCE = new AgentState();

    /*
     * pre-start module switches, parsed from the cached masp config.
     */
    public final ApmCore.ApmSwitches preStartConfig = new ApmCore.ApmSwitches();
    /**
     * True from init until stop; cacheData does nothing outside that window.
     */
    private boolean started;

    /**
     * Null until init and again after stop; holds at most 1000 items.
     */
    private LinkedList<ReportData> cachedEvents;

    private AgentState() {
    }

    public static AgentState getInstance() {
        return INSTANCE;
    }

    /**
     * A repeat call or a null context changes nothing. The switches are loaded before started is
     * set, so a parse failure only leaves preStartConfig as it was.
     */
    public final synchronized void init(Context context) {
        if (started) {
            return;
        }

        if (context == null) {
            return;
        }

        // load the pre-start module switches from the cached config
        loadModuleStatus();

        started = true;

        cachedEvents = new LinkedList<ReportData>();
    }

    public final synchronized void flushCache() {
        // The list is taken before stop clears the field, so the items cached so far can still be
        // sent.
        final LinkedList<ReportData> caches = cachedEvents;

        // stop collecting new data.
        stop();

        // report
        final ApmCore.ApmSwitches current = ApmCore.getInstance().switches;

        // These come from the live ApmCore switches, not from preStartConfig, which stop has just
        // reset.
        final boolean isWebHttp = current.networkSwitchSnapshot;
        final boolean isWebPage = current.webViewEnabled;

        final int cachedSize = caches != null ? caches.size() : 0;

        // With both switches off, nothing is sent and the log shows a report size of 0.
        if (!(isWebHttp || isWebPage)) {

            ApmLog.i("[WSAPM]", "PreStartEngine, " +
                    "cached size " + cachedSize + "," +
                    "report data size: " + 0);

            return;
        }

        final LinkedList<ReportData> temp =
                new LinkedList<ReportData>();

        if (cachedSize > 0) {
            for (ReportData report : caches) {
                // Each HTTP record is checked by its URL against the collect engine, so one cached
                // request can be dropped while another is sent.
                if (report instanceof TransactionRecord) {
                    if (!WsHttpCollectEngine.
                            getInstance().enableSingleNetworkCollect(((
                            TransactionRecord) report).url)) {
                        continue;
                    }
                }
                // Web page items need the web view switch; items of any other type pass through
                // unchanged.
                if (report instanceof WebPageCollectData) {
                    if (!isWebPage) {
                        continue;
                    }
                }

                temp.add(report);
            }
        }

        if (temp.size() > 0) {
            final ReportData[] datas = new ReportData[temp.size()];
            temp.toArray(datas);
            // The kept items go out as one asynchronous batch; when filtering leaves none, no
            // report is made.
            ApmDataReporter.getInstance().reportAsync(datas);
        }

        ApmLog.i("[WSAPM]", "PreStartEngine, " +
                "cached size " + cachedSize + "," +
                "report data size: " + temp.size());
    }

    /**
     * preStartConfig is reset here, so after a flush the pre-start switches stay off until the
     * next init.
     */
    public final synchronized void stop() {
        if (!started) {
            return;
        }

        started = false;

        // reset the pre-start switches.
        preStartConfig.resetSwitches();

        cachedEvents = null;
    }

    private ApmCore.ApmSwitches getModuleConfig() {
        return preStartConfig;
    }

    /**
     * Calls before init or after stop do nothing. When the cache is full the oldest items stay and
     * each new one is dropped.
     */
    public final synchronized void cacheData(ReportData... data) {
        if (!started) {
            return;
        }

        // only the first item is cached, up to 1000 cached items
        final ReportData d = data[0];
        if (cachedEvents.size() >= 1000) {
            return;
        }

        cachedEvents.add(d);
    }

    // load the pre-start module switches from the cached masp config.
    private void loadModuleStatus() {
        // A missing or empty entry leaves preStartConfig untouched.
        final String json = ApmCore.getInstance().
                getPrefStore().getString("masp_config");

        if (TextUtils.isEmpty(json)) {
            return;
        }

        final AppConfig config = new AppConfig();
        try {
            // The cache holds the whole server reply; its "configuration" is a JSON string.
            final String configurationJson =
                    (new JSONObject(json)).optString(
                            "configuration");
            if (TextUtils.isEmpty(configurationJson)) {
                return;
            }
            final JSONObject configuration = new JSONObject(configurationJson);
            // Keys that are absent keep the values of a new AppConfig.
            config.enabled = configuration.optBoolean(
                    "enableSDK", config.enabled);
            config.moduleStatus = configuration.optString(
                    "moduleStatus", config.moduleStatus);
        } catch (JSONException e) {

            ApmLog.e("[WSAPM]",
                    "initPreStartModuleStatus failed: " + e.getMessage());

            return;
        }

        // A config with the SDK turned off leaves preStartConfig untouched.
        if (!config.enabled) {
            return;
        }

        final ApmCore.ApmSwitches switches = new ApmCore.ApmSwitches();
        switches.parseSwitches(config.moduleStatus);

        final ApmOption option = ApmCore.getInstance().apmOption;
        // Both web view switches are copied only when the lowest bit of the option's pre-start
        // modules is set; for example 3 copies them and 2 does not. Otherwise preStartConfig keeps
        // its current values.
        if (option != null) {
            // bit 1: web view pre-start module
            if ((option.getPreStartModules() & 1) != 0) {
                preStartConfig.networkSwitchSnapshot =
                        switches.networkSwitchSnapshot;

                preStartConfig.webViewEnabled =
                        switches.webViewEnabled;

                ApmLog.print("[WSAPM]", "PreStart WebViewHttp " +
                        "switch is " + preStartConfig.networkSwitchSnapshot);

                ApmLog.print("[WSAPM]", "PreStart WebViewPage " +
                        "switch is " + preStartConfig.webViewEnabled);
            }
        }
    }
}
