/*
 * Keeps one process-wide engine built on MufEngine. getInstance creates it lazily from the
 * application context and initialises it, and the static entry points for app key setup, re-auth
 * and kit registration all act on that instance. getKit, getContext and getKitArrayStr delegate
 * straight to MufEngine statics. The private setters change shared MufConfig logging state and
 * MufEngine identity fields, and debug mode decides whether the engine's own log level or the
 * report level applies.
 */
package com.alberio.muf;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.alberio.muf.auth.MufConfig;
import com.alberio.muf.auth.MufEngine;
import com.alberio.muf.logging.MUFLog2;

import java.util.concurrent.atomic.AtomicBoolean;

public final class MUFEngine extends MufEngine {

    /**
     * created through {@link #getInstance(Context)}
     */
    private MUFEngine(Context context) {
        super(context);
    }

    @Override
    public final void init(Context context) {
        super.init(context);
    }

    /**
     * set the appKey with the appSecret
     */
    public static void setAppKey(@NonNull Context context, @NonNull String appKey, @NonNull String appSecret) {
        // Returns before getInstance, so a null context never creates the engine.
        if (context == null) {
            MUFLog2.logError("setAppKey error, context is null.");
            return;
        }
        MUFEngine muf = MUFEngine.getInstance(context);

        // Any NullPointerException thrown inside this call is printed and swallowed, so the caller
        // gets no sign that the key was not set.
        try {
            Utils.requireNonNull(muf).setAppKey2(appKey, appSecret);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    /**
     * re-auth
     */
    public static boolean reauth() {
        // Works only after getInstance or registKit has created the engine; otherwise it logs and
        // returns false.
        if (instance == null) {
            Log.e("MUF", "please register kit first.");
            return false;
        }
        return ((MUFEngine) instance).reauth2();
    }

    /**
     * register a kit
     *
     * @param kitClass the class of kit
     * @return error code
     */
    public static int registKit(@NonNull Context context, @NonNull Class<? extends MUFKit> kitClass) {
        return registKit(context, kitClass, null);
    }

    public static int registKit(@NonNull Context context, @NonNull Class<? extends MUFKit> kitClass, MUFKitConfig kitConfig) {
        if (context == null) {
            MUFLog2.logError("registKit error, context is null.");
            return -3;
        }
        // Creates the engine before the kitClass check, so a null kitClass still leaves an
        // initialised engine behind; the cast below relies on this call.
        getInstance(context);

        if (kitClass == null) {
            MUFLog2.logError("registKit error, kitClass is null.");
            return -1;
        }
        // Locks the same class monitor that getInstance uses, so registration never overlaps
        // engine creation and registrations run one at a time.
        synchronized (MUFEngine.class) {
            int ret = ((MUFEngine) instance).registerKit(context, kitClass, kitConfig);
            return ret;
        }
    }

    /**
     * get kit
     */
    public static <T extends MUFKit> T getKit(Class<T> kitClass) {
        return MufEngine.getKit(kitClass);
    }

    /**
     * get context
     *
     * @return the app context
     */
    public static Context getContext() {
        return MufEngine.getContext();
    }

    /**
     * get instance of {@link MUFEngine}
     *
     * @param context the app context
     */
    public static MUFEngine getInstance(@NonNull Context context) {
        // Double-checked creation: the unlocked test skips locking once the engine exists, and the
        // second test inside the lock stops two threads from each building one. Once an engine
        // exists, the context argument is ignored.
        if (instance == null) {
            synchronized (MUFEngine.class) {
                if (context == null) {
                    MUFLog2.logError("MUFEngine getInstance error, context is null.");
                    return null;
                }
                if (instance == null) {
                    Context c = context.getApplicationContext();
                    instance = new MUFEngine(c);
                    ((MUFEngine) instance).init(c);
                }
            }
        }
        return ((MUFEngine) instance);
    }

    /**
     * 获取 当前日志级别。
     */
    public static MUFLogLevel getLogLevel() {
        MUFLog2.logInDebug("cur log level " + MufConfig.logLevel.get());
        return MufConfig.logLevel.get();
    }

    /**
     * Debug on makes the engine's chosen logLevel global and forces logging on; debug off restores
     * the default enable flag and the report log level.
     */
    private void setDebug(boolean debug) {
        debugMode.set(debug);
        if (debugMode.get()) {
            MufConfig.logLevel.set(logLevel);
            MufConfig.logEnabled = new AtomicBoolean(true);
        } else {
            MufConfig.logEnabled = MufConfig.defaultLogEnabled;
            MufConfig.logLevel.set(MufConfig.reportLogLevel.get());
        }
    }

    private void setLogLevel(MUFLogLevel level) {
        // The level is always stored but takes effect globally only while debug mode is on;
        // otherwise the report level is reapplied.
        this.logLevel = level;
        if (debugMode.get()) {
            MufConfig.logLevel.set(logLevel);
        } else {
            MufConfig.logEnabled = MufConfig.defaultLogEnabled;
            MufConfig.logLevel.set(MufConfig.reportLogLevel.get());
        }
    }

    private void setUserTag(String uuid) {
        MufEngine.uuid.set(uuid);
    }

    private static void setCustomId(String customId) {
        // Null or empty becomes an empty string; a value over 256 characters, such as 257, is
        // dropped and the previous id stays.
        if (TextUtils.isEmpty(customId)) {
            customId = "";
        }
        if (customId.length() > 256) {
            return;
        }
        MufEngine.customId.set(customId);
    }

    private static void setCustomInfo(String customInfo) {
        if (TextUtils.isEmpty(customInfo)) {
            customInfo = "";
        }
        if (customInfo.length() > 1024) {
            return;
        }
        MufEngine.customInfo.set(customInfo);
    }

    /**
     * @return 所有kit列表的json str。
     */
    public static String getKitArrayStr() {
        return MufEngine.getKitArrayStr();
    }

}
