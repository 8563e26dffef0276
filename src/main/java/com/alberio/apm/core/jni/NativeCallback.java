/*
 * Receives report files and abnormal-exit errno codes forwarded from the native engine.
 */
package com.alberio.apm.core.jni;

public interface NativeCallback {
    void onReport(String filePath, int reportType, int serviceType);

    void onAbnormalExit(int errno);
}
