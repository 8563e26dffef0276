/*
 * Crash kit settings: log deletion, log directory and the action-history limit.
 */
package com.alberio.muf;

public class MUFCrashConfig extends MUFKitConfig {

    /**
     * 是否删除本地崩溃日志
     */
    public boolean isDeleteLog = true;

    /**
     * 崩溃日志文件存储路径
     */
    public String crashLogPath;

    /**
     * 崩溃轨迹记录队列最大值
     */
    public int crashTrackMaxCount = 20;
}
