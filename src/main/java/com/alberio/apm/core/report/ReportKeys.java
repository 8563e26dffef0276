/*
 * Holds the string keys for report header maps. MufKitReporter fills them per report type, and not
 * every type uses every key.
 */
package com.alberio.apm.core.report;

/**
 * @exclude
 */
public final class ReportKeys {
    public static final String SESSION_ID = "sessionId";
    public static final String PACKAGE_NAME = "packageName";
    public static final String IMEI = "imei";        // imei

    public static final String PLATFORM = "platform";
    public static final String MODEL = "model";
    public static final String IMSI = "imsi";        // imsi

    public static final String TYPE = "type";

    public static final String APP_VERSION = "appVersion";
    public static final String SDK_VERSION = "sdkVersion";
    public static final String CUSTOM_ID = "customId";  // apm sdk 的自定义 id
    public static final String CUSTOM_INFO = "customInfo";// apm sdk 的自定义信息

    /**
     * CUB sends the encrypted device identifiers under ecode and scode rather than imei and imsi.
     */
    public static final String ECODE = "ecode";
    public static final String SCODE = "scode";
    public static final String ACCESS_LOG = "accesslog";
    public static final String AUTH_KEY = "authKey";

    public static final String NETWORK_TYPE = "networkType";
    /**
     * WEBVIEW sends the encrypted uuid under this key.
     */
    public static final String UUID = "uuid";

    public static final String VERSION = "version";

    /**
     * Sent as a string of milliseconds. WEBVIEW instead uses a separate "timeStamp" key holding a
     * long.
     */
    public static final String TIMESTAMP = "timestamp";

    public static final String MD5 = "md5";
}
