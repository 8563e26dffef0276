/*
 * Base for kits that report data through MufEngine and send validated messages to other kits
 * through KitRouter. Subclasses supply the auth callback, the message receiver and the version.
 * sendMsg trims the text and hands it to a per-kit single-thread executor, which parses it as JSON
 * and checks msgID, timestamp, fromKit, toKit and data in that order. It then either routes a copy
 * to the target kit or routes an error reply, with a code and description, back to the sending kit
 * itself.
 */
package com.alberio.muf.auth;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alberio.muf.MUFKitConfig;
import com.alberio.muf.logging.MUFLog2;
import com.alberio.muf.thread.NamedThreadFactory;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * kit 父类接口类.
 */
public abstract class KitBase {
    /**
     * Simple name of the runtime subclass; used as the thread name, as the only accepted fromKit
     * value, and as sender and error-reply target in routing.
     */
    private final String mClazzName;
    protected MUFKitConfig mConfig;
    /**
     * Created on first send with one thread and an unbounded queue, so one kit's messages are
     * checked and routed in submission order.
     */
    private ExecutorService mSendThread;


    /**
     * 授权/更新完成回调
     */
    protected abstract void onAuthResponse(Boolean res, int retCode, String reason, String ecode, String ecodeTime, long customId, String customInfo);

    /**
     * 该kit发送消息，该消息会传给接收端的kit。
     *
     * @param ext : 发送的内容
     */
    protected void sendMsg(@NonNull String ext) {
        send(ext);
    }

    /**
     * @param message : 接收的内容
     */
    protected abstract void recvMsg(String message);


    /**
     * 上报该 kit 的状态或操作有关的信息。
     *
     * @param key            操作类别
     * @param value          当前的操作类型
     * @param content        具体的操作事件
     * @param isImmediately  是否立即上报
     * @param shouldNormalTM 是否正常发送时间
     */
    protected void report(String key, String value, String content, boolean isImmediately, boolean shouldNormalTM) {
        // shouldNormalTM is passed before isImmediately here; a false result is only logged, not
        // returned to the kit.
        boolean ret = MufEngine.addDataToReport(getClass().getSimpleName(), key, value, content, shouldNormalTM, isImmediately);

        if (!ret) {
            MUFLog2.logError("add report error : " + key + value);
        }
    }

    /**
     * 上报该 kit 的状态或操作有关的信息。
     *
     * @param hashMap 操作map
     */
    protected void report(HashMap<String, Object> hashMap) {
        boolean ret = MufEngine.reportWithMap(hashMap, getClass().getSimpleName());

        if (!ret) {
            MUFLog2.logError("add report error , hashMap: " + hashMap);
        }
    }

    /**
     * kit construct
     *
     * @param config  kitconfig
     */
    public KitBase(Context context, MUFKitConfig config) {
        this.mConfig = config;
        mClazzName = getClass().getSimpleName();

    }


    public abstract String getVersion();


    private void send(String sendMsg) {
        // Null or empty text is rejected before any thread is created.
        if (TextUtils.isEmpty(sendMsg)) {
            MUFLog2.logError("sendMsg is empty");
            return;
        }
        if (mSendThread == null) {
            NamedThreadFactory threadFactory = new NamedThreadFactory(mClazzName);
            mSendThread = new ThreadPoolExecutor(1, 1,
                    0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>(), threadFactory);
        }
        final String message = sendMsg.trim();
        MUFLog2.logDebug("sendMsg start" + message);
        mSendThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jObj = new JSONObject(message);

                    JSONObject replyObj = new JSONObject();
                    // opt yields null for a missing key, and each has check guards the copy, so
                    // the forwarded object carries only those of the five known keys that were
                    // present.
                    Object msgID = jObj.opt("msgID");
                    Object timeStamp = jObj.opt("timestamp");
                    Object fromKit = jObj.opt("fromKit");
                    Object toKit = jObj.opt("toKit");
                    Object data = jObj.opt("data");

                    if (jObj.has("msgID")) {
                        replyObj.put("msgID", msgID);
                    }
                    if (jObj.has("timestamp")) {
                        replyObj.put("timestamp", timeStamp);
                    }
                    if (jObj.has("fromKit")) {
                        replyObj.put("fromKit", fromKit);
                    }
                    if (jObj.has("toKit")) {
                        replyObj.put("toKit", toKit);
                    }
                    if (jObj.has("data")) {
                        replyObj.put("data", data);
                    }


                    // Only numeric timestamps count; a string timestamp leaves -1 and fails with
                    // 20001.
                    double timestamp = -1;
                    if (timeStamp instanceof Number) {
                        timestamp = Double.parseDouble(String.valueOf(timeStamp));
                    }
                    int code = 0;
                    // The first failing check picks the code. Example: for kit FooKit, a message
                    // with msgID "a", timestamp 1000 and fromKit "BarKit" passes the first two
                    // checks and gets 30001, while a timestamp later than the device's current
                    // time gets 20001.
                    if (!(msgID instanceof String) || TextUtils.isEmpty(msgID.toString())) {
                        code = 10001;
                    } else if (timestamp < 0 || timestamp > System.currentTimeMillis()) {
                        code = 20001;
                    } else if (!(fromKit instanceof String) || !TextUtils.equals(mClazzName, fromKit.toString())) {
                        code = 30001;
                    } else if (!(toKit instanceof String) || TextUtils.isEmpty(toKit.toString())
                            || !KitRouter.getInstance().containsRouter(toKit.toString())) {
                        // toKit must be a non-empty string naming a route that KitRouter already
                        // contains.
                        code = 30002;
                    } else if (data == null || (data instanceof String && TextUtils.isEmpty(data.toString()))) {
                        // Missing data, or data that is an empty string, ends here.
                        code = 40001;
                    } else if (!(data instanceof JSONObject)) {
                        // Data that is present but not a JSON object, such as an array or a
                        // number, ends here.
                        code = 40002;
                    } else {
                        final String toKitStr = toKit.toString();
                        MUFLog2.logDebug(mClazzName + " sendMsg  to " + toKitStr);
                        // Valid messages are routed as the filtered copy, not the raw text;
                        // delivery results are only logged.
                        KitRouter.getInstance().newRequest(mClazzName, toKitStr)
                                .setMessage(replyObj.toString())
                                .setCallback(new RouterRequest.SendCallback() {
                                    @Override
                                    public void onSuccess(String message) {
                                        MUFLog2.logDebug("onArrival " + message);
                                    }

                                    @Override
                                    public void onError(String error) {
                                        MUFLog2.logError("onLost " + error);
                                    }
                                })
                                .send();
                        // Returns so that a routed message never also triggers an error reply.
                        return;
                    }
                    // The error reply keeps the copied fields and adds code and desc.
                    replyObj.put("code", code);
                    replyObj.put("desc", getErrorMsg(code));
                    recvMsgError(replyObj);
                } catch (Exception e) {
                    // Parse failures and any other exception are logged, and no error reply is
                    // sent.
                    e.printStackTrace();
                    MUFLog2.logError("sendMsg data exception : " + message);
                }
            }
        });
    }


    private void recvMsgError(JSONObject jObj) {
        String errorJObj = jObj.toString();
        MUFLog2.logError("errorMsg \uff1a" + errorJObj);
        // Both sender and target are this kit's own name, and no callback is set.
        KitRouter.getInstance().newRequest(mClazzName, mClazzName)
                .setMessage(errorJObj)
                .send();
    }


    private String getErrorMsg(int errCode) {
        String msg;
        // Codes missing from MufConfig.kitErrorMessages fall back to "Undefined error".
        if (MufConfig.kitErrorMessages.containsKey(errCode)) {
            msg = MufConfig.kitErrorMessages.get(errCode);
        } else {
            msg = "Undefined error";
        }
        return msg;
    }


}
