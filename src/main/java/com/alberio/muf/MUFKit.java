package com.alberio.muf;

import android.content.Context;
import android.support.annotation.NonNull;

import com.alberio.muf.auth.KitBase;

import java.util.HashMap;

/**
 * Base class for app kits. sendMsg and report are final, so a kit cannot bypass the checks and
 * routing done in KitBase.
 */
public abstract class MUFKit extends KitBase {
    /**
     * @param config  kit 配置，可传入null。 @see MUFKitConfig
     */
    protected MUFKit(@NonNull Context context, MUFKitConfig config) {
        super(context, config);
    }


    /**
     * get context
     *
     * @return app context
     */
    public Context getContext() {
        // Returns the engine's application context, not the context passed to this kit's
        // constructor.
        return MUFEngine.getContext();
    }

    /**
     * @return kit config
     */
    public MUFKitConfig getConfig() {
        // May be null, because the constructor accepts a null config.
        return super.mConfig;
    }

    /**
     * 该kit发送消息，该消息会传给接收端的kit。
     *
     * @param ext : 发送的内容
     */
    @Override
    public final void sendMsg(@NonNull String ext) {
        super.sendMsg(ext);
    }


    /**
     * 上报该 kit 的状态或操作有关的信息。
     *
     * @param category       操作类别
     * @param type           当前的操作类型
     * @param content        具体的操作事件
     * @param isImmediately  是否立即上报
     * @param shouldNormalTM 是否正常发送时间
     */
    @Override
    public final void report(String category, String type, String content, boolean isImmediately, boolean shouldNormalTM) {
        super.report(category, type, content, isImmediately, shouldNormalTM);
    }

    /**
     * 上报结果回调。
     *
     * @param code 结果code
     * @param hashMap 具体数据
     */
    public void onReportEnd(int code, HashMap<String, Object> hashMap) {
    }



}
