/*
 * Kit registered with MUFEngine that tracks whether the app key was accepted and forwards incoming
 * messages to a pluggable handler. validState starts as validating and changes only when the
 * engine calls onAuthResponse, which also records the error details and informs the listener saved
 * by setAppKey. setAppKey reads that state to decide between sending the key, retrying auth, or
 * reporting success at once. Listeners always get event 0, with errorCode 0 for success or 2001
 * plus a description for failure.
 */
package com.alberio.apm.core.mufkit;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alberio.apm.core.ApmLog;
import com.alberio.apm.core.WsApm;
import com.alberio.muf.MUFEngine;
import com.alberio.muf.MUFKit;
import com.alberio.muf.MUFKitConfig;

import java.util.HashMap;

public final class WSAPMKit extends MUFKit {

    private static final String TAG = "WSAPMKit";
    public static final int RESULT_VALIDATING = 0;
    public static final int RESULT_VALID_SUCCESS = 1;
    public static final int RESULT_VALID_FAILED = -1;
    private final Context context;
    private int validState = 0;
    /**
     * Set by setAppKey and read by onAuthResponse; a response arriving first only logs a warning,
     * but the stored state lets a later setAppKey report the result.
     */
    private WsApm.EventListener validListener;
    private MessageHandler messageHandler;
    /**
     * Details of the last auth response, used in error descriptions; they keep Java defaults until
     * the first response.
     */
    private int errorCode;
    private String errorMessage;
    private String errorDetail;
    private String errorExtra;
    private long errorExpire;
    private String errorToken;

    private WSAPMKit(@NonNull Context context, MUFKitConfig kitConfig) {
        super(context, kitConfig);
        this.context = context;
    }

    public void reportLog(HashMap<String, Object> data) {
        super.report(data);
    }

    @Override
    public void recvMsg(String msg) {
        ApmLog.i(TAG, "recvMsg : " + msg);
        // Without a handler, messages are only logged.
        if (null != messageHandler) messageHandler.onMessage(msg);
    }

    @Override
    public void onAuthResponse(Boolean result, int errorCode, String errorMessage, String errorDetail, String errorExtra, long expire, String token) {
        ApmLog.i(TAG, "onAuthResponse : (" + result + ", " + errorCode + ", " + errorMessage + ", " + errorDetail + ", " + errorExtra + ", " + expire + ")");
        this.errorCode    = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail  = errorDetail;
        this.errorExtra   = errorExtra;
        this.errorExpire  = expire;
        this.errorToken   = token;
        // Read once so both branches use the same listener.
        WsApm.EventListener listener = validListener;
        if (result) {
            validState = RESULT_VALID_SUCCESS;
            if (null != listener) {
                HashMap<String, Object> args = new HashMap<>(1);
                args.put("errorCode", 0);
                listener.onEvent(0, args);
            } else {
                ApmLog.w(TAG, "onAuthResponse success, but validListener is null.");
            }
        } else {
            validState = RESULT_VALID_FAILED;
            if (null != listener) {
                HashMap<String, Object> args = new HashMap<>(2);
                args.put("errorCode", 2001);
                // Joined without separators: code 5 with message "bad", detail "x" and extra ""
                // gives "code:5->badx".
                String description = ("code:" + this.errorCode + "->" + this.errorMessage + this.errorDetail + this.errorExtra);
                args.put("description", description);
                listener.onEvent(0, args);
            } else {
                ApmLog.w(TAG, "onAuthResponse failed, but validListener is null.");
            }
        }
    }

    @Override
    public String getVersion() {
        return "2.4.1";
    }

    public static int registKit(Context context) {
        int errorcode = MUFEngine.registKit(context, WSAPMKit.class);
        // Any other nonzero code is logged and returned unchanged.
        if (0 == errorcode) {
            ApmLog.i(TAG, "WSAPMKit regist success");
        } else if (-2 == errorcode) {
            // already registered: treated as success
            ApmLog.w(TAG, "WSAPMKit has regist, no need regist again: " + errorcode);
            errorcode = 0;
        } else {
            ApmLog.e(TAG, "WSAPMKit regist failed : " + errorcode);
        }
        return errorcode;
    }

    public void setAppKey(Context context, String appKey, String appSecret, WsApm.EventListener listener) {
        this.validListener = listener;

        // Built from the previous auth response; before any response it reads "code:0->" followed
        // by "null" three times.
        String errorString  = ("code:" + this.errorCode + "->" + this.errorMessage + this.errorDetail + this.errorExtra);
        if (!TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(appSecret)) {
            // While validating, the first call included, the keys go to MUFEngine.setAppKey and
            // the outcome returns through onAuthResponse; after a failure auth is retried and the
            // listener hears 2001 only if reauth returns false; after success the listener is told
            // at once.
            switch (validState) {
                case RESULT_VALID_FAILED: {
                    boolean result = MUFEngine.reauth();
                    if (!result && listener != null) {
                        HashMap<String, Object> args = new HashMap<>(2);
                        args.put("errorCode", 2001);
                        args.put("description", errorString);
                        listener.onEvent(0, args);
                    }
                    ApmLog.i(TAG, "MUFEngine.reauth: " + result);
                }
                break;
                case RESULT_VALIDATING: {
                    ApmLog.i(TAG, "MUFEngine.setAppKey");
                    MUFEngine.setAppKey(context, appKey, appSecret);
                }
                break;
                case RESULT_VALID_SUCCESS: {
                    ApmLog.i(TAG, "mValidListener.onComplete");
                    if (listener != null) {
                        HashMap<String, Object> args = new HashMap<>(1);
                        args.put("errorCode", 0);
                        listener.onEvent(0, args);
                    }
                }
                break;
                default:
                    break;
            }

        } else {
            // With an empty key or secret nothing is sent while validating, and the saved listener
            // waits for onAuthResponse; otherwise success is reported or auth retried as above.
            if (RESULT_VALIDATING != validState) {
                if (RESULT_VALID_SUCCESS == validState) {
                    if (listener != null) {
                        HashMap<String, Object> args = new HashMap<>(1);
                        args.put("errorCode", 0);
                        listener.onEvent(0, args);
                    }
                } else {
                    boolean result = MUFEngine.reauth();
                    if (!result && listener != null) {
                        HashMap<String, Object> args = new HashMap<>(2);
                        args.put("errorCode", 2001);
                        args.put("description", errorString);
                        listener.onEvent(0, args);
                    }
                    ApmLog.i(TAG, "MUFEngine.reauth: " + result);
                }
            }
        }
    }

    /**
     * The constructor is private, so callers reach the instance through this lookup by class.
     */
    public static WSAPMKit getKit() {
        return MUFEngine.getKit(WSAPMKit.class);
    }

    public int checkValid() {
        // Returns one of the three RESULT_ constants.
        return this.validState;
    }

    public void setMessageHandler(MessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }

    public interface MessageHandler {
        void onMessage(String message);
    }

}
