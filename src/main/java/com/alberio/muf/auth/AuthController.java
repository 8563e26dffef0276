package com.alberio.muf.auth;

import android.content.Context;
import android.text.TextUtils;

import com.alberio.muf.Utils;
import com.alberio.muf.deviceid.XxteaCodec;
import com.alberio.muf.logcleanup.DeleteQueue;
import com.alberio.muf.logging.MUFLog2;
import com.alberio.muf.network.HttpRequest2;
import com.alberio.muf.network.HttpResponse2;
import com.alberio.muf.report.HighLevelReportQueue;
import com.alberio.muf.report.ReportQueue;
import com.alberio.muf.server.auth.AuthResult;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app-key check and the report and delete queues.
 * <p>
 * Auth request: {@code POST MufConfig.authUrl} with
 * {@code Content-Type: application/json; charset=utf-8} and a JSON object of strings:
 * <pre>
 * {"appKey": "...",         the key given to MUFEngine.setAppKey
 *  "timestamp": "...",      milliseconds since 1970, as text
 *  "sign": "...",           HashUtils.md5String(appKey + timestamp + appSecret), 32 lowercase hex
 *  "packageName": "...",    the app's package name
 *  "md5": "..."}            md5 of the last accepted configuration, "" when there is none
 * </pre>
 * Response (HTTP 200, read by AuthResult.parse):
 * <pre>
 * {"code": 0,               0 accepted with a new configuration, 1 accepted and the configuration
 *                           of "md5" is still current, any other code refused
 *  "md5": "...",            md5 of "configuration" (kept for the next request when code is 0)
 *  "errorMsg": "...",       why it was refused
 *  "configuration": {       read with code 0 only (SdkConfig.fromJson)
 *     "debug": false,       the server's log-to-file switch
 *     "log": {"address": "upload URL", "maxFileCount": 5, "debugLogLevel": 3},
 *     "kitList": [{"name": "kit simple name", "code": 0, "configUrl": "", "extData": ""}]}}
 * </pre>
 * A body without "code", another HTTP status or a network error counts as refused (code -1).
 */
final class AuthController {

    private static final String TAG = "MUF.Auth";
    private static final int TIMEOUT_MS = 10 * 1000;

    private static volatile AuthController instance;

    private final ReportQueue reportQueue;
    private final HighLevelReportQueue highLevelReportQueue;
    private final DeleteQueue deleteQueue;

    private AuthController() {
        reportQueue = new ReportQueue();
        highLevelReportQueue = new HighLevelReportQueue();
        deleteQueue = new DeleteQueue();
    }

    static AuthController getInstance() {
        if (instance == null) {
            synchronized (AuthController.class) {
                if (instance == null) {
                    instance = new AuthController();
                }
            }
        }
        return instance;
    }

    /**
     * Posts the check and waits for its answer. Always ends in MufEngine.applyConfig: with the
     * parsed result, or with a refusing one (code -1) when nothing usable came back.
     */
    void checkAuth() {
        MufEngine engine = MufEngine.instance;
        Context context = MufEngine.getContext();
        if (engine == null || context == null) {
            MUFLog2.logErrorWithTag(TAG, "checkAuth error, please register kit first.");
            return;
        }
        final String appKey = engine.appKey.get();
        final String timestamp = String.valueOf(System.currentTimeMillis());
        Map<String, String> body = new HashMap<>(8);
        body.put("appKey", appKey);
        body.put("timestamp", timestamp);
        body.put("sign", HashUtils.md5String(appKey + timestamp + engine.appSecret.get()));
        body.put("packageName", Utils.getPackageName(context));
        UserData userData = MufEngine.getUserData();
        body.put("md5", userData == null ? "" : userData.getAuthData());
        Map<String, String> headers = new HashMap<>(2);
        headers.put("Content-Type", "application/json; charset=utf-8");

        final AtomicReference<AuthResult> resultRef = new AtomicReference<>();
        final AtomicReference<String> errorRef = new AtomicReference<>("auth request failed");
        final CountDownLatch latch = new CountDownLatch(1);
        try {
            HttpRequest2 request = new HttpRequest2(context, HttpRequest2.HttpMethod.POST, MufConfig.authUrl,
                    new HttpResponse2.ResponseCallback() {
                        @Override
                        public void onSuccess(int httpCode, HttpResponse2 response) {
                            try {
                                resultRef.set(AuthResult.parse(response.getString()));
                            } catch (Exception e) {
                                errorRef.set("auth response error : " + e.getMessage());
                                MUFLog2.logErrorStackTrace(e);
                            } finally {
                                latch.countDown();
                            }
                        }

                        @Override
                        public void onError(int httpCode, String errorMsg) {
                            errorRef.set("auth request error " + httpCode + " : " + errorMsg);
                            latch.countDown();
                        }
                    }, null, body, headers);
            request.setConnectTimeout(TIMEOUT_MS / 2);
            request.setReadTimeout(TIMEOUT_MS / 2);
            request.execute();
            if (!latch.await(TIMEOUT_MS + 2000, TimeUnit.MILLISECONDS)) {
                errorRef.set("auth request timeout");
            }
        } catch (Exception e) {
            errorRef.set("auth request error : " + e.getMessage());
            MUFLog2.logErrorStackTrace(e);
        }

        AuthResult result = resultRef.get();
        if (result == null) {
            result = new AuthResult();
            result.code = -1;
            result.errorMsg = errorRef.get();
            MUFLog2.logErrorWithTag(TAG, result.errorMsg);
        } else if (result.code == 0 && userData != null) {
            userData.setConfigData(result.getConfigStr());
            userData.setAuthData(result.md5);
        }
        MUFLog2.logInfoWithTag(TAG, "auth code " + result.code);
        MufEngine.applyConfig(result);
    }

    /**
     * Starts a new check on its own thread and returns at once.
     */
    boolean reauth() {
        Thread authUpdate = new Thread(new Runnable() {
            @Override
            public void run() {
                MUFLog2.logDebug("start reauth");
                checkAuth();
            }
        });
        authUpdate.setPriority(Thread.MAX_PRIORITY);
        authUpdate.start();
        return true;
    }

    /**
     * Called every second by MufEngine's schedule.
     */
    void update() {
        reportQueue.update();
        highLevelReportQueue.update();
        deleteQueue.update();
    }

    /**
     * Queues one report file at once: "url", "filePath", "delete" and "isHighLevel" pick the file
     * and the queue, every other entry goes into the report's fields. In debug mode "muf-debug"
     * and "muf-access" reports are dropped, as in MufEngine.addDataToReport.
     */
    boolean addReportMap(boolean debugMode, HashMap<String, Object> params, String kitName) {
        if (params == null) {
            return false;
        }
        Object type = params.get("type");
        if (debugMode && ("muf-debug".equals(type) || "muf-access".equals(type))) {
            return false;
        }
        String url = params.get("url") == null ? null : String.valueOf(params.get("url"));
        String filePath = params.get("filePath") == null ? null : String.valueOf(params.get("filePath"));
        boolean delete = Boolean.TRUE.equals(params.get("delete"));
        boolean isHighLevel = Boolean.TRUE.equals(params.get("isHighLevel"));
        JSONObject data = new JSONObject();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String key = entry.getKey();
            if ("url".equals(key) || "filePath".equals(key) || "delete".equals(key) || "isHighLevel".equals(key)) {
                continue;
            }
            try {
                data.put(key, entry.getValue());
            } catch (JSONException e) {
                MUFLog2.logErrorStackTrace(e);
            }
        }
        String kitClass = TextUtils.isEmpty(kitName) ? "MUF" : kitName;
        if (isHighLevel) {
            return highLevelReportQueue.addReportFile(url, filePath, delete, data, kitName, kitClass);
        }
        return reportQueue.addReportFile(url, filePath, delete, data, kitName, kitClass);
    }

    /**
     * Writes one kit event as a JSON line to a file under the report folder and queues it as a
     * "muf-access" report; immediately picks the high-level queue. ignoreAB has no use here.
     */
    boolean addToReport(String kitName, String methodArea, String method, String param,
                        boolean ignoreAB, boolean immediately, Context context) {
        if (context == null) {
            MUFLog2.logError("addToReport error, please register kit first.");
            return false;
        }
        long timestamp = System.currentTimeMillis();
        JSONObject event = new JSONObject();
        try {
            event.put("kit", kitName);
            event.put("methodArea", methodArea);
            event.put("method", method);
            event.put("param", param);
            event.put("timestamp", timestamp);
        } catch (JSONException e) {
            MUFLog2.logErrorStackTrace(e);
            return false;
        }
        String path = (PathManager.getBaseDirSlash() + "/access/" + timestamp + "_" + kitName + "_access.log")
                .replaceAll("//", "/");
        File file = Utils.createFile(path);
        if (file == null) {
            MUFLog2.logError("addToReport error, cannot create " + path);
            return false;
        }
        FileWriter writer = null;
        try {
            writer = new FileWriter(file, true);
            writer.write(event.toString());
            writer.write("\n");
            writer.flush();
        } catch (IOException e) {
            MUFLog2.logErrorStackTrace(e);
            return false;
        } finally {
            Utils.safeClose(writer);
        }
        HashMap<String, Object> map = new HashMap<>(20);
        map.put("url", MufConfig.uploadUrl);
        map.put("filePath", path);
        map.put("delete", true);
        map.put("isHighLevel", immediately);
        map.put("packageName", Utils.getPackageName(context));
        map.put("timestamp", timestamp);
        map.put("platform", Utils.getPlatformName());
        map.put("type", "muf-access");
        map.put("codec", Utils.getCodec());
        map.put("appVersion", Utils.getAppVersion(context));
        map.put("sdkVersion", "2.8.1");
        map.put("kitVersion", MufEngine.getKitVersion(kitName));
        map.put("kit", kitName);
        map.put("uuid", XxteaCodec.encryptToBase64(MufEngine.getUuid(context), MufConfig.appKey));
        return addReportMap(false, map, kitName);
    }

    void addToDelete(String path, String msgId) {
        MUFLog2.logDebug("MUF.Report", msgId + " add to delete " + path);
        deleteQueue.addPath(path);
    }
}
