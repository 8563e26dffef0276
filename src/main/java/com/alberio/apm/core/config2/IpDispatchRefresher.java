/*
 * Keeps a list of slow-dispatch bypass rules in step with a server. The constructor reads the last
 * saved reply from PrefStore. schedule then runs refreshTask at a fixed rate, and each run posts
 * signed app and device parameters together with the last md5. It decodes the reply from Base64,
 * decrypts it with Xxtea and parses it as JSON. New rules go to the Listener and are saved back to
 * PrefStore. stop cancels the task, and the shared lock keeps scheduling, stopping and fetching
 * from overlapping.
 */
package com.alberio.apm.core.config2;

import static com.alberio.apm.core.crypto.ConfigValues.clampValue;
import static com.alberio.apm.core.crypto.ConfigValues.toStringList;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.alberio.apm.core.ApmLog;
import com.alberio.apm.core.config.ApmConstants;
import com.alberio.apm.core.config.ApmCore;
import com.alberio.apm.core.config2.AppConfig.BypassConfig;
import com.alberio.apm.core.crypto.PrefStore;
import com.alberio.apm.core.crypto.Xxtea;
import com.alberio.apm.core.async.ScheduledRunner;
import com.alberio.apm.core.http.HttpResponse2;
import com.alberio.apm.core.http.HttpSender;
import com.alberio.apm.core.http.ParamsBody;
import com.alberio.apm.core.http.RequestConfig;
import com.alberio.apm.core.report.AppInfo;
import com.alberio.apm.core.report.DeviceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IpDispatchRefresher {
	private static final String TAG = "[WSAPM]-IpDispatchRefresher";
	/**
	 * Held by refreshTask for a whole fetch, and by schedule and stop while they change
	 * refreshFuture.
	 */
	public final Lock lock;
	public ScheduledFuture refreshFuture;
	public boolean running;
	public Listener listener;
	private Context context;
	/**
	 * md5 of the last accepted configuration, sent with each request; it is empty when nothing is
	 * cached or the cache failed to parse.
	 */
	String md5;
	/**
	 * True until a run handles a code 0 or 1 reply; schedule sets it again so that the first
	 * code-1 reply after a start still delivers the held list.
	 */
	public boolean firstLoad;
	/**
	 * Null when no cache existed and no code-0 reply has arrived; an empty list after a cache
	 * parse failure.
	 */
	List<BypassConfig> dispatchConfigs;

	public IpDispatchRefresher(Context context) {
		lock = new ReentrantLock();
		md5 = "";
		firstLoad = true;
		this.context = context;
		// Field initializers run before this body, so refreshTask is already built here and
		// ApmCore must supply app and device info before construction.
		loadCachedConfig();
	}

	private void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * period is in minutes: the first run comes 5 seconds after scheduling and then every
	 * period*60 seconds, so a period of 5 repeats every 300 seconds; a call while running does
	 * nothing.
	 */
	private void schedule(int period) {
		if (period <= 0) {
			throw new IllegalArgumentException("period must greater than period.");
		} else if (running) {
			return;
		} else {
			running = true;
			firstLoad = true;
			lock.lock();
			try {
				refreshFuture = ScheduledRunner.scheduleAtFixedRate(refreshTask, 5L, period * 60, TimeUnit.SECONDS);
				ApmLog.i(TAG, "scheduled task start success, interval: " + period);
			} finally {
				lock.unlock();
			}
		}
	}

	public final void stop() {
		if (!running) {
			return;
		}
		running = false;
		// run holds the lock for its whole fetch, so this waits for an in-flight fetch to finish,
		// and the cancel only stops later runs.
		lock.lock();
		try {
			if (refreshFuture != null) {
				refreshFuture.cancel(true);
				refreshFuture = null;
			}
		} finally {
			lock.unlock();
		}
		ApmLog.i(TAG, "stop ....");
	}

	private void notifyError(String message) {
		if (listener != null) {
			listener.onError(message);
		}
	}

	private void notifyDispatchConfigs(List<BypassConfig> configs) {
		if (listener != null) {
			listener.onDispatchConfigs(configs);
		}
	}

	/**
	 * The initializer fixes the app and device parameters, network type included, once at
	 * construction; before each send only timestamp, authKey and md5 are rewritten, because the
	 * signature depends on the current time.
	 */
	public Runnable refreshTask = new Runnable() {
		ParamsBody request;
		RequestConfig requestConfig;
		{
			request = new ParamsBody();
			AppInfo app = ApmCore.getInstance().getAppInfo();
			DeviceInfo device = ApmCore.getInstance().getDeviceInfo();
			long time = System.currentTimeMillis();
			request.params.put("version", 0);
			request.params.put("timestamp", String.valueOf(time));
			request.params.put("packageName", app.packageName);
			request.params.put("authKey", ApmCore.getInstance().computeSignature(time));
			request.params.put("sdkVersion", app.sdkVersion);
			request.params.put("platform", device.platform);
			request.params.put("ecode", device.imei);
			request.params.put("appVersion", app.appVersion);
			request.params.put("networkType", ApmCore.getInstance().getNetworkType());
			request.params.put("scode", device.imsi);
			request.params.put("model", device.model);
			requestConfig = RequestConfig.create();
		}
		private void fetchConfig() {
			// A url from ApmConfigFile takes precedence, and an empty value falls back to the
			// built-in address.
			String url = ApmConfigFile.InstanceHolder.getInstance().getProperty("slow_dispatch_config_url");
			if (TextUtils.isEmpty(url)) {
				url = "https://config.example/apm/slowDispatch";
			}
			HttpSender sender = new HttpSender(requestConfig);
			sender.url = url;
			long time = System.currentTimeMillis();
			request.params.put("timestamp", String.valueOf(time));
			request.params.put("authKey", ApmCore.getInstance().computeSignature(time));
			request.put("md5", md5);
			// 查询慢调度配置数据
			HttpResponse2 loadResponse = sender.send(request, 0, null);
			// If the worker was interrupted during the send, the reply is dropped and the listener
			// is not notified.
			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			if (loadResponse.getStatusCode() == 200) {
				try {
					byte[] rawData = loadResponse.getBodyBytes();
					// The body is Base64 text over Xxtea-encrypted bytes; the decrypted string is
					// what gets logged, parsed and cached.
					byte[] data = Base64.decode(rawData, Base64.NO_WRAP);
					String encData = Xxtea.decrypt(data, ApmConstants.appKey);
					ApmLog.i(TAG, "loadIpDispatchConfigStr: " + encData);
					JSONObject response = new JSONObject(encData);
					// A reply without a code is only logged, and the listener hears nothing.
					if (!response.has("code")) {
						String errMsg = response.optString("errorMsg");
						ApmLog.i(TAG, "response data error, no code exists, errorMsg: " + errMsg);
					} else {
						int code = response.getInt("code");
						switch (code) {
							case 0:
								// Code 0 hands the new list to the listener first. It then saves
								// the decrypted text, so loadCachedConfig can read the same md5
								// and dispatchCfgs keys later, and replaces the in-memory list.
								md5 = response.optString("md5", "");
								List<BypassConfig> dispatchConfigs = parseDispatchConfigs(response.optJSONArray("dispatchCfgs"));
								notifyDispatchConfigs(dispatchConfigs);
								//存储配置到内存和本地存储
								PrefStore.Editor editor = ApmCore.getInstance().getPrefStore().editor;
								editor.putString("slow_dispatch_config", encData);
								editor.apply();
								IpDispatchRefresher.this.dispatchConfigs = dispatchConfigs;
								firstLoad = false;
								break;
							case 1:
								// Only the first code-1 reply since construction or schedule
								// delivers the held list, which is null if nothing was ever
								// loaded; later replies pass null.
								md5 = response.optString("md5", "");
								if (firstLoad) {
									notifyDispatchConfigs(IpDispatchRefresher.this.dispatchConfigs);
									firstLoad = false;
								} else {
									notifyDispatchConfigs(null);
								}
								break;
							default:
								// Any other code reaches the listener as the server's errorMsg,
								// which is empty when that key is absent.
								String errMsg = response.optString("errorMsg");
								ApmLog.e(TAG, "response data error, code: " + code + ", errorMsg: " + errMsg);
								notifyError(errMsg);
								break;
						}
					}

				} catch (Exception e) {
					// Base64, decryption and JSON failures all end here as a single error message.
					String message = "parse response data error: " + e.getMessage();
					ApmLog.e(TAG, message);
					notifyError(message);
				}
			} else {
				String errMsg = "code: " + loadResponse.getStatusCode() + ", msg: " + loadResponse.getMessage();
				ApmLog.e(TAG, "http request error, " + errMsg);
				notifyError("http error: " + errMsg);
			}
		}

		@Override
		public final void run() {
			// tryLock makes a run skip its turn when a fetch, schedule or stop holds the lock,
			// instead of queueing behind it.
			if (!lock.tryLock()) {
				return;
			}
			try {
				fetchConfig();
			} finally {
				lock.unlock();
			}
		}
	};

	private void loadCachedConfig() {
		// The saved text is the decrypted JSON of a code-0 reply.
		final String encData = ApmCore.getInstance().getPrefStore().getString("slow_dispatch_config");
		if (encData == null) {
			ApmLog.i(TAG, "not find local cached slow dispatch config.");
			return;
		}
		try {
			JSONObject response = new JSONObject(encData);
			md5 = response.optString("md5", "");
			dispatchConfigs = parseDispatchConfigs(response.optJSONArray("dispatchCfgs"));
			ApmLog.i(TAG, "load cached slow dispatch config success. ");
		} catch (JSONException e) {
			ApmLog.e(TAG, "parse cached slow dispatch config data error: " + e.getMessage());
			// A cache that cannot be parsed resets md5 and leaves an empty list.
			md5 = "";
			dispatchConfigs = Collections.emptyList();
		}
	}

	/**
	 * Returns an immutable empty list for a missing or empty array; otherwise entries that are not
	 * objects or fail parseDispatchConfig are dropped.
	 */
	private static List<BypassConfig> parseDispatchConfigs(JSONArray configArray) {
		if (configArray == null || configArray.length() <= 0) {
			return Collections.emptyList();
		}
		List<BypassConfig> configs = new ArrayList<BypassConfig>(configArray.length());
		for (int i = 0; i < configArray.length(); ++i) {
			JSONObject json = configArray.optJSONObject(i);
			BypassConfig config = parseDispatchConfig(json);
			if (config != null) {
				configs.add(config);
			}
		}

		return configs;
	}

	private static BypassConfig parseDispatchConfig(JSONObject json) {
		if (json == null) {
			return null;
		}

		BypassConfig config = new BypassConfig();
		config.domain = json.optString("domain");
		config.bypassIps = toStringList(json.optJSONArray("bypassIps"));
		// A rule needs a non-empty domain and at least one bypass IP; otherwise it yields null and
		// is dropped.
		if (TextUtils.isEmpty(config.domain) || config.bypassIps.length == 0) {
			return null;
		}

		config.forceEnable = json.optBoolean("forceEnable", config.forceEnable);
		// optInt without a fallback gives 0 for a missing key, so clampValue receives 0 together
		// with the field default as its last argument.
		config.timeOutThreshold = clampValue(3, 100, json.optInt("timeOutThreshold"), config.timeOutThreshold);
		config.delayTimeThreshold = clampValue(5, 60, json.optInt("delayTimeThreshold"), config.delayTimeThreshold);

		return config;
	}

	/**
	 * Callbacks run on the scheduler thread while refreshTask holds the lock, and
	 * onDispatchConfigs can receive null after a code-1 reply.
	 */
	public interface Listener {
		/**
		 * 错误事件
		 *
		 * @param errorMsg 错误消息
		 */
		void onError(String errorMsg);

		/**
		 * 解析服务端返回的configs
		 *
		 * @param configs 配置列表
		 */
		void onDispatchConfigs(List<BypassConfig> configs);
	}
}
