package com.alberio.apm.core.diagnosis;

/**
 * 网络诊断状态监听
 */
public interface DiagnosisListener {

    void onStart();

    void onPrepare();

    /**
     * Result callbacks all pass a DiagnosisResult; onFinish does too, at the end of every run.
     */
    void onResult(DiagnosisResult result);

    void onProbeBegin();

    void onProbeStep(DiagnosisResult result);

    void onPingStart();

    void onPingDone(DiagnosisResult result);

    void onDownloadStart();

    void onDownloadDone(DiagnosisResult detectResult);

    void onFinish(DiagnosisResult result);


}
