package com.alberio.apm.core.report.task;

import com.alberio.apm.agent.impl.instrumentation.WsJavaScriptBridge;
import com.alberio.apm.core.ApmLog;
import com.alberio.apm.core.crypto.DeviceInfo;
import com.alberio.apm.core.engine.ActionIdManager;
import com.alberio.apm.core.engine.AgentState;
import com.alberio.apm.core.engine.ApmDataReporter;
import com.alberio.apm.core.report.http.ResourceRecord;
import com.alberio.apm.core.report.http.TransactionRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a page's resource timing entries (a JSON array from the WebView bridge, offsets from
 * timeOrigin) into one HTTP record each. The caller has checked the switches. Each record carries
 * the web id in its page url column and the http type in its referrer column.
 */
public final class WebPageResourceTask implements Runnable {

    private final String resources;
    private final WsJavaScriptBridge.WebViewState webViewState;
    private final long timeOrigin;
    private final String webId;
    private final String httpType;

    public WebPageResourceTask(String resources, WsJavaScriptBridge.WebViewState webViewState, long timeOrigin, String webId, String httpType) {
        this.resources = resources;
        this.webViewState = webViewState;
        this.timeOrigin = timeOrigin;
        this.webId = webId;
        this.httpType = httpType;
    }

    @Override
    public void run() {
        try {
            ActionIdManager.getInstance();
            // One session id for the whole batch, so every resource from this call shares it.
            String sessionId = ActionIdManager.getLastActionId();
            JSONArray entries = new JSONArray(resources);
            // If parsing fails partway, entries already handled stay reported or cached.
            for (int i = 0; i < entries.length(); i++) {
                JSONObject timing = entries.getJSONObject(i);
                String name = timing.optString("name");
                if (name == null) {
                    continue;
                }
                DeviceInfo.getUrlHost(name);
                TransactionRecord record = new ResourceRecord(webViewState, timing, timeOrigin);
                record.pageUrl = webId;
                record.referrer = httpType;
                record.sessionId = sessionId;
                if (AgentState.getInstance().preStartConfig.networkSwitchSnapshot) {
                    AgentState.getInstance().cacheData(record);
                } else {
                    ApmDataReporter.getInstance().report(record);
                }
            }
        } catch (JSONException e) {
            ApmLog.w("[WSAPM]", "reportJsResource error: " + e.getMessage());
        }
        // Runs after the catch, so method info is cleared even when the JSON fails to parse.
        webViewState.removeMethodInfoByType("xhr");
        webViewState.removeExpiredMethodInfo();
    }
}
