package com.alberio.apm.core.diagnosis;

/**
 * 网络诊断状态监听
 */
public interface DiagnosisListener {

    void onStart();

    void onPrepare();

    /**
     * Result callbacks all pass a DiagnosisResult; onError does too, not an exception.
     */
    void onResult(DiagnosisResult result);

    void onProbeBegin();

    void onProbeStep(DiagnosisResult result);

    void onProbeEnd();

    void onPingDone(DiagnosisResult result);

    void onFinish();

    void onDownloadDone(DiagnosisResult detectResult);

    void onError(DiagnosisResult result);


}
