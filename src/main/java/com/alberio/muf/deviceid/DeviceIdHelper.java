/*
 * Picks one device identifier and keeps it stable: getGuid tries an in-memory cache, then a JSON
 * file in the app's files directory, then the Android ID, the IMEI, then an advertising ID fetched
 * earlier by prefetchAdId, and finally a random UUID. The chosen value goes through saveGuid,
 * which sets the static cache and writes the file's "uuid" key, so later calls, and later runs
 * that can read the file, get the same value. The advertising ID only counts if prefetchAdId's
 * background task has already stored it. getImsi and getImei2 read SIM and IMEI data behind a
 * phone-state permission check.
 */
package com.alberio.muf.deviceid;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;

import com.alberio.muf.Utils;
import com.alberio.muf.logging.MUFLog2;
import com.alberio.muf.thread.ThreadManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通过IMEI等方式获取一组可信度高的guid
 */
public final class DeviceIdHelper {

	/**
	 * 可信度高的guid缓存 guid
	 */
	private static String cachedGuid;

	/**
	 * GoogleAdID
	 */
	private static final AtomicReference<String> adIdRef = new AtomicReference<String>();

	/**
	 * Runs on the common pool because fetchAdvertisingId returns "" on the main thread and blocks
	 * while it waits for the service. getGuid reads adIdRef without waiting, so a getGuid call
	 * made before this task finishes skips the advertising ID. Any exception is printed and leaves
	 * adIdRef unchanged.
	 */
	public static void prefetchAdId(final Context context) {
		ThreadManager.getInstance().execute(new Runnable() {
			@Override
			public final void run() {
				try {
					adIdRef.set(fetchAdvertisingId(context));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 获得一组可信度高的guid
	 * <p/>
	 * 获取guid策略：依次尝试内存缓存、本地保存的guid、AndroidID、IMEI、广告ID，都不可用时生成随机guid，并保存本次获得的guid。
	 */

	public static String getGuid(Context context, String defaultValue) {
		// Returns defaultValue only when no context can be found. Otherwise a value always comes back,
		// because the random UUID is never empty.
		MUFLog2.logInDebug("getGUID");
		// With no context given, the application context found by reflection is used.
		if (context == null) {
			Application application = Utils.getApplicationByReflection();
			if (null != application) {
				context = application.getApplicationContext();
			}
		}
		if (context == null)
			return defaultValue;

		// 优先获取内存缓存
		if (!TextUtils.isEmpty(cachedGuid)) {
			MUFLog2.logInDebug("缓存ID " + cachedGuid);
			return cachedGuid;
		}

		// 获取本地保存的私有guid
		cachedGuid = readLocalId(context);
		// A stored value still goes through saveGuid, which rewrites the file with the same uuid
		// and keeps its other keys.
		if (!TextUtils.isEmpty(cachedGuid)) {
			// 将本地guid设为缓存
			saveGuid(context, cachedGuid);
			MUFLog2.logInDebug("本地ID " + cachedGuid);
			return cachedGuid;
		}

		// 获取android id
		String androidId = getAndroidId(context, null);
		// Values of 10 characters or fewer are rejected here, as for the IMEI and advertising ID
		// below, so a 16-character Android ID passes while a short one falls through. getAndroidId
		// returns null for rejected values because null is passed as its default.
		if (!TextUtils.isEmpty(androidId) && androidId.length() > 10) {
			saveGuid(context, androidId);
			MUFLog2.logInDebug("AndroidID " + androidId);
			return androidId;
		}

		// 获取IMEI
		String imei = getImei2(context, null);
		if (!TextUtils.isEmpty(imei) && imei.length() > 10) {
			saveGuid(context, imei);
			MUFLog2.logInDebug("IMEI " + imei);
			return imei;
		}

		// 获取广告id
		String advertisingId = adIdRef.get();
		// adIdRef is null until prefetchAdId's task stores a value, and holds "" when binding
		// failed; both fail this check.
		if (!TextUtils.isEmpty(advertisingId) && advertisingId.length() > 10) {
			saveGuid(context, advertisingId);
			MUFLog2.logInDebug("广告ID " + advertisingId);
			return advertisingId;
		}
		// 生成随机guid
		String randomId = UUID.randomUUID().toString();
		if (!TextUtils.isEmpty(randomId)) {
			saveGuid(context, randomId);
			MUFLog2.logInDebug("随机ID " + randomId);
			return randomId;
		}
		return defaultValue;
	}

	/**
	 * 读取本地永久保存的ID
	 */
	private static String readLocalId(Context context) {
		// Reads the whole file as one string, with line breaks dropped, and parses it as JSON. A
		// missing file, an IOException, unparseable text or an object without "uuid" all give
		// null, so getGuid moves on to the next source.
		BufferedReader reader;
		StringBuilder sb;
		String uuid = null;
		String path = context.getFilesDir() + "/ws_installation";
		File file = new File(path);
		if (file.exists() && file.isFile()) {
			try {
				sb = new StringBuilder();
				reader = new BufferedReader(new FileReader(file));
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				reader.close();

				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(sb.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (jsonObject == null) {
					jsonObject = new JSONObject();
				}

				if (jsonObject.has("uuid")) {
					uuid = jsonObject.optString("uuid");
				}
			} catch (IOException e) {
				e.printStackTrace();
				MUFLog2.logError("read ws_installation file error");
			}
		}
		return uuid;
	}

	/**
	 * 保存一个可信任的 guid。
	 */
	private static void saveGuid(Context context, String uuid) {
		// The cache is set first, so this process keeps returning the value even when the file
		// can't be written.
		cachedGuid = uuid;

		String path = context.getFilesDir() + "/ws_installation";
		File installation = new File(path);
		try {
			// A failed create is only logged; the isFile check below then skips the write.
			if (!installation.exists() && !installation.createNewFile()) {
				MUFLog2.logError("save guid error.");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Existing content is parsed so that only the "uuid" key is replaced. An empty new file or
		// unparseable text becomes a fresh object holding just uuid.
		if (installation.exists() && installation.isFile()) {
			try {

				StringBuilder sb = new StringBuilder();
				BufferedReader readerA = new BufferedReader(new FileReader(installation));
				String line;
				while ((line = readerA.readLine()) != null) {
					sb.append(line);
				}
				readerA.close();

				JSONObject jSONObject = null;
				try {
					jSONObject = new JSONObject(sb.toString());
				} catch (Throwable ignored) {
				}

				if (jSONObject == null) {
					jSONObject = new JSONObject();

				}

				jSONObject.put("uuid", uuid);

				// FileWriter truncates the file before the serialized object is written. Read or
				// write errors are logged and dropped, and the cached value stays in place.
				FileWriter fileWriter = new FileWriter(installation);
				try {
					fileWriter.write(jSONObject.toString());
					fileWriter.flush();
				} finally {
					fileWriter.close();
				}
			} catch (IOException | JSONException e) {
				e.printStackTrace();
				MUFLog2.logError("read or save ws_installation file error");
			}
		}
	}

	/**
	 * 获取SIM卡运营商代码
	 * <p/>
	 * 需要权限 android.permission.READ_PHONE_STATE
	 */
	public static String getImsi(Context ctx, String defaultValue) {
		// Without READ_PHONE_STATE the default is returned and the TelephonyManager is never
		// touched.
		if (!Utils.checkPermission(ctx, android.Manifest.permission.READ_PHONE_STATE)) {
			return defaultValue;
		}
		return getSimOperator2(ctx, defaultValue);
	}

	/**
	 * Registered Operator(via SIM)
	 */
	private static String getSimOperator2(Context ctx, String defaultValue) {
		String imsi = null;
		try {
			// getSimOperator gives the SIM operator's numeric MCC+MNC code. An empty result or any
			// Throwable gives defaultValue.
			imsi = Utils.getTelephonyManager(ctx).getSimOperator();
			if (TextUtils.isEmpty(imsi)) {
				imsi = defaultValue;
			}
		} catch (Throwable ex) {
			MUFLog2.logError("get imsi error " + ex.getMessage());
			imsi = defaultValue;
		}
		return imsi;
	}

	/**
	 * 获取IMEI
	 * <p/>
	 * 需要权限 android.permission.READ_PHONE_STATE
	 */
	public static String getImei2(Context context, String defaultValue) {
		// The result is defaultValue whenever no non-empty IMEI can be read, including when
		// defaultValue is itself empty.
		String imei = readImei(context, defaultValue);
		if (!TextUtils.isEmpty(imei)) {
			return imei;
		}
		return defaultValue;
	}

	@SuppressLint("HardwareIds")
	private static String readImei(Context context, String defaultValue) {
		if (context == null)
			return defaultValue;
		if (!Utils.checkPermission(context, android.Manifest.permission.READ_PHONE_STATE))
			return defaultValue;
		String imei = null;
		try {
			// API 26 and later use getImei; older releases use getDeviceId. Any Throwable is
			// logged and leaves imei null, so defaultValue comes back.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				imei = Utils.getTelephonyManager(context).getImei();
			} else {
				imei = Utils.getTelephonyManager(context).getDeviceId();
			}
		} catch (Throwable ex) {
			MUFLog2.logError("get imei error " + ex.getMessage());
		}
		if (TextUtils.isEmpty(imei)) {
			imei = defaultValue;
		}
		return imei;
	}

	/**
	 * ANDROID ID
	 */
	private static String getAndroidId(Context context, String DEFAULT) {
		// context must not be null here; getGuid has already checked it.
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		// An empty value and one fixed value are both replaced by DEFAULT.
		if (TextUtils.isEmpty(androidId) || ("9774d56d682e549c".equals(androidId))) {

			androidId = DEFAULT;
		}

		return androidId;
	}

	/**
	 * 获取广告ID
	 */
	private static String fetchAdvertisingId(Context context) throws Exception {
		// getBinder below blocks until onServiceConnected runs, and that callback is delivered on
		// the main thread, so waiting there would never end.
		if (Looper.getMainLooper() == Looper.myLooper()) {
			MUFLog2.logError("Cannot call in the main thread, You must call in the other thread.");
			return "";
		}
		// getPackageInfo throws NameNotFoundException when the package is absent; the exception
		// reaches prefetchAdId's catch.
		context.getPackageManager().getPackageInfo("com.android.vending", 16384);
		AdIdServiceConnection connection = new AdIdServiceConnection();
		Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
		intent.setPackage("com.google.android.gms");
		// When bindService returns false, "" comes back without waiting.
		if (context.bindService(intent, connection, 1)) {
			try {
				// The service is unbound in finally after the single getId call, even when it
				// throws.
				return new AdIdProxy(connection.getBinder()).getId();
			} finally {
				context.unbindService(connection);
			}
		}
		return "";
	}

	/**
	 * Talks to the service over raw binder calls: each method writes the interface token, calls
	 * transact with a method code, rethrows any remote exception through readException, then reads
	 * the reply.
	 */
	final static class AdIdProxy implements IInterface {

		private IBinder binder;

		public AdIdProxy(IBinder binder) {
			this.binder = binder;
		}

		public IBinder asBinder() {
			return binder;
		}

		public String getId() throws RemoteException {
			// Both parcels are recycled in finally, whether transact succeeds or throws.
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try {
				data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
				binder.transact(1, data, reply, 0);
				reply.readException();
				return reply.readString();
			} finally {
				reply.recycle();
				data.recycle();
			}
		}

		/**
		 * The flag is sent as 1 or 0, and any nonzero int in the reply reads as true.
		 */
		public boolean setLimitAdTracking(boolean enabled) throws RemoteException {
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try {
				data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
				data.writeInt(enabled ? 1 : 0);
				binder.transact(2, data, reply, 0);
				reply.readException();
				return 0 != reply.readInt();
			} finally {
				reply.recycle();
				data.recycle();
			}
		}
	}

	final static class AdIdServiceConnection implements ServiceConnection {

		boolean bound = false;

		/**
		 * A capacity of 1 hands the binder from the callback thread to the one caller waiting in
		 * getBinder.
		 */
		private final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<IBinder>(1);

		private AdIdServiceConnection() {
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				// An interrupted put drops the binder silently, and getBinder would then keep
				// waiting.
				this.binderQueue.put(service);
			} catch (InterruptedException e) {
			}
		}

		public void onServiceDisconnected(ComponentName name) {

		}

		/**
		 * Each connection is single-use: a second call throws IllegalStateException. take has no
		 * timeout and blocks until onServiceConnected has run.
		 */
		public IBinder getBinder() throws InterruptedException {
			if (bound) {
				throw new IllegalStateException();
			}
			bound = true;
			return binderQueue.take();
		}
	}

}
