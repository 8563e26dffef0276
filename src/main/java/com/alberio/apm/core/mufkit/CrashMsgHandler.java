/*
 * Parses JSON messages handed on by the kit and reacts only to crash reports. A message whose
 * fromKit is "MUFCrashKit" and whose data object has state "1" stops the ANR watcher, tells the
 * proxy router about the crash with the current session id, then notifies the action id manager,
 * in that order.
 */
package com.alberio.apm.core.mufkit;

import com.alberio.apm.core.ApmLog;
import com.alberio.apm.core.anr.AnrStateHolder;
import com.alberio.apm.core.config.ApmCore;
import com.alberio.apm.core.engine.ActionIdManager;
import com.alberio.apm.core.loader.ProxyRouter;

import org.json.JSONException;
import org.json.JSONObject;

public final class CrashMsgHandler implements WSAPMKit.MessageHandler {

    private static final String KEY_MSG_ID = "msgID";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_FROM_KIT = "fromKit";
    private static final String KEY_TO_KIT = "toKit";
    private static final String KEY_DATA = "data";

    @Override
    public void onMessage(String message) {
        try {
            JSONObject jsonMessage = new JSONObject(message);
            String fromKit = jsonMessage.optString(KEY_FROM_KIT);
            // Any other sender, including a missing fromKit that optString turns into an empty
            // string, is only logged.
            if ("MUFCrashKit".equals(fromKit)) {
                JSONObject crashState = jsonMessage.optJSONObject(KEY_DATA);
                if (null != crashState) {
                    handleCrashMsg(crashState);
                }
            } else {
                ApmLog.i("[WSAPM]", "APMKit received message was not handled: " + message);
            }

        } catch (JSONException e) {
            // Malformed JSON is logged and swallowed, so no exception reaches the caller.
            e.printStackTrace();
            ApmLog.e("[WSAPM]", "parse APMKit received message error: " + e.getMessage());
        }
    }

    private static void handleCrashMsg(JSONObject data) {
        if (data == null) return;
        if ("1".equals(data.optString("state"))) {
            ApmLog.i("[WSAPM]", "APMKit received CrashMsg, stop anr watcher.");
            AnrStateHolder.getInstance().stopWatcher();
            ProxyRouter.getInstance().onCrash(ApmCore.getInstance().sessionId);
            // A 3 ms pause separates the router and action id notifications; an interrupt just
            // cuts it short.
            try {
                Thread.sleep(3);
            } catch (InterruptedException ignored) {
            }
            ActionIdManager.getInstance().onCrash();
        }
    }
}
