/*
 * Turns a configuration string supplied by a subclass into an AppConfig that getConfig hands out.
 * loadConfig asks readConfigString for the text and starts from a fresh AppConfig. It then
 * overwrites only the fields whose JSON keys are present, so every other field keeps its AppConfig
 * default. Nested sections such as hijack checking, the anti-hijack rules, Hans settings and
 * network diagnosis replace their default objects only when the section is a JSON object.
 * getConfig returns null until a loadConfig call has received non-empty text.
 */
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
import com.alberio.apm.core.config2.AppConfig.HansConfig;
import com.alberio.apm.core.config2.AppConfig.HijackCheckPolicy;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsConfigProvider implements ConfigProvider {
	private static final String TAG = "AbsConfigProvider";
	/**
	 * Replaced by a new AppConfig on every load that gets non-empty text; a load that returns
	 * false keeps the previous instance.
	 */
	private AppConfig config;

	/**
	 * Supplies the raw text: null or empty means there is nothing to load, and the exact text
	 * "default" selects an all-default AppConfig without any parsing.
	 */
	protected abstract String readConfigString();

	@Override
	public final boolean loadConfig() {
		String json = readConfigString();
		if(TextUtils.isEmpty(json)) {
			return false;
		}
		config = new AppConfig();
		if(json.contentEquals("default")) {
			return true;
		}
		try {
			// Malformed text makes this constructor throw, so config stays at its defaults and the
			// method still returns true.
			JSONObject msg = new JSONObject(json);
			JSONObject obj = msg.optJSONObject("logPolicy");
			if (obj != null) {
				// Each number goes through clampValue with two bounds, the JSON value and, last,
				// the field's current value; a missing key makes optInt return that same current
				// value, so it fills both value slots.
				config.uploadConfig.userPer = clampValue(0, 100, obj.optInt("userPer", config.uploadConfig.userPer), config.uploadConfig.userPer);
				config.uploadConfig.logPer = clampValue(1, 100, obj.optInt("logPer", config.uploadConfig.logPer), config.uploadConfig.logPer);
				config.uploadConfig.reportUrl = obj.optString("reportUrl", config.uploadConfig.reportUrl);
			}

			config.enabled = msg.optBoolean("enableSDK", config.enabled);
			config.moduleStatus = msg.optString("moduleStatus", config.moduleStatus);
			config.packageSuffix = msg.optString("packageSuffix", config.packageSuffix);

			obj = msg.optJSONObject("hijackCheckPolicy");
			if (obj != null) {
				// A fresh HijackCheckPolicy is made whenever the section is present, so its own
				// defaults act as fallbacks, and a missing or empty domains array leaves its
				// default hosts in place.
				config.hijackCheckPolicy = new HijackCheckPolicy();
				config.hijackCheckPolicy.checkInterval = clampValue(30, 10080, obj.optInt("checkInterval", config.hijackCheckPolicy.checkInterval), config.hijackCheckPolicy.checkInterval);
				JSONArray sample = obj.optJSONArray("domains");
				if (sample != null && sample.length() > 0) {
					config.hijackCheckPolicy.hosts = toStringList(sample);
				}
			}

			config.sdkEnabled = msg.optBoolean("dnsHijack", config.sdkEnabled);
			JSONArray array = msg.optJSONArray("antiHijackConfigs");
			if (array != null && array.length() > 0) {
				// Sized to the JSON array, but entries that are not objects, have no domain or
				// have no bypassIps are skipped, so the list can end up empty.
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

			// optString without a fallback gives an empty string for an absent key, so
			// blackUrlRegex is then set to empty; if Base64 decoding throws, the encoded text is
			// stored as it is.
			String regex = msg.optString("blackUrlRegex");
			if (!TextUtils.isEmpty(regex)) {
				try {
					regex = new String(Base64.decode(regex.getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			config.blackUrlRegex = regex;

			// Handled the same way as the black-list pattern, including the empty result for an
			// absent key.
			regex = msg.optString("whiteUrlRegex");
			if (!TextUtils.isEmpty(regex)) {
				try {
					regex = new String(Base64.decode(regex.getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			config.whiteUrlRegex = regex;
			obj = msg.optJSONObject("hansConfig");
			if (obj != null) {
				HansConfig hansConfig = new HansConfig();
				hansConfig.checkInterval = clampValue(2, 10, obj.optInt("checkInterval", hansConfig.checkInterval), hansConfig.checkInterval);
				JSONArray urlArr = obj.optJSONArray("urls");
				if (urlArr != null && urlArr.length() > 0) {
					hansConfig.hosts = toStringList(urlArr);
				}
				config.hansConfig = hansConfig;
			}
			obj = msg.optJSONObject("netDiagnosisConfig");
			if (obj != null) {
				HostRules netcheck = new HostRules();
				// The HostLists are created only when their key is present. This must happen
				// before the fills below, which write into manual and auto.
				boolean hasManual = obj.has("manual");
				if(hasManual) {
					netcheck.manual = new HostLists();
				}
				boolean hasAuto = obj.has("auto");
				if(hasAuto) {
					netcheck.auto = new HostLists();
				}
				// optJSONObject is non-null only when the key exists, so manual and auto are
				// already created before they are filled; a key that holds a non-object leaves an
				// empty HostLists.
				JSONObject manualObj = obj.optJSONObject("manual");
				JSONObject autoObj = obj.optJSONObject("auto");
				// The last argument here is 0 rather than the current autoInterval.
				netcheck.autoInterval = clampValue(0, 3600, obj.optInt("autoInterval", netcheck.autoInterval), 0);
				if(manualObj != null) {
					JSONArray pingHosts = manualObj.optJSONArray("pingHosts");
					JSONArray detectUrls = manualObj.optJSONArray("detectUrls");
					if (pingHosts != null && pingHosts.length() > 0) {
						netcheck.manual.pingHosts = toStringList(pingHosts);
					}
					if (detectUrls != null && detectUrls.length() > 0) {
						netcheck.manual.detectUrls = toStringList(detectUrls);
					}
				}
				if(autoObj != null) {
					JSONArray pingHosts = autoObj.optJSONArray("pingHosts");
					JSONArray detectUrls = autoObj.optJSONArray("detectUrls");
					if (pingHosts != null && pingHosts.length() > 0) {
						netcheck.auto.pingHosts = toStringList(pingHosts);
					}
					if (detectUrls != null && detectUrls.length() > 0) {
						netcheck.auto.detectUrls = toStringList(detectUrls);
					}
				}
				config.hostRules = netcheck;
			}
			config.crashTrackMaxCount = clampValue(1, 100, msg.optInt("crashTrackMaxCount", config.crashTrackMaxCount), config.crashTrackMaxCount);
			config.dispatchInterval = clampValue(1, 10, msg.optInt("dispatchPolicyInterval", config.dispatchInterval), config.dispatchInterval);
			// fromJson receives null when optimizationConfig is absent or not an object, and its
			// result always replaces policyConfig.
			config.policyConfig = PolicyConfig.fromJson(msg.optJSONObject("optimizationConfig"));
			config.debug = msg.optBoolean("enableAccDebug", config.debug);
		} catch (JSONException e) {
			e.printStackTrace();
			ApmLog.e(TAG, "loadConfig failed: json format error.");
		}

		// True covers both a successful parse and a JSON format error; only empty text gives
		// false.
		return true;
	}

	@Override
	public final AppConfig getConfig() {
		return config;
	}
}
