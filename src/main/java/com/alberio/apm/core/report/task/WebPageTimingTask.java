package com.alberio.apm.core.report.task;

import com.alberio.apm.agent.impl.instrumentation.WsJavaScriptBridge;
import com.alberio.apm.core.ApmLog;
import com.alberio.apm.core.crypto.DeviceInfo;
import com.alberio.apm.core.engine.ActionIdManager;
import com.alberio.apm.core.engine.AgentState;
import com.alberio.apm.core.engine.ApmDataReporter;
import com.alberio.apm.core.report.http.NavigationRecord;
import com.alberio.apm.core.report.http.TransactionRecord;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a page's navigation timing JSON (from the WebView bridge) into one HTTP record. The caller
 * has checked the switches. Like the WebView error records, the record carries the web id in its
 * page url column and the http type in its referrer column.
 */
public final class WebPageTimingTask implements Runnable {

    private final String timing;
    private final WsJavaScriptBridge.WebViewState webViewState;
    private final String url;
    private final String webId;
    private final String httpType;

    public WebPageTimingTask(String timing, WsJavaScriptBridge.WebViewState webViewState, String url, String webId, String httpType) {
        this.timing = timing;
        this.webViewState = webViewState;
        this.url = url;
        this.webId = webId;
        this.httpType = httpType;
    }

    @Override
    public void run() {
        try {
            TransactionRecord record = new NavigationRecord(webViewState, url, new JSONObject(timing));
            record.pageUrl = webId;
            record.referrer = httpType;
            DeviceInfo.getUrlHost(url);
            ActionIdManager.getInstance();
            record.sessionId = ActionIdManager.getLastActionId();
            // While the pre-start snapshot is set, the record is cached instead of reported.
            if (AgentState.getInstance().preStartConfig.networkSwitchSnapshot) {
                AgentState.getInstance().cacheData(record);
                return;
            }
            ApmDataReporter.getInstance().report(record);
        } catch (JSONException e) {
            ApmLog.w("[WSAPM]", "reportJsTiming error: " + e.getMessage());
        }
    }
}
