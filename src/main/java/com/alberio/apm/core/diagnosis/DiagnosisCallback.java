package com.alberio.apm.core.diagnosis;

import java.io.IOException;

/**
 * 伺服网络诊断接口
 */

public interface DiagnosisCallback {

    /**
     * 诊断成功时被执行
     */
    void onSuccess(DiagnosisResult report);

    /**
     * 诊断失败时被执行
     */
    void onFailure(DiagnosisResult report, IOException e);
}
