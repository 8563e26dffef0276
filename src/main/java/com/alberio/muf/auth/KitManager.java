/*
 * Keeps a process-wide registry of kit instances keyed by class and delivers authorization results
 * to them. A server AuthResult either carries a failure code, which sends code -11 to the kits
 * concerned, or carries a config. In that case each KitConfig entry is matched to a kit by simple
 * class name and passed on through notifyKitAuth and callOnAuthResponse. Every callback gets a
 * timestamp and an MD5 sign built from timestamp, code and appSecret. Start logs listing kit names
 * and versions are written to files and queued for upload through MufEngine.
 */
package com.alberio.muf.auth;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alberio.muf.MUFCrashKit;
import com.alberio.muf.MUFKit;
import com.alberio.muf.Utils;
import com.alberio.muf.server.auth.AuthResult;
import com.alberio.muf.server.auth.KitConfig;
import com.alberio.muf.server.auth.SdkConfig;
import com.alberio.muf.deviceid.XxteaCodec;
import com.alberio.muf.logging.MUFLog2;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class KitManager {

    /**
     * Volatile so that the double-checked locking in getInstance sees a fully constructed
     * instance.
     */
    private static volatile KitManager instance;
    private final String appSecret = "YOUR_AUTH_SECRET";
    /**
     * A concurrent map, so dispatch can iterate while kits are being added. Each class maps to at
     * most one kit because addKit never replaces an entry.
     */
    private final ConcurrentHashMap<Class<? extends MUFKit>, MUFKit> kits;

    private KitManager() {
        this.kits = new ConcurrentHashMap<>();
    }

    static KitManager getInstance() {
        if (instance == null) {
            synchronized (KitManager.class) {
                if (instance == null) {
                    instance = new KitManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null when no kit is registered under exactly this class; a subclass or superclass
     * key does not match.
     */
    final <T extends MUFKit> T getKit(Class<T> cls) {
        if (this.kits.containsKey(cls)) {
            return (T) this.kits.get(cls);
        }
        return null;
    }

    /**
     * Resolves the simple name to a registered class with that name and then looks it up; returns
     * null when no class matches.
     */
    final <T extends MUFKit> T getKit(String kitName) {
        Class kitClassBySimpleName = getKitClassBySimpleName(kitName);
        if (kitClassBySimpleName != null) {
            return (T) getKit(kitClassBySimpleName);
        }
        return null;
    }

    /**
     * Ignores null arguments and any class already present, including a different class with the
     * same simple name, so the first kit registered wins.
     */
    final void addKit(Class<? extends MUFKit> cls, MUFKit mufKit) {
        if (cls != null && mufKit != null && !this.isContainsKit(cls)) {
            this.kits.put(cls, mufKit);
        }
    }

    /**
     * True on an exact class key, and otherwise on any registered class with the same simple name.
     * Classes from different packages that share a name therefore count as one.
     */
    final boolean isContainsKit(@NonNull Class<? extends MUFKit> cls) {
        boolean isContains = true;
        if (this.kits.containsKey(cls)) {
            return isContains;
        } else {
            return this.isContainsKit(cls.getSimpleName());
        }
    }

    /**
     * Compares against fully qualified names, unlike the simple-name check; an empty or null name
     * gives false.
     */
    final boolean isContainsKitFullName(String kitName) {

        if (TextUtils.isEmpty(kitName)) {
            return false;
        }

        for (Class<? extends MUFKit> kitClass : kits.keySet()) {
            if (kitClass.getName().equals(kitName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Linear scan of the keys that ends with false once the iterator is exhausted without a
     * simple-name match.
     */
    private boolean isContainsKit(String kitName) {
        if (TextUtils.isEmpty(kitName)) {
            return false;
        } else {
            Iterator iterator = this.kits.keySet().iterator();

            Class mufKitClass;
            do {
                if (!iterator.hasNext()) {
                    return false;
                }

                mufKitClass = (Class) iterator.next();
            } while (!mufKitClass.getSimpleName().equals(kitName));

            return true;
        }
    }

    /**
     * ConcurrentHashMap iteration order is unspecified, so when two classes share a simple name
     * either one may be returned. A name matching nothing returns null.
     */
    private Class getKitClassBySimpleName(String kitName) {
        Iterator iterator = this.kits.keySet().iterator();

        Class mufKitClass;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

        } while (!(mufKitClass = (Class) iterator.next()).getSimpleName().equals(kitName));

        return mufKitClass;
    }

    final boolean hasKits() {
        return this.kits.size() > 0;
    }

    /**
     * 请求鉴权回调
     *
     * @param authResult 鉴权结果
     * @param cls        需要处理鉴权的Kit类
     * @param mufKit     需要处理鉴权的kit
     */
    final void handleAuthResponse(AuthResult authResult, Class<? extends MUFKit> cls, MUFKit mufKit) {
        // Single-kit variant: first writes a start-log line for this kit. Codes 0 and 1 both count
        // as success; any other code sends -11 with the server's errorMsg. On success the kit's
        // config is found by the simple name of cls.
        if (mufKit != null && authResult != null) {
            // 写启动日志
            appendKitInfo(mufKit);
            // 分发该Kit鉴权回调
            if (authResult.code != 0 && authResult.code != 1) {
                // 通知该Kit鉴权失败
                long timestamp = System.currentTimeMillis();
                // The sign is the MD5 of timestamp, code and appSecret joined as text; for
                // example, timestamp 1000 with code -11 hashes "1000-11" followed by the secret.
                String sign = HashUtils.md5String(timestamp + "" + -11 + appSecret);
                callOnAuthResponse(mufKit, false, -11, "", "", authResult.errorMsg, timestamp, sign);
            } else {
                Map<String, KitConfig> kitConfigIndex = new HashMap<>(
                        authResult.config != null && authResult.config.kits != null ? authResult.config.kits.length : 0);
                if (authResult.config != null && authResult.config.kits != null) {
                    KitConfig[] kitConfigs = authResult.config.kits;
                    int count = kitConfigs.length;

                    for (int i = 0; i < count; ++i) {
                        KitConfig kitConfig = kitConfigs[i];
                        // A later entry with a duplicate name overwrites the earlier one in the
                        // index.
                        kitConfigIndex.put(kitConfig.name, kitConfig);
                    }
                }

                // A kit with no matching config entry gets a null KitConfig, which notifyKitAuth
                // reports as code -10.
                this.notifyKitAuth(mufKit, authResult, kitConfigIndex.get(cls.getSimpleName()));
            }
        }
    }

    /**
     * Batch variant covering all registered kits; every failure callback shares one timestamp and
     * one sign.
     */
    final void dispatchAuthResponses(AuthResult authResult) {
        if (authResult != null) {
            // 分发所有Kit鉴权回调
            if (authResult.code != 0 && authResult.code != 1) {
                // 通知所有Kit鉴权失败
                long timestamp = System.currentTimeMillis();
                String sign = HashUtils.md5String(timestamp + "" + -11 + appSecret);
                Set<Class<? extends MUFKit>> set = this.kits.keySet();

                for (Class<? extends MUFKit> mufKitClass : set) {
                    MUFKit kit = this.kits.get(mufKitClass);
                    if (kit != null) {
                        callOnAuthResponse(kit, false, -11, "", "", authResult.errorMsg, timestamp, sign);
                    }
                }
            } else {
                // With a success code but no config, a default SdkConfig is built from null JSON.
                // If that throws, config stays null and each kit later receives -10.
                if (authResult.config == null) {
                    try {
                        authResult.config = SdkConfig.fromJson(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                Map<String, KitConfig> kitConfigIndex = new HashMap<>(
                        authResult.config != null && authResult.config.kits != null ? authResult.config.kits.length : 0);
                if (authResult.config != null && authResult.config.kits != null) {
                    KitConfig[] kitConfigs = authResult.config.kits;
                    int count = kitConfigs.length;

                    for (int i = 0; i < count; ++i) {
                        KitConfig kitConfig = kitConfigs[i];
                        kitConfigIndex.put(kitConfig.name, kitConfig);
                    }
                }
                // The start log begins with a header line of SDK name and version, followed by one
                // tab-separated name/version line per kit.
                StringBuilder startContent = new StringBuilder();
                startContent.append("MUF\t");
                startContent.append("2.8.1");
                startContent.append("\n");
                Set<Class<? extends MUFKit>> set = this.kits.keySet();
                for (Class<? extends MUFKit> mufKitClass : set) {
                    MUFKit kit = this.kits.get(mufKitClass);
                    if (kit != null) {
                        this.notifyKitAuth(kit, authResult, kitConfigIndex.get(mufKitClass.getSimpleName()));
                        // The crash kit is still notified but is left out of the start log.
                        if (!kit.getClass().equals(MUFCrashKit.class)) {
                            startContent.append(kit.getClass().getSimpleName());
                            startContent.append("\t");
                            startContent.append(android.text.TextUtils.isEmpty(kit.getVersion()) ? "unknown" : kit.getVersion());
                            startContent.append("\n");
                        }
                    }
                }
                // The header guarantees the builder is non-empty here; deleting the last character
                // removes the trailing newline before writing.
                if (startContent.length() > 1) {
                    startContent.deleteCharAt(startContent.length() - 1);
                    writeStartLog(startContent);
                }
            }
        }
    }

    /**
     * Config code 0 is success and passes configUrl and extData along. Any other code is passed
     * through as a failure with message -20, and a missing config gives -10 with message -21. The
     * sign always uses the same code that the kit receives.
     */
    private void notifyKitAuth(@NonNull MUFKit mufKit, @NonNull AuthResult authResult, KitConfig kitConfig) {
        long timestamp = System.currentTimeMillis();
        if (kitConfig == null) {
            String sign = HashUtils.md5String(timestamp + "" + -10 + appSecret);
            callOnAuthResponse(mufKit, false, -10, "", "", MufConfig.authErrorMessages.get(-21), timestamp, sign);
        } else {
            String sign = HashUtils.md5String(timestamp + "" + kitConfig.code + appSecret);
            if (kitConfig.code == 0) {
                // 鉴权成功
                callOnAuthResponse(mufKit, true, kitConfig.code, kitConfig.configUrl, kitConfig.extData, "", timestamp, sign);
            } else {
                // 鉴权失败
                callOnAuthResponse(mufKit, false, kitConfig.code, "", "", MufConfig.authErrorMessages.get(-20), timestamp, sign);
            }
        }

    }

    /**
     * Exceptions thrown by a kit are caught and logged, so one failing kit does not stop dispatch
     * to the others in the loop.
     */
    private void callOnAuthResponse(@NonNull MUFKit mufKit, Boolean isSuccess, int code, String configUrl, String extData, String message, long timestamp, String sign) {
        try {
            mufKit.onAuthResponse(isSuccess, code, configUrl, extData, message, timestamp, sign);
            MUFLog2.logInfo(mufKit.getClass().getSimpleName() + " onAuthResponse isSuccess : " + isSuccess + " ,code " + code + "  -> " + message);
        } catch (Throwable throwable) {
            MUFLog2.logError(mufKit.getClass().getSimpleName() + " onAuthResponse isSuccess but response kit error.");
            MUFLog2.logErrorStackTrace(throwable);
        }
    }

    /**
     * Returns the live key-set view, so it reflects kits added later.
     */
    final Set<Class<? extends MUFKit>> getKitClasses() {
        return this.kits.keySet();
    }

    /**
     * Writes the content to <base>/start/<millis>_start.log and then queues an upload request
     * carrying device and app metadata. Nothing is queued if the file cannot be created or the
     * write fails.
     */
    private void writeStartLog(StringBuilder content) {
        if (content == null) {
            return;
        }

        long startTime = System.currentTimeMillis();
        String logPath = String.format(Locale.CHINA, "%s/start/%s_start.log", PathManager.getBaseDirSlash(), startTime + "");
        // Collapses the doubled slash produced when the base directory already ends with one.
        logPath = logPath.replaceAll("//", "/");
        File file = Utils.createFile(logPath);
        if (file != null) {
            FileWriter writer = null;
            try {
                writer = new FileWriter(file);
                writer.write(content.toString());
                writer.flush();
                writer.close();

                HashMap map = new HashMap(20);
                map.put("url", MufConfig.uploadUrl);
                map.put("filePath", logPath);
                map.put("delete", true);
                map.put("isHighLevel", false);
                map.put("packageName", Utils.getPackageName(PathManager.getApplicationContext()));
                map.put("timestamp", MufEngine.getStartTime());
                map.put("platform", Utils.getPlatformName());
                map.put("model", Utils.getModel());
                map.put("type", "muf-start");
                map.put("codec", Utils.getCodec());
                map.put("appVersion", Utils.getAppVersion(PathManager.getApplicationContext()));
                map.put("sdkVersion", "2.8.1");
                map.put("abi", Utils.getAbi());
                // The uuid is sent only as the output of XxteaCodec.encryptToBase64 keyed by
                // MufConfig.appKey.
                map.put("uuid", XxteaCodec.encryptToBase64(MufEngine.getUuid(PathManager.getApplicationContext()), MufConfig.appKey));
                MufEngine.addDataToReport(map);
            } catch (IOException e) {
                e.printStackTrace();
                Utils.safeClose(writer);
            }
        }
    }

    /**
     * Per-kit start log: a single line with no header, skipped for the crash kit. Each call writes
     * its own file.
     */
    private void appendKitInfo(MUFKit mufKit) {
        if (mufKit == null) {
            return;
        }
        if (mufKit.getClass().equals(MUFCrashKit.class)) {
            return;
        }
        StringBuilder content = new StringBuilder();
        content.append(mufKit.getClass().getSimpleName());
        content.append("\t");
        content.append(android.text.TextUtils.isEmpty(mufKit.getVersion()) ? "unknown" : mufKit.getVersion());
        writeStartLog(content);
    }

}
