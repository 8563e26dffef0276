/*
 * Data model for the SDK's runtime configuration, with nested holders for domain policies, upload
 * settings, hijack checks, host rules and IP bypass rules. PolicyConfig, DomainPolicy and
 * BypassConfig parse themselves from JSON through fromJson. Each drops entries that fail
 * validation and keeps field defaults for numbers outside their accepted range. The constructor
 * creates only uploadConfig and hijackCheckPolicy; the other nested fields start null.
 */
package com.alberio.apm.core.config2;

import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.Base64;

import com.alberio.apm.core.ApmLog;
import com.alberio.apm.core.crypto.ConfigValues;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppConfig {
    public final static class PolicyConfig {
        public int connectTimeout = 5;
        public int idleTimeout = 180;
        /**
         * Copies connectTimeout's initial value (5) at construction; a later change to
         * connectTimeout does not carry over.
         */
        public int backConnectTimeout = connectTimeout;
        public int backIdleTimeout = idleTimeout;
        public double liveCheckInterval = 5.0;           // 实现默认的检测频率
        public double liveCheckMaxInterval = 600.0;      // 实现默认的最大检测频率
        public List<DomainPolicy> policies;

        /**
         * Returns null only for a null object. Otherwise the result has a non-null policies list,
         * which may be empty.
         */
        public static PolicyConfig fromJson(JSONObject obj) {
            if (obj == null) return null;

            PolicyConfig conf = new PolicyConfig();
            conf.policies = new ArrayList<>();

            JSONArray array = obj.optJSONArray("policy");
            if (array != null && array.length() > 0) {
                DomainPolicy p;
                for (int i = 0; i < array.length(); i++) {
                    // The cast assumes every array element is an object; any other element makes
                    // the cast throw out of fromJson.
                    JSONObject t = (JSONObject) array.opt(i);
                    if (t == null) continue;
                    p = DomainPolicy.fromJson(t);
                    if (p == null) continue;
                    conf.policies.add(p);
                }
            }

            // A timeout is accepted from 0 through 3600 inclusive; otherwise the default stays.
            // For example connectTimeOut 4000 gives 5, while 0 is kept as 0.
            conf.connectTimeout = clampTimeout(obj.optInt("connectTimeOut", conf.connectTimeout), conf.connectTimeout);
            conf.idleTimeout = clampTimeout(obj.optInt("idleTimeOut", conf.idleTimeout), conf.idleTimeout);
            conf.backConnectTimeout = clampTimeout(obj.optInt("backConnectTimeOut", conf.backConnectTimeout), conf.backConnectTimeout);
            conf.backIdleTimeout = clampTimeout(obj.optInt("backIdleTimeOut", conf.backIdleTimeout), conf.backIdleTimeout);
            // Intervals are read as ints and stored as doubles, so a fractional value is cut down
            // by optInt. Zero or a negative value falls back: liveCheckInterval 0 gives 5.0.
            conf.liveCheckInterval = clampInterval(obj.optInt("liveCheckInterval", (int) conf.liveCheckInterval), (int) conf.liveCheckInterval);
            conf.liveCheckMaxInterval = clampInterval(obj.optInt("liveCheckMaxInterval", (int) conf.liveCheckMaxInterval), (int) conf.liveCheckMaxInterval);
            return conf;
        }

        private static int clampTimeout(int newValue, int oldValue) {
            if (newValue < 0 || newValue > 3600) return oldValue;
            return newValue;
        }

        private static int clampInterval(int newValue, int oldValue) {
            if (newValue <= 0 || newValue > 3600) return oldValue;
            return newValue;
        }
    }

    public final static class DomainPolicy {
        public String domain;                                             // 业务域名
        public String regex;                                              // 匹配串，base64编码的正则表达式
        public boolean accelerate = false;                          // 是否静态加速
        public String backupIp = "";                                     // 备用ip
        public boolean antiHijack = false;                        // 接口防劫持标志
        public boolean failOver = false;                          // 失败时切换备用ip
        /**
         * Returns null when "regular" is missing, when it does not decode to a non-empty string,
         * or when enableAcc is true but domain is empty. For example
         * {"regular":"<base64>","enableAcc":true} without a domain is rejected.
         */
        public static DomainPolicy fromJson(JSONObject obj) {
            if (obj == null) return null;

            String regular = obj.optString("regular");
            if (TextUtils.isEmpty(regular)) return null;

            DomainPolicy policy = new DomainPolicy();
            try {
                // The decoded bytes become a String in the platform default charset. A decode
                // failure leaves regex null, which the next check rejects.
                policy.regex = new String(Base64.decode(regular, Base64.NO_WRAP));
            } catch (Throwable ignore) {}

            if (TextUtils.isEmpty(policy.regex)) return null;

            policy.accelerate = obj.optBoolean("enableAcc", policy.accelerate);
            // optString yields "" rather than null when the key is absent, so domain is never null
            // past this point.
            policy.domain = obj.optString("domain");

            if (policy.accelerate && TextUtils.isEmpty(policy.domain)) return null;

            // backupIP defaults to the empty string, so an absent key never leaves backupIp null.
            policy.backupIp = obj.optString("backupIP", policy.backupIp);
            policy.antiHijack = obj.optBoolean("enableAntiHijack", policy.antiHijack);
            policy.failOver = obj.optBoolean("enableFailOver", policy.failOver);
            return policy;
        }
    }

    /**
     * Default values only; nothing in this class fills these fields from JSON.
     */
    public final static class UploadConfig {
        public int userPer = 100;
        public int logPer = 1;
        public String reportUrl = "https://log.apm.example/sce/upload";
    }

    public final static  class HijackCheckPolicy{
        public int checkInterval = 30;                                        // minutes between checks
        public String[] hosts;

        /**
         * Skips null and empty entries and returns null instead of an empty list. For example ["",
         * "h1"] gives [h1], and [""] gives null.
         */
        private List<String> nonBlankHosts() {
            if (hosts == null || hosts.length == 0) return null;

            List<String> list = new ArrayList<>(hosts.length);
            for (String h : hosts) if (!TextUtils.isEmpty(h)) list.add(h);

            if (list.isEmpty()) return null;
            return list;
        }
    }


    public final static  class HansConfig {
        public int checkInterval = 5;                                                  // minutes between checks
        public String[] hosts;

        /**
         * Same filtering as HijackCheckPolicy: blanks are dropped, and null stands for "no usable
         * host".
         */
        private List<String> nonBlankHosts() {
            if (hosts == null || hosts.length == 0) return null;

            List<String> list = new ArrayList<>(hosts.length);
            for (String h : hosts) if (!TextUtils.isEmpty(h)) list.add(h);

            if (list.isEmpty()) return null;
            return list;
        }
    }

    public boolean enabled = true;
    public String moduleStatus = "";
    public String packageSuffix = "";
    public boolean sdkEnabled = true;


    /**
     * Starts null; nothing in this class fills the bypass lists or the URL patterns below.
     */
    public List<DomainIpRule> bypassRules;
    public String blackUrlRegex = null;
    public String whiteUrlRegex = null;

    public HansConfig hansConfig;
    public HostRules hostRules;
    public int crashTrackMaxCount = 20;

    public UploadConfig uploadConfig;
    public HijackCheckPolicy hijackCheckPolicy;
    public int dispatchInterval = 5;
    public PolicyConfig policyConfig;

    public boolean debug = false;

    @SuppressWarnings("WeakerAccess")
    public final static  class HostLists {
        public String[] pingHosts;
        public String[] detectUrls;
    }

    @SuppressWarnings("WeakerAccess")
    public final static  class HostRules {
        public int autoInterval = 0;
        public HostLists manual;
        public HostLists auto;
    }

    @SuppressWarnings("WeakerAccess")
    public final static  class BypassConfig {
        public String domain;
        public String[] bypassIps;
        public boolean forceEnable = false;     //强制绕行默认开关
        public int timeOutThreshold = 5;        //超时阈值
        public int delayTimeThreshold = 10;     //延迟阈值

        /**
         * Rejects an entry with an empty domain or no bypass IPs; forceEnable and the thresholds
         * are read only after that check passes.
         */
        private static BypassConfig fromJson(JSONObject t) {
            if (t == null) return null;
            BypassConfig ele = new BypassConfig();
            ele.domain = t.optString("domain");
            ele.bypassIps = ConfigValues.toStringList(t.optJSONArray("bypassIps"));
            if (TextUtils.isEmpty(ele.domain) || ele.bypassIps.length == 0) return null;
            ele.forceEnable = t.optBoolean("forceEnable", ele.forceEnable);
            // optInt is called without a fallback, so an absent key passes 0. Bounds 3 and 100 and
            // the current default of 5 are handed to ConfigValues.clampValue; the delay line does
            // the same with 5, 60 and 10.
            ele.timeOutThreshold = ConfigValues.clampValue(3, 100, t.optInt("timeOutThreshold"), ele.timeOutThreshold); // 超时阈值
            ele.delayTimeThreshold = ConfigValues.clampValue(5, 60, t.optInt("delayTimeThreshold"), ele.delayTimeThreshold); // 延迟阈值
            return ele;
        }
    }

    public final static class DomainIpRule {
        public String domain;                                                    // 绕行域名
        public String[] ips;                                                    // 绕行域名IP列表
        public boolean forceResolve = false;

        @WorkerThread
        private List<InetAddress> resolveIps() {
            if (ips == null || ips.length == 0) return null;

            List<InetAddress> ipList = new ArrayList<>(ips.length);
            String ip;
            for (String s : ips) {
                ip = s.trim();
                if (TextUtils.isEmpty(ip)) continue;
                try {
                    ipList.add(InetAddress.getByName(ip));
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    ApmLog.w(TAG, "bypass ip[" + ip + "] parse error: " + e.getMessage());
                }
            }

            if (ipList.isEmpty()) return null;
            return ipList;
        }

        @Override
        public String toString() {
            // Prints only domain and ips; forceResolve is left out.
            return "{ domain: " + domain + " ip: " + Arrays.toString(ips) + "}";
        }
    }

    /**
     * Log tag used by DomainIpRule when a bypass IP fails to parse.
     */
    private static final String TAG = "MaspConfig";

    public AppConfig() {
        this.uploadConfig = new UploadConfig();
        this.hijackCheckPolicy = new HijackCheckPolicy();
    }
}
