package com.alberio.muf.auth;

import android.Manifest;

import com.alberio.muf.MUFLogLevel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * MUF's static settings. The two URLs are plain settings: a host (the example, a test) points them
 * at its own servers before MUFEngine starts; their defaults are placeholders.
 */
public final class MufConfig {

    /**
     * Where AuthController posts the app-key check (see AuthController for the request).
     */
    public static volatile String authUrl = "https://auth.muf.example/auth";

    /**
     * Default upload URL for MUF's own reports; the server's "log.address" replaces it.
     */
    public static volatile String uploadUrl = "https://log.muf.example/upload";

    /**
     * XXTEA key for data.txt and the "uuid" report field.
     */
    public static final String appKey = "MufLocalDataKey1";

    /**
     * Level the MUF loggers print and write at.
     */
    public static final AtomicReference<MUFLogLevel> logLevel = new AtomicReference<>(getDefaultLogLevel());

    /**
     * Level the server asked for; logLevel follows it outside debug mode.
     */
    public static final AtomicReference<MUFLogLevel> reportLogLevel = new AtomicReference<>(getDefaultLogLevel());

    /**
     * Log-to-file switch of debug mode (MUFEngine.setDebug).
     */
    public static AtomicBoolean logEnabled = new AtomicBoolean(false);

    public static final AtomicBoolean defaultLogEnabled = new AtomicBoolean(false);

    /**
     * The server's "debug" flag.
     */
    public static final AtomicBoolean serverLogControl = new AtomicBoolean(false);

    /**
     * Log-to-file switch from the server, the serverLogControl object itself once a config is
     * applied outside debug mode.
     */
    public static AtomicBoolean logControl = new AtomicBoolean(false);

    /**
     * Whether the loggers move to new files after the session's logs were queued for upload.
     */
    public static final AtomicBoolean cutLog = new AtomicBoolean(true);

    /**
     * Most log files kept per logger before the oldest are uploaded.
     */
    public static final int maxLogFileCount = 5;

    /**
     * Current cap of log files per logger; the server's "log.maxFileCount" replaces it.
     */
    public static volatile int logLevelSetting = maxLogFileCount;

    /**
     * Permissions checked at start; a missing one is only logged.
     */
    public static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Error texts of kit messages, by the codes KitBase.send returns.
     */
    public static final Map<Integer, String> kitErrorMessages = new HashMap<>();

    /**
     * Error texts of kit auth results.
     */
    public static final Map<Integer, String> authErrorMessages = new HashMap<>();

    static {
        kitErrorMessages.put(10001, "msgID is missing or empty");
        kitErrorMessages.put(20001, "timestamp is missing, negative or in the future");
        kitErrorMessages.put(30001, "fromKit is not the sending kit");
        kitErrorMessages.put(30002, "toKit is not a registered kit");
        kitErrorMessages.put(40001, "data is missing or empty");
        kitErrorMessages.put(40002, "data is not a JSON object");

        authErrorMessages.put(-20, "the kit is not enabled for this app key");
        authErrorMessages.put(-21, "the kit is not in the auth configuration");
    }

    private MufConfig() {
    }

    public static MUFLogLevel getDefaultLogLevel() {
        return MUFLogLevel.WARN;
    }
}
