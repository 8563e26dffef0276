/*
 * Holds the user-facing diagnosis messages and numeric codes, and turns a probe status code into
 * one of those messages. getErrorMessage and getAccelErrorMessage share the same dispatch. The
 * custom range 901–907 picks a fixed failure text, and HTTP error statuses get a formatted text
 * with the number filled in. The two methods differ only in what every other value yields. The
 * static lookups read only constants, so they depend on no per-instance state.
 */
package com.alberio.apm.core.diagnosis;

import java.util.Locale;

public final class DiagnosisCodes {
    public static final String MESSAGE_NO_CONNECTION = "未开启网络连接，点击”设置网络“开启WLAN或移动网络。";
    public static final String MESSAGE_AIRPLANE_MODE = "手机开启”飞行模式“，点击设置网络关闭”飞行模式“。";
    public static final String MESSAGE_DNS_FAILED = "DNS解析失败";
    public static final String MESSAGE_CONNECT_FAILED = "连接失败";
    public static final String MESSAGE_CONNECT_TIMEOUT = "连接超时";
    public static final String MESSAGE_PROTOCOL_ERROR = "客户端网络协议错误";
    public static final String MESSAGE_CLIENT_ABORTED = "客户端断开";
    public static final String MESSAGE_INVALID_RESPONSE = "非法响应内容";
    public static final String MESSAGE_CERT_VERIFY_FAILED = "证书校验失败";
    public static final String MESSAGE_CERT_ERROR = "证书错误";
    public static final String MESSAGE_SERVICE_NORMAL = "服务正常";
    /**
     * Has a %d slot that getErrorMessage fills with the HTTP status, so 503 becomes this text with
     * 503 in place of %d.
     */
    public static final String MESSAGE_SERVICE_HTTP_ERROR = "服务%d异常";
    public static final String MESSAGE_UNKNOWN_ERROR = "访问异常，原因未知";
    public static final String MESSAGE_ACCEL_DNS_FAILED = "加速服务地址DNS解析失败";
    public static final String MESSAGE_ACCEL_CONNECT_FAILED = "加速服务地址连接失败";
    public static final String MESSAGE_ACCEL_CONNECT_TIMEOUT = "加速服务地址连接超时";
    public static final String MESSAGE_ACCEL_PROTOCOL_ERROR = "客户端网络协议错误";
    public static final String MESSAGE_ACCEL_CLIENT_ABORTED = "客户端断开";
    public static final String MESSAGE_ACCEL_INVALID_RESPONSE = "加速服务地址非法响应内容";
    public static final String MESSAGE_ACCEL_CERT_VERIFY_FAILED = "加速服务地址证书校验失败";
    public static final String MESSAGE_ACCEL_CERT_ERROR = "加速服务地址证书错误";
    public static final String MESSAGE_ACCEL_HTTP_ERROR = "加速服务%d异常";
    public static final String MESSAGE_ACCEL_ERROR = "加速服务异常";
    public static final String MESSAGE_ACCEL_NORMAL = "加速服务正常";
    public static final String MESSAGE_SERVICE_ERROR = "服务异常";
    public static final String MESSAGE_PACKET_LOSS = "当前手机网络不稳定，存在丢包。";
    public static final String MESSAGE_HIGH_LATENCY = "当前手机网络差，时延高。";
    public static final String MESSAGE_LATENCY_JITTER = "当前手机网络不稳定，时延波动大。";
    public static final String MESSAGE_NETWORK_ABNORMAL = "当前手机网络异常。";
    public static final String MESSAGE_NETWORK_NORMAL = "您手机当前网络正常。";
    public static final String MESSAGE_SETTINGS_NORMAL = "您手机网络设置正常。";
    public static final String MESSAGE_NOT_CONFIGURED = "未开启SDK或未配置网络检测功能，不能进行网络检测。";
    public static final String MESSAGE_START_FAILED = "网络检测启动失败。";
    public static final int CODE_1001 = 1001;
    public static final int CODE_1000 = 1000;
    public static final int CODE_1002 = 1002;
    public static final int CODE_2000 = 2000;
    public static final int CODE_2001 = 2001;
    public static final int CODE_2002 = 2002;
    public static final int CODE_3000 = 3000;
    public static final int CODE_3001 = 3001;
    public static final int CODE_3002 = 3002;
    public static final int CODE_3003 = 3003;
    public static final int CODE_3004 = 3004;
    public static final int CODE_4000 = 4000;
    public static final int CODE_1001_ALT = 1001;
    public static final int CODE_4001 = 4001;
    /**
     * isValidCode scans this array, so only 1000, 1001 and 1002 pass; CODE_1001_ALT carries the
     * same value as CODE_1001 and passes as well.
     */
    private static final int[] VALID_CODES = new int[]{CODE_1000, CODE_1001, CODE_1002};
    /**
     * Instance fields pairing a code with its message; they start at 0 and null since no
     * constructor sets them.
     */
    public int errorCode;
    public String errorMessage;
    private int status;

    /**
     * Linear scan over VALID_CODES; returns false for any other value, including 0 and negatives.
     */
    private static boolean isValidCode(int code) {
        for (int validCode : VALID_CODES) {
            if (validCode == code) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: 901 gives MESSAGE_DNS_FAILED, 404 gives MESSAGE_SERVICE_HTTP_ERROR formatted with
     * 404, 200 gives MESSAGE_SERVICE_NORMAL, and 0 or 600 fall through to MESSAGE_UNKNOWN_ERROR.
     */
    public static String getErrorMessage(int statusCode) {
        switch (statusCode) {
            case 901:
                return DiagnosisCodes.MESSAGE_DNS_FAILED;
            case 902:
                return DiagnosisCodes.MESSAGE_CONNECT_FAILED;
            case 903:
                return DiagnosisCodes.MESSAGE_CONNECT_TIMEOUT;
            case 904:
                return DiagnosisCodes.MESSAGE_PROTOCOL_ERROR;
            case 905:
                return DiagnosisCodes.MESSAGE_CLIENT_ABORTED;
            case 906:
                return DiagnosisCodes.MESSAGE_INVALID_RESPONSE;
            case 907:
                return DiagnosisCodes.MESSAGE_CERT_VERIFY_FAILED;
            default:
                // Checked before the 100–399 range; both bounds are inclusive, so 400 and 599
                // count as errors.
                if (statusCode >= 400 && statusCode <= 599) {
                    // Locale.US keeps the number in ASCII digits whatever the device locale is.
                    return String.format(Locale.US, DiagnosisCodes.MESSAGE_SERVICE_HTTP_ERROR, statusCode);
                } else if (statusCode >= 100 && statusCode <= 399) {
                    return DiagnosisCodes.MESSAGE_SERVICE_NORMAL;
                } else {
                    return DiagnosisCodes.MESSAGE_UNKNOWN_ERROR;
                }
        }
    }

    /**
     * Same 901–907 mapping as getErrorMessage but with the accelerated-service texts; there is no
     * success range here, so 200 returns MESSAGE_ACCEL_ERROR, not MESSAGE_ACCEL_NORMAL.
     */
    public static String getAccelErrorMessage(int statusCode) {
        switch (statusCode) {
            case 901:
                return DiagnosisCodes.MESSAGE_ACCEL_DNS_FAILED;
            case 902:
                return DiagnosisCodes.MESSAGE_ACCEL_CONNECT_FAILED;
            case 903:
                return DiagnosisCodes.MESSAGE_ACCEL_CONNECT_TIMEOUT;
            case 904:
                return DiagnosisCodes.MESSAGE_ACCEL_PROTOCOL_ERROR;
            case 905:
                return DiagnosisCodes.MESSAGE_ACCEL_CLIENT_ABORTED;
            case 906:
                return DiagnosisCodes.MESSAGE_ACCEL_INVALID_RESPONSE;
            case 907:
                return DiagnosisCodes.MESSAGE_ACCEL_CERT_VERIFY_FAILED;
            default:
                if (statusCode >= 400 && statusCode <= 599) {
                    return String.format(Locale.US, DiagnosisCodes.MESSAGE_ACCEL_HTTP_ERROR, statusCode);
                }
                // Reached for every status outside 901–907 and 400–599, including 0 and all
                // 1xx–3xx values.
                return MESSAGE_ACCEL_ERROR;
        }
    }

}
