package com.alberio.apm.core.config2;

import static com.alberio.apm.core.crypto.ConfigValues.clampValue;
import static com.alberio.apm.core.crypto.ConfigValues.toStringList;

import android.text.TextUtils;
import android.util.Base64;

import com.alberio.apm.core.ApmLog;
import com.alberio.apm.core.config2.AppConfig.DomainIpRule;
import com.alberio.apm.core.config2.AppConfig.HostLists;
import com.alberio.apm.core.config2.AppConfig.HostRules;
import com.alberio.apm.core.config2.AppConfig.PolicyConfig;
import com.alberio.apm.core.config2.AppConfig.RetryConfig;
import com.alberio.apm.core.config2.AppConfig.SampleConfig;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the JSON from readConfigString into a fresh AppConfig. Keys that are absent keep the
 * AppConfig defaults.
 */
public abstract class AbsConfigProvider implements ConfigProvider {
	private static final String TAG = "AbsConfigProvider";
	private AppConfig config;

	protected abstract String readConfigString();

	@Override
	public final boolean loadConfig() {
		String json = readConfigString();
		if(TextUtils.isEmpty(json)) {
			return false;
		}
		// The new object replaces the old one before parsing. A JSONException part way through
		// keeps the fields already set, and the rest stay at their defaults.
		config = new AppConfig();
		// The literal "default" gives an all-default config without any JSON parsing.
		if(json.contentEquals("default")) {
			return true;
		}
		try {
			JSONObject msg = new JSONObject(json);
			JSONObject obj = msg.optJSONObject("logPolicy");
			if (obj != null) {
				// Numeric settings pass through clampValue with explicit bounds (here 0..100) and
				// the current default as the last argument.
				config.uploadConfig.userPer = clampValue(0, 100, obj.optInt("userPer", config.uploadConfig.userPer), config.uploadConfig.userPer);
				config.uploadConfig.concurrency = clampValue(1, 100, obj.optInt("logPer", config.uploadConfig.concurrency), config.uploadConfig.concurrency);
				config.uploadConfig.reportUrl = obj.optString("reportUrl", config.uploadConfig.reportUrl);
			}

			config.enabled = msg.optBoolean("enableSDK", config.enabled);
			config.md5 = msg.optString("moduleStatus", config.md5);
			config.configuration = msg.optString("packageSuffix", config.configuration);

			obj = msg.optJSONObject("hijackCheckPolicy");
			if (obj != null) {
				config.sampleConfig = new SampleConfig();
				config.sampleConfig.sampleRate = clampValue(30, 10080, obj.optInt("checkInterval", config.sampleConfig.sampleRate), config.sampleConfig.sampleRate);
				JSONArray sample = obj.optJSONArray("domains");
				if (sample != null && sample.length() > 0) {
					config.sampleConfig.hosts = toStringList(sample);
				}
			}

			config.sdkEnabled = msg.optBoolean("dnsHijack", config.sdkEnabled);
			JSONArray array = msg.optJSONArray("antiHijackConfigs");
			if (array != null && array.length() > 0) {
				// Replaced whenever the array is non-empty. Entries with no domain or no bypassIps
				// are dropped, so the list can still end up empty.
				config.bypassRules = new ArrayList<DomainIpRule>(array.length());

				for (int i = 0; i < array.length(); ++i) {
					JSONObject item = array.optJSONObject(i);
					if (item == null) {
						continue;
					}

					DomainIpRule ipConfig = new DomainIpRule();
					ipConfig.forceResolve = item.optBoolean("cname", ipConfig.forceResolve);
					ipConfig.domain = item.optString("domain", null);
					if(!TextUtils.isEmpty(ipConfig.domain)) {
						JSONArray addrArr = item.optJSONArray("bypassIps");
						if(addrArr != null && addrArr.length() > 0) {
							ipConfig.ips = toStringList(addrArr);
							config.bypassRules.add(ipConfig);
						}
					}
				}
			}

			// optString yields "" when the key is absent. If Base64 decoding throws, the
			// still-encoded text is stored as is.
			String regex1 = msg.optString("blackUrlRegex");
			if (!TextUtils.isEmpty(regex1)) {
				try {
					regex1 = new String(Base64.decode(regex1.getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			config.customDomain = regex1;

			regex1 = msg.optString("whiteUrlRegex");
			if (!TextUtils.isEmpty(regex1)) {
				try {
					regex1 = new String(Base64.decode(regex1.getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			config.fallbackIp = regex1;
			obj = msg.optJSONObject("hansConfig");
			if (obj != null) {
				RetryConfig retryConfig = new RetryConfig();
				retryConfig.maxRetries = clampValue(2, 10, obj.optInt("checkInterval", retryConfig.maxRetries), retryConfig.maxRetries);
				JSONArray urlArr = obj.optJSONArray("urls");
				if (urlArr != null && urlArr.length() > 0) {
					retryConfig.hosts = toStringList(urlArr);
				}
				config.retry = retryConfig;
			}
			obj = msg.optJSONObject("netDiagnosisConfig");
			if (obj != null) {
				HostRules netcheck = new HostRules();
				// The HostLists are created only when their key is present. This must happen
				// before the fills below, which write into primary and backup.
				boolean hasManual = obj.has("manual");
				if(hasManual) {
					netcheck.primary = new HostLists();
				}
				boolean hasAuto = obj.has("auto");
				if(hasAuto) {
					netcheck.backup = new HostLists();
				}
				JSONObject tcpArr = obj.optJSONObject("manual");
				JSONObject httpArr = obj.optJSONObject("auto");
				// The last argument here is 0 rather than the current priority.
				netcheck.priority = clampValue(0, 3600, obj.optInt("autoInterval", netcheck.priority), 0);
				if(tcpArr != null) {
					JSONArray pingHosts = tcpArr.optJSONArray("pingHosts");
					JSONArray tcpUrl = tcpArr.optJSONArray("detectUrls");
					if (pingHosts != null && pingHosts.length() > 0) {
						netcheck.primary.hosts = toStringList(pingHosts);
					}
					if (tcpUrl != null && tcpUrl.length() > 0) {
						netcheck.primary.backupHosts = toStringList(tcpUrl);
					}
				}
				if(httpArr != null) {
					JSONArray pingHosts = httpArr.optJSONArray("pingHosts");
					JSONArray tcpUrl = httpArr.optJSONArray("detectUrls");
					if (pingHosts != null && pingHosts.length() > 0) {
						netcheck.backup.hosts = toStringList(pingHosts);
					}
					if (tcpUrl != null && tcpUrl.length() > 0) {
						netcheck.backup.backupHosts = toStringList(tcpUrl);
					}
				}
				config.hostRules = netcheck;
			}
			config.queueSize = clampValue(1, 100, msg.optInt("crashTrackMaxCount", config.queueSize), config.queueSize);
			config.flushInterval = clampValue(1, 10, msg.optInt("dispatchPolicyInterval", config.flushInterval), config.flushInterval);
			config.policyConfig = PolicyConfig.fromJson(msg.optJSONObject("optimizationConfig"));
			config.debug = msg.optBoolean("enableAccDebug", config.debug);
		} catch (JSONException e) {
			e.printStackTrace();
			ApmLog.e(TAG, "loadConfig failed: json format error.");
		}

		return true;
	}

	@Override
	public final AppConfig getConfig() {
		return config;
	}
}
