/*
 * Process-wide gate that decides whether a URL's traffic is collected. start reads the network and
 * WebSocket switches from ApmCore and compiles the optional exclude and include regexes from
 * AppConfig. The enable checks then require a started engine, the matching switch and a URL that
 * passes the filters. The public methods synchronize on the singleton, so a check never sees start
 * or stop half done.
 */
package com.alberio.apm.agent.impl.instrumentation;

import android.text.TextUtils;

import com.alberio.apm.agent.impl.socket.WsSocketMonitor;
import com.alberio.apm.core.config.ApmCore;
import com.alberio.apm.core.config2.AppConfig;
import com.alberio.apm.core.crypto.DeviceInfo;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class WsHttpCollectEngine {
    private static volatile boolean started = false;
    /**
     * Static flags, but written only inside synchronized instance methods of the single instance,
     * so they share its lock.
     */
    private static boolean singleCollectEnabled = false;
    private static boolean webSocketCollectEnabled = false;
    private Pattern includePattern;
    private Pattern excludePattern;

    private WsHttpCollectEngine() {
    }

    private static volatile WsHttpCollectEngine instance = null;

    public static WsHttpCollectEngine getInstance() {
        if (instance == null) {
            synchronized (WsHttpCollectEngine.class) {
                if (instance == null) {
                    instance = new WsHttpCollectEngine();
                }
            }
        }
        return instance;
    }

    /**
     * Runs only while not started. If neither switch is on, started stays false and a later call
     * can try again, yet the patterns are still compiled. An invalid regex is logged and treated
     * as absent: a bad exclude pattern excludes nothing, and a bad include pattern admits
     * everything.
     */
    public synchronized void start(AppConfig config) {
        if ((!started) && config != null) {
            if (ApmCore.getInstance().switches.networkEnabled) {
                WsSocketMonitor.install();
                singleCollectEnabled = true;
                started = true;
            }
            if (ApmCore.getInstance().switches.webSocketEnabled) {
                webSocketCollectEnabled = true;
                started = true;
            }

            try {
                excludePattern = TextUtils.isEmpty(config.blackUrlRegex) ? null : Pattern.compile(config.blackUrlRegex);
            } catch (PatternSyntaxException e) {
                e.printStackTrace();
                excludePattern = null;
            }

            try {
                includePattern = TextUtils.isEmpty(config.whiteUrlRegex) ? null : Pattern.compile(config.whiteUrlRegex);
            } catch (PatternSyntaxException e) {
                e.printStackTrace();
                includePattern = null;
            }
        }
    }

    /**
     * Leaves the compiled patterns in place; the next start recompiles them.
     */
    public synchronized  void stop() {
        if (started) {
            WsSocketMonitor.uninstall();
            singleCollectEnabled = false;
            webSocketCollectEnabled = false;
            started = false;
        }
    }

    public synchronized boolean enableSingleNetworkCollect(String url) {
        if (!started || TextUtils.isEmpty(url)) return false;
        if (!singleCollectEnabled) {
            return false;
        }
        return matchesUrlFilter(url);
    }

    public synchronized boolean enableWebSocketNetworkCollect(String url){
        if (!started || TextUtils.isEmpty(url)) return false;
        if(!webSocketCollectEnabled){
            return false;
        }
        return matchesUrlFilter(url);
    }

    /**
     * Dispatches on scheme: HTTP URLs go to the single-request check, "ws:" or "wss:" prefixes
     * (case-insensitive) go to the WebSocket check, and anything else returns false.
     */
    public synchronized boolean enableNetworkCollect(String url){
        if(DeviceInfo.isHttpUrl(url)){
            return enableSingleNetworkCollect(url);
        }
        // ws:// 或 wss:// 开头的地址
        if(!TextUtils.isEmpty(url)
                && (url.regionMatches(true, 0, "ws:", 0, 3) || url.regionMatches(true, 0, "wss:", 0, 4))){
            return enableWebSocketNetworkCollect(url);
        }
        return false;
    }

    private boolean matchesUrlFilter(String url) {
        if (null != excludePattern && excludePattern.matcher(url).matches()) {
            return false;
        }
        if (includePattern == null) {
            return true;
        }
        return includePattern.matcher(url).matches();
    }
}
