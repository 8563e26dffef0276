/*
 * Keeps the SDK's persisted state as one JSON object, held in memory and mirrored to data.txt
 * under PathManager's internal path. That state is a set of named lists of file paths (delete,
 * report, high-priority report and per-kit "_LOG_List" lists) plus encrypted auth ("am") and
 * config ("pc") strings. The constructor loads the file once, and every later setter or list save
 * changes the cached object and then rewrites the whole file from it. List reads and writes lock
 * on UserData.class, while reportLogs holds BaseLogger.class across its scan-and-save pass.
 */
package com.alberio.muf.auth;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.alberio.muf.Utils;
import com.alberio.muf.deviceid.XxteaCodec;
import com.alberio.muf.logging.BaseLogger;
import com.alberio.muf.logging.MUFLog2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserData {
	private static final String LIST_KEY_DELETE = "DELETE_List";
	private static final String LIST_KEY_NORMAL = "REPORT_List";
	private static final String LIST_KEY_HIGH = "HIGH_REPORT_List";

	private static final String AUTH_MD5 = "am";
	private static final String PARAM_CONFIG = "pc";

	/**
	 * Backing file, and the file that writeList overwrites, even when it is handed a JSONObject
	 * other than the cached one.
	 */
	private File file;
	/**
	 * Cached copy of the file that all getters read from; it is never null after construction,
	 * because a missing or unparsable file yields an empty object.
	 */
	private JSONObject json;
	private Context context;

	UserData(Context context) {
		final String dataDir = PathManager.getInternalPath();
		String path = dataDir + "/data.txt";
		this.file = new File(path);
		// readJson returns null only when the file held text that failed to parse, and by then it
		// has already emptied the file, so an empty object matches what is on disk.
		this.json = readJson(file);
		if (json == null) {
			json = new JSONObject();
		}
		this.context = context;
		MUFLog2.logInDebug("user data path " + path);
	}

	/**
	 * Appends the list stored under {@code name} in {@code from} to the one in {@code to} and saves it.
	 */
	private void mergeList(String name, JSONObject from, JSONObject to) {
		// Does nothing if either object is null. Entries found in both lists end up twice, since
		// addAll does no de-duplication, and writeList then overwrites data.txt with the
		// serialized to object.
		if (from != null && to != null) {
			List<String> fromList = readList(from, name);
			List<String> toList = readList(to, name);
			toList.addAll(fromList);
			writeList(to, name, toList);
		}
	}

	/**
	 * There are three outcomes: a missing file is created (parent directories first) and an empty
	 * object is returned; an existing blank file gives an empty object; unparsable text is
	 * printed, the file is truncated to empty, and null is returned.
	 */
	private JSONObject readJson(File file) {
		JSONObject result = null;
		if (file.exists()) {
			String content = readFile(file);
			if (TextUtils.isEmpty(content)) {
				result = new JSONObject();
			} else {
				try {
					result = new JSONObject(content);
				} catch (JSONException e) {
					e.printStackTrace();
					writeFile(file, "");
				}
			}
		} else {
			try {
				final File parent = file.getParentFile();
				if (!parent.exists()) {
					if (!parent.mkdirs()) {
						MUFLog2.logError("mkdirs fail : " + parent.getAbsolutePath());
					}
				}
				if (!file.exists()) {
					if (!file.createNewFile()) {
						MUFLog2.logError("createNewFile fail : " + file.getAbsolutePath());
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			result = new JSONObject();
		}
		return result;
	}

	public final List<String> getDeleteList() {
		return getList(LIST_KEY_DELETE);
	}

	public final List<String> getReportList() {
		return getList(LIST_KEY_NORMAL);
	}

	public final List<String> getHighReportList() {
		return getList(LIST_KEY_HIGH);
	}

	/**
	 * Parses a fresh list from the cached JSON on each call, so edits to the returned list are
	 * stored only once they are passed to saveList; a missing key or an empty array gives an empty
	 * list.
	 */
	public final List<String> getList(String name) {
		return readList(json, name);
	}

	/**
	 * Queues the log files of the current session for upload and keeps the other entries.
	 */
	final void reportLogs() {
		MUFLog2.logDebug("reportLogWithCurStart");
		synchronized (BaseLogger.class) {
			// Takes a snapshot of the non-empty top-level keys before any list in the object is
			// rewritten below.
			Iterator<String> iterator = json.keys();
			List<String> listKeys = Collections.synchronizedList(new ArrayList<String>());
			while (iterator.hasNext()) {
				String key = iterator.next();
				if (!TextUtils.isEmpty(key)) {
					listKeys.add(key);
				}
			}

			// Paths are matched against the engine start time written in this pattern: only paths
			// containing the string are queued for upload, and all others are kept in the list.
			String timeFlag = new SimpleDateFormat("yyyy-MM-dd_HHmmss.SSS", Locale.CHINA).format(new Date(MufEngine.getStartTime()));
			Map<String, ?> loggerItemMap = BaseLogger.curLogCountMap;
			assert loggerItemMap != null;
			Set<String> keys = loggerItemMap.keySet();
			// Only keys containing "_LOG_List" are handled, each tied to the first kit name from
			// BaseLogger.curLogCountMap found inside the key; a list with no matching kit is left
			// untouched.
			for (String listKey : listKeys) {
				if (listKey.contains("_LOG_List")) {
					String kit = null;
					for (String key : keys) {
						if (listKey.contains(key)) {
							kit = key;
							break;
						}
					}
					if (TextUtils.isEmpty(kit)) {
						continue;
					}
					List<String> memFileList = Collections.synchronizedList(new ArrayList<String>());
					List<String> filePathList = getList(listKey);
					// Each path is either queued or retained, never both, so after the loop the
					// saved list holds only the retained paths and queued files drop out of it.
					for (String file : filePathList) {
						if (!file.contains(timeFlag)) {
							memFileList.add(file);
							continue;
						}
						// Each queued file becomes a map of upload parameters passed to
						// MufEngine.addDataToReport; the uuid is encrypted with MufConfig.appKey
						// through XxteaCodec.encryptToBase64.
						HashMap<String, Object> reportItem = new HashMap<String, Object>(20);
						reportItem.put("url", MufConfig.uploadUrl);
						reportItem.put("filePath", file);
						reportItem.put("delete", true);
						reportItem.put("isHighLevel", true);
						reportItem.put("packageName", Utils.getPackageName(context));
						reportItem.put("timestamp", MufEngine.getStartTime());
						reportItem.put("platform", Utils.getPlatformName());
						reportItem.put("type", "muf-debug");
						reportItem.put("codec", Utils.getCodec());
						reportItem.put("appVersion", Utils.getAppVersion(context));
						reportItem.put("sdkVersion", "2.8.1");
						reportItem.put("kitVersion", MufEngine.getKitVersion(kit));
						reportItem.put("kit", kit);
						reportItem.put("uuid", XxteaCodec.encryptToBase64(MufEngine.getUuid(context), MufConfig.appKey));
						MufEngine.addDataToReport(reportItem);
					}

					saveList(listKey, memFileList);
				}
			}

			// BaseLogger.createNewFileForAllLog runs only when MufConfig.cutLog is set, and only
			// after every log list has been rewritten.
			if (MufConfig.cutLog.get()) {
				BaseLogger.createNewFileForAllLog();
			}
		}
	}

	/**
	 * A null object gives an empty list, and entries that read as empty strings are dropped, so
	 * blanks never come back out.
	 */
	private List<String> readList(JSONObject json, String name) {
		synchronized (UserData.class) {
			List<String> list = Collections.synchronizedList(new ArrayList<String>());
			if (json == null) {
				return list;
			}

			JSONArray array = json.optJSONArray(name);
			if (array != null && array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					String file = array.optString(i);
					if (!TextUtils.isEmpty(file)) {
						list.add(file);
					}
				}
			}
			return list;
		}
	}

	public final void saveDeleteList(List<String> delData) {
		saveList(LIST_KEY_DELETE, delData);
	}

	public final void saveList(String listName, List<String> list) {
		writeList(json, listName, list);
	}

	/**
	 * An empty list name is ignored, and a null or empty list stores an empty array rather than
	 * removing the key. The list is copied before iterating, then the whole given object is
	 * serialized over data.txt; if put throws, the file is not rewritten.
	 */
	private void writeList(JSONObject json, String listName, List<String> list) {
		synchronized (UserData.class) {
			if (TextUtils.isEmpty(listName)) {
				return;
			}
			JSONArray array = new JSONArray();
			if (list != null && list.size() != 0) {
				List<String> temList = new ArrayList<String>(list);
				for (String str : temList) {
					array.put(str);
				}

			}
			try {
				json.put(listName, array);
				writeFile(file, json.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reverses setAuthData by Base64-decoding the stored "am" string and decrypting it with
	 * MufConfig.appKey. A missing value, an empty decryption result or any exception all give "",
	 * so callers never receive null.
	 */
	final String getAuthData() {
		try {
			String authString = json.optString(AUTH_MD5);
			if (TextUtils.isEmpty(authString)) {
				return "";
			}
			byte[] bytes = Base64.decode(authString, Base64.NO_WRAP);
			authString = XxteaCodec.decryptBytes(bytes, MufConfig.appKey);
			if (TextUtils.isEmpty(authString)) {
				authString = "";
			}
			return authString;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * A null or empty value is stored as "", which getAuthData maps straight back to ""; any other
	 * value is stored encrypted and Base64-encoded, and the file is rewritten at once.
	 */
	final void setAuthData(String data) {
		try {
			if (TextUtils.isEmpty(data)) {
				data = "";
			} else {
				data = XxteaCodec.encryptToBase64(data, MufConfig.appKey);
			}
			json.put(AUTH_MD5, data);
			writeFile(file, json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Follows the same decode-and-decrypt path as getAuthData, applied to the "pc" entry; a
	 * missing entry or a failure returns "".
	 */
	public final String getConfigData() {
		try {
			String configString = json.optString(PARAM_CONFIG);
			if (TextUtils.isEmpty(configString)) {
				return "";
			}
			byte[] bytes = Base64.decode(configString, Base64.NO_WRAP);
			configString = XxteaCodec.decryptBytes(bytes, MufConfig.appKey);
			if (TextUtils.isEmpty(configString)) {
				configString = "";
			}
			return configString;
		} catch (Exception e) {
			setAuthData("");
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Works like setAuthData but for the "pc" entry; this is the text AuthResult later reads back
	 * through getConfigData as the last saved configuration.
	 */
	final void setConfigData(String data) {
		try {
			if (TextUtils.isEmpty(data)) {
				data = "";
			} else {
				data = XxteaCodec.encryptToBase64(data, MufConfig.appKey);
			}
			json.put(PARAM_CONFIG, data);
			writeFile(file, json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null only for a null or missing file. Lines are joined without separators and the
	 * result is trimmed; a read error or OutOfMemoryError is swallowed, and whatever was read so
	 * far is returned, possibly "".
	 */
	private static String readFile(File file) {
		if (file == null || !file.exists()) {
			return null;
		}
		StringBuilder builder = new StringBuilder();

		if (!file.exists()) {
			return null;
		} else {
			FileInputStream inputStream = null;
			try {
				inputStream = new FileInputStream(file);
				BufferedReader inputReader = new BufferedReader(new InputStreamReader(inputStream));

				try {
					String line;
					while ((line = inputReader.readLine()) != null)
						builder.append(line);
				} catch (IOException e) {
				} finally {
					inputStream.close();
					inputReader.close();
				}
			} catch (Exception | OutOfMemoryError e) {
			}
			return builder.toString().trim();
		}
	}

	/**
	 * Recreates the parent directories and the file if needed, then replaces the whole content,
	 * because FileWriter opens in truncate mode. I/O failures are printed and not rethrown.
	 */
	private void writeFile(File file, String log) {
		try {
			final File parent = file.getParentFile();
			if (!parent.exists()) {
				if (!parent.mkdirs()) {
					MUFLog2.logError("mkdirs fail : " + parent.getAbsolutePath());
				}
			}
			if (!file.exists()) {
				if (!file.createNewFile()) {
					MUFLog2.logError("createNewFile fail : " + file.getAbsolutePath());
				}
			}
			final FileWriter fileWriter = new FileWriter(file);
			try {
				BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
				bufferedWriter.write(log);
				bufferedWriter.flush();
			} finally {
				// Closing in finally releases the file even if write throws; the buffered text was
				// already flushed by then.
				fileWriter.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
