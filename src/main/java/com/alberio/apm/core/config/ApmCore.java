package com.alberio.apm.core.config;

import android.app.Application;
import android.text.TextUtils;

import com.alberio.apm.core.ApmOption;
import com.alberio.apm.core.WsApm;
import com.alberio.apm.core.config2.ConfigStorage;
import com.alberio.apm.core.crypto.DeviceInfo2;
import com.alberio.apm.core.crypto.PrefStore;
import com.alberio.apm.core.report.AppInfo;
import com.alberio.apm.core.report.DeviceInfo;
import com.alberio.muf.auth.HashUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Process-wide state of the APM SDK: what WsApm.create and the setters store, the module
 * switches of the applied config, and the app and device data sent with every request.
 */
public final class ApmCore {

    private static final ApmCore INSTANCE = new ApmCore();

    public Application application;
    public String appKey;
    public String appSecret;
    /**
     * Null until WsApm.create sets it; it is set only once.
     */
    public ApmOption apmOption;
    public WsApm.ApmLogType logType = WsApm.ApmLogType.ANDROID;
    /**
     * Held weakly, see WsApm.setEventListener. Never null; it may hold null.
     */
    public WeakReference<WsApm.EventListener> eventListenerRef =
            new WeakReference<WsApm.EventListener>(null);
    public String customId = "";
    public String customInfo = "";
    /**
     * One id per process start. It also names this start's report cache directory. Request tags
     * are made from it, and SocketRegistry only updates tags that start with "wsid-".
     */
    public final String sessionId = "wsid-" + UUID.randomUUID().toString();
    /**
     * The session id the previous start saved, read by ProxyRouter.
     */
    public String storedSessionId;
    /**
     * Switches of the applied config; all off until a config is applied.
     */
    public final ApmSwitches switches = new ApmSwitches();

    private AppInfo appInfo;
    private DeviceInfo deviceInfo;

    private ApmCore() {
    }

    public static ApmCore getInstance() {
        return INSTANCE;
    }

    /**
     * App data (package name, versions) sent with requests and reports; built on first use.
     */
    public synchronized AppInfo getAppInfo() {
        if (appInfo == null) {
            appInfo = new AppInfo(application);
        }
        return appInfo;
    }

    /**
     * Device data (platform, model, encrypted ids) sent with requests and reports; built on
     * first use.
     */
    public synchronized DeviceInfo getDeviceInfo() {
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo(application);
        }
        return deviceInfo;
    }

    /**
     * The package suffix of the applied config is appended to the package name that requests
     * and reports carry. An empty suffix keeps the plain package name.
     */
    public synchronized void applyPackageSuffix(String packageSuffix) {
        AppInfo signer = new AppInfo(application);
        if (!TextUtils.isEmpty(packageSuffix)) {
            signer.packageName = signer.packageName + packageSuffix;
            signer.packageNameHash = AppInfo.crc32Hex(signer.packageName.getBytes());
        }
        appInfo = signer;
    }

    /**
     * The current network type ("wifi", "4g", ...), sent under the key "networkType".
     */
    public String getNetworkType() {
        return DeviceInfo2.getNetworkType(application);
    }

    /**
     * The "authKey" of a request sent at the given time: MD5 of app key, timestamp and secret.
     */
    public String computeSignature(long timestamp) {
        return HashUtils.md5String(appKey + timestamp + appSecret);
    }

    /**
     * The SDK's own preferences (cached configs, saved session id).
     */
    public PrefStore getPrefStore() {
        return ConfigStorage.getInstance().init(application);
    }

    /**
     * Tells the listener that a start step succeeded: 1 config loaded, 2 config applied.
     */
    public void notifySuccess(int event) {
        notifyListener(event, WsApm.EventListener.CODE_SUCCESS, "success");
    }

    /**
     * Tells the listener that a start step failed; step is the event code of that step.
     */
    public void notifyError(int step, int code, String desc) {
        notifyListener(step, code, desc);
    }

    private void notifyListener(int event, int code, String desc) {
        WsApm.EventListener listener = eventListenerRef.get();
        if (listener == null) {
            return;
        }
        Map<String, Object> meta = new HashMap<String, Object>(2);
        meta.put(WsApm.EventListener.KEY_ERROR_CODE, code);
        meta.put(WsApm.EventListener.KEY_DESCRIPTION, desc);
        listener.onEvent(event, meta);
    }

    /**
     * Module switches, parsed from the config's "moduleStatus": a string of '0'/'1' flags, one
     * per position. Position (0-based):
     * <pre>
     *  0 networkEnabled         HTTP request collection
     *  1 crashEnabled           crash capture
     *  2 anrEnabled             ANR watchdog
     *  3 dnsEnabled             DNS hijack check
     *  4 webViewEnabled         WebView page collection
     *  5 networkSwitchSnapshot  WebView HTTP request collection
     *  6 ipDispatchEnabled      IP dispatch
     *  7 cubEnabled             user actions and pages
     *  8 webSocketEnabled       WebSocket handshake collection
     *  9-20                     reserved
     * </pre>
     * A position that is missing or holds anything but '1' is off.
     */
    public static class ApmSwitches {
        public boolean networkEnabled;
        public boolean crashEnabled;
        public boolean anrEnabled;
        public boolean dnsEnabled;
        public boolean webViewEnabled;
        public boolean networkSwitchSnapshot;
        public boolean ipDispatchEnabled;
        public boolean cubEnabled;
        public boolean webSocketEnabled;

        public ApmSwitches() {
        }

        public synchronized void parseSwitches(String moduleStatus) {
            networkEnabled = isOn(moduleStatus, 0);
            crashEnabled = isOn(moduleStatus, 1);
            anrEnabled = isOn(moduleStatus, 2);
            dnsEnabled = isOn(moduleStatus, 3);
            webViewEnabled = isOn(moduleStatus, 4);
            networkSwitchSnapshot = isOn(moduleStatus, 5);
            ipDispatchEnabled = isOn(moduleStatus, 6);
            cubEnabled = isOn(moduleStatus, 7);
            webSocketEnabled = isOn(moduleStatus, 8);
        }

        public synchronized void resetSwitches() {
            parseSwitches(null);
        }

        private static boolean isOn(String moduleStatus, int position) {
            return moduleStatus != null && moduleStatus.length() > position
                    && moduleStatus.charAt(position) == '1';
        }
    }
}
