package com.alberio.apm.core.diagnosis;

/**
 * 伺服网络诊断任务接口
 */
public interface DiagnosisTask {

    /**
     * DiagnosisRunner.newTask returns DiagnosisTask2 instances of this interface.
     */
    void start();

    void setCallback(DiagnosisCallback diagnosisCallback);
}
