/*
 * Collects the findings of one network diagnosis run and turns them into JSON. setStartCode,
 * setSettingCode and setPingCode each store the raw code and a matching StatusInfo under a fixed
 * key in statusMap. Per-URL probe results arrive through addResult and are grouped by URL in
 * resultsByHost. buildStatusMap later folds each URL's accelerated and plain results into one
 * status entry and records failures in failedUrls. toJson writes codes, per-URL codes, raw results
 * and ping lists. fromJson restores only the results and ping lists, and only into collections
 * that are still empty.
 */
package com.alberio.apm.core.diagnosis;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 诊断结果。
 *
 */
public final class DiagnosisResult implements JsonConvertible {

    /**
     * 开始检测相关信息标志
     */
    public static final String START_KEY = "PRE";

    /**
     * 网络设置相关信息检测标志
     */
    public static final String SETTING_KEY = "NET";

    /**
     * PING检测标志
     */
    public static final String PING_KEY = "PING";

    /**
     * 探测域名相关信息检测标志
     */
    public static final String PROBE_KEY = "PROBE";

    /**
     * 执行探测前，网络状态信息，包括dns和localHost信息
     */
    public String localhost = "";
    /**
     * Stays null until loadNetworkInfo runs with a non-null context, while localhost and ifconfig
     * start as empty strings.
     */
    public String dns;
    private String ifconfig = "";

    int startCode;
    int settingCode;
    public int pingCode;
    /**
     * Reads 0 until markSdkDisabled sets it to 1001; toJson does not write it.
     */
    public int sdkCode;
    private int extraCode;
    /**
     * 是否手动诊断
     */
    public boolean manual;
    /**
     * 是否已取消
     */
    public boolean cancelled;

    private String netType;
    /**
     * Masp加速域名测速结果。
     */
    public List<PingResult> maspItems = Collections.synchronizedList(new LinkedList<PingResult>());

    /**
     * 自定义域名测速结果
     */
    public List<PingResult> customItems = Collections.synchronizedList(new LinkedList<PingResult>());

    /**
     * 各项检测状态
     */
    Map<String, StatusInfo> statusMap = new HashMap<>();

    /**
     * 诊断结果。
     *
     * @see #addResult(NetworkProbeResult)
     */
    Map<String, List<NetworkProbeResult>> resultsByHost = new ConcurrentHashMap<>();

    /**
     * 检测失败URL
     */
    List<String> failedUrls = new LinkedList<>();

    public DiagnosisResult() {
    }

    /**
     * A null context leaves dns and localhost unchanged instead of failing.
     */
    private void loadNetworkInfo(Context context) {
        if (context == null) {
            return;
        }
        dns = DiagnosisUtils.getDnsServers(context);
        localhost = DiagnosisUtils.getLocalIp();
    }

    private List<PingResult> getMaspItems() {
        return maspItems;
    }

    private List<PingResult> getCustomItems() {
        return customItems;
    }

    /**
     * Returns a new list, so adding to it does not touch resultsByHost. Hosts come in map
     * iteration order, and each host's results in insertion order.
     */
    private List<NetworkProbeResult> getAllResults() {
        List<NetworkProbeResult> items = new ArrayList<>();
        for (Map.Entry<String, List<NetworkProbeResult>> entry : resultsByHost.entrySet())
            items.addAll(entry.getValue());
        return items;
    }

    private Map<String, List<NetworkProbeResult>> getResultsByHost() {
        return resultsByHost;
    }

    private List<String> getFailedUrls() {
        return failedUrls;
    }

    private List<NetworkProbeResult> getResults(String host) {
        return resultsByHost.get(host);
    }

    private int getSettingCode() {
        return settingCode;
    }

    private int getPingCode() {
        return pingCode;
    }

    private int getSdkCode() {
        return sdkCode;
    }

    private void markSdkDisabled() {
        sdkCode = 1001;
    }

    /**
     * startCode不为1001且未取消时返回true
     */
    public final boolean isEnabled() {
        // A startCode of 1001 counts as disabled even when the run was not cancelled.
        return startCode != 1001 && !cancelled;
    }

    private int getStartCode() {
        return startCode;
    }

    public final void setStartCode(int startCode) {
        this.startCode = startCode;
        // Only 1000 and 1001 get their own status. Any other value, for example 5, is stored in
        // startCode as 5 but recorded under START_KEY with code 1002.
        switch (startCode) {
            case 1000:
                statusMap.put(START_KEY, new StatusInfo("", 1000));
                break;
            case 1001:
                statusMap.put(START_KEY, new StatusInfo("未开启SDK或未配置网络检测功能，不能进行网络检测。", 1001));
                break;
            default:
                statusMap.put(START_KEY, new StatusInfo("网络检测启动失败。", 1002));
                break;
        }
    }

    public final void setSettingCode(int settingCode) {
        this.settingCode = settingCode;
        // Only 2000, 2001 and 2002 produce a status. Any other code updates settingCode but leaves
        // SETTING_KEY absent or holding its earlier entry.
        switch (settingCode) {
            case 2000:
                statusMap.put(SETTING_KEY, new StatusInfo("您手机网络设置正常。", 2000));
                break;
            case 2002:
                statusMap.put(SETTING_KEY, new StatusInfo("未开启网络连接，点击”设置网络“开启WLAN或移动网络。", 2002));
                break;
            case 2001:
                statusMap.put(SETTING_KEY, new StatusInfo("手机开启”飞行模式“，点击设置网络关闭”飞行模式“。", 2001));
                break;
        }
    }

    public final void setPingCode(int pingCode) {
        this.pingCode = pingCode;
        // 3001 to 3004 each map to their own status. Every other value, including 0, is reported
        // under PING_KEY as 3000, while pingCode keeps the raw value.
        switch (pingCode) {
            case 3001:
                statusMap.put(PING_KEY, new StatusInfo("当前手机网络异常。", 3001));
                break;
            case 3002:
                statusMap.put(PING_KEY, new StatusInfo("当前手机网络不稳定，存在丢包。", 3002));
                break;
            case 3003:
                statusMap.put(PING_KEY, new StatusInfo("当前手机网络差，时延高。", 3003));
                break;
            case 3004:
                statusMap.put(PING_KEY, new StatusInfo("当前手机网络不稳定，时延波动大。", 3004));
                break;
            default:
                statusMap.put(PING_KEY, new StatusInfo("您手机当前网络正常。", 3000));
                break;
        }
    }

    public final void buildStatusMap() {
        if (resultsByHost.isEmpty()) {
            return;
        }
        NetworkProbeResult acc = null;
        NetworkProbeResult nocc = null;
        StatusInfo statusInfo;
        /*
         * 根据URL数据，生成code map
         */
        for (Map.Entry<String, List<NetworkProbeResult>> entry : resultsByHost.entrySet()) {
            // Scans until one accelerated (acc == 1) and one other result have both been seen, and
            // until then each kind keeps the latest one seen. For example, results acc, acc,
            // plain, acc pick the second acc and the plain one. acc values 0 and 2 both count as
            // the plain side.
            for (NetworkProbeResult probeResult : entry.getValue()) {
                if (acc != null && nocc != null)
                    break;
                if (probeResult.acc == 1)
                    acc = probeResult;
                else
                    nocc = probeResult;
            }
            // A host with only accelerated results gets no status entry and never reaches
            // failedUrls.
            if (nocc != null) {
                if (acc != null) {
                    // Statuses 100 to 399 count as success. If the accelerated request fails while
                    // the plain one succeeds, the accelerated status is reported; if both fail,
                    // 4001; if the accelerated one succeeds, 4000.
                    if (acc.status < 100 || acc.status > 399) {
                        if (nocc.status >= 100 && nocc.status <= 399) {
                            statusInfo = new StatusInfo(DiagnosisCodes.getAccelErrorMessage(acc.status), acc.status);
                        } else {
                            statusInfo = new StatusInfo("服务异常", 4001);
                        }
                    } else {
                        statusInfo = new StatusInfo("加速服务正常", 4000);
                    }
                } else {
                    statusInfo = new StatusInfo(DiagnosisCodes.getErrorMessage(nocc.status), nocc.status);
                }
                // A host fails unless its code is 4000 or lies in 100 to 399. For example, acc 502
                // with plain 200 yields 502 and the host is listed; a lone plain 200 yields 200
                // and it is not.
                if (statusInfo.code != 4000 && (statusInfo.code < 100 || statusInfo.code > 399)) {
                    failedUrls.add(entry.getKey());
                }
                statusMap.put(entry.getKey(), statusInfo);
            }
            // Reset so the next host's scan does not start with this host's picks and break at
            // once.
            acc = null;
            nocc = null;
        }
    }

    private String getLocalhost() {
        return localhost;
    }

    private String getDns() {
        return dns;
    }

    private Map<String, StatusInfo> getStatusMap() {
        return statusMap;
    }

    private String getNetType() {
        return netType;
    }

    private boolean isManual() {
        return manual;
    }

    private void setManual(boolean manual) {
        this.manual = manual;
    }

    private void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * 添加检测结果。
     *
     * @param info 添加结果
     */
    public final synchronized void addResult(NetworkProbeResult info) {
        // Runs under the object's lock, so two threads adding the first result for one URL cannot
        // each put their own list. The per-URL ArrayList is unsynchronized, so additions rely on
        // this lock.
        List<NetworkProbeResult> list4Host = resultsByHost.get(info.url);
        if (list4Host == null) {
            list4Host = new ArrayList<>();
            resultsByHost.put(info.url, list4Host);
        }
        list4Host.add(info);
    }

    private static String joinUrls(List<String> urls) {
        // Null or empty gives an empty string. Otherwise entries are joined by ';' with none at
        // the end, so [a, b, c] becomes "a;b;c".
        if (urls == null || urls.size() <= 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < urls.size(); i++) {
            sb.append(urls.get(i));
            if (i != urls.size() - 1) {
                sb.append(";");
            }
        }

        return sb.toString();
    }

    private JSONArray buildUrlDetectJson() {
        JSONArray urlDetectCode = new JSONArray();
        if (statusMap.size() > 0) {
            for (Map.Entry<String, StatusInfo> item : statusMap.entrySet()) {
                // The four stage keys are skipped, leaving one {url, code} object per host entry
                // from buildStatusMap; messages are not written.
                switch (item.getKey()) {
                    case START_KEY:
                    case SETTING_KEY:
                    case PING_KEY:
                    case PROBE_KEY:
                        continue;
                    default:
                        JSONObject url = new JSONObject();
                        try {
                            url.put("url", item.getKey());
                            url.put("code", item.getValue().code);
                            urlDetectCode.put(url);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        }
        return urlDetectCode;
    }

    private JSONArray buildResultJson() {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, List<NetworkProbeResult>> entry : resultsByHost.entrySet()) {
            appendResultJson(entry.getValue(), array);
        }
        return array;
    }

    private static void appendResultJson(List<NetworkProbeResult> items, JSONArray array) {
        for (NetworkProbeResult item : items) {
            try {
                JSONObject object = new JSONObject();
                // Each result is wrapped as {"result": ...}, the shape fromJson reads back under
                // urlDetectInfo.
                object.put("result", item.toJson());
                array.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private JSONObject buildPingJson() {
        // Always returns both "masp" and "custom" arrays, which are empty when no pings exist. An
        // item whose toJson throws is left out.
        JSONObject pingInfo = new JSONObject();
        JSONArray maspItemsJson = new JSONArray();
        for (PingResult item : maspItems) {
            try {
                maspItemsJson.put(item.toJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            pingInfo.put("masp", maspItemsJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray custom = new JSONArray();
        for (PingResult item : customItems) {
            try {
                custom.put(item.toJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            pingInfo.put("custom", custom);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return pingInfo;
    }

    @Override
    public final JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("dns", dns);
        object.put("localhost", localhost);
        object.put("ifconfig", ifconfig);
        object.put("startCode", startCode);
        object.put("settingCode", settingCode);
        object.put("pingCode", pingCode);
        object.put("urlDetectCode", buildUrlDetectJson());
        object.put("urlDetectInfo", buildResultJson());
        object.put("pingInfo", buildPingJson());

        return object;
    }

    @Override
    public final void fromJson(JSONObject json) {
        JSONArray array = json.optJSONArray("urlDetectInfo");
        JSONObject pingInfo = json.optJSONObject("pingInfo");

        // Each section is restored only if its collection is empty, so data already present is
        // kept rather than merged. Codes, dns and localhost are not read back.
        if (resultsByHost.size() == 0 && array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                NetworkProbeResult result = new NetworkProbeResult();
                JSONObject rst = item.optJSONObject("result");
                if (rst != null) {
                    result.fromJson(rst);
                    List<NetworkProbeResult> list = resultsByHost.get(result.url);
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    list.add(result);
                    // Bypasses addResult and its lock but groups by url the same way.
                    resultsByHost.put(result.url, list);
                }
            }
        }

        if (maspItems.size() == 0 && pingInfo != null) {
            JSONArray maspInfoJSONArr = pingInfo.optJSONArray("masp");
            if (maspInfoJSONArr != null) {
                for (int i = 0; i < maspInfoJSONArr.length(); i++) {
                    JSONObject maspInfo = maspInfoJSONArr.optJSONObject(i);
                    if (maspInfo != null) {
                        PingResult pingResult = new PingResult();
                        pingResult.fromJson(maspInfo);
                        maspItems.add(pingResult);
                    }
                }
            }
        }

        if (customItems.size() == 0 && pingInfo != null) {
            JSONArray customInfoJSONArr = pingInfo.optJSONArray("custom");
            if (customInfoJSONArr != null) {
                for (int i = 0; i < customInfoJSONArr.length(); i++) {
                    JSONObject item = customInfoJSONArr.optJSONObject(i);
                    if (item != null) {
                        PingResult pingResult = new PingResult();
                        pingResult.fromJson(item);
                        customItems.add(pingResult);
                    }
                }
            }
        }
    }

    @Override
    public final String toString() {
        // On a JSONException the literal "NULL" is returned instead of throwing.
        try {
            return toJson().toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "NULL";
        }
    }

    /**
     * Pairs a status code with its display message; the constructor takes the message first and
     * the code second.
     */
    public static final class StatusInfo {
        public int code;
        public String message;

        public StatusInfo(String message, int code) {
            this.code = code;
            this.message = message;
        }
    }
}
