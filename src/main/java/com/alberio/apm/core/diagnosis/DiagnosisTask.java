/*
 * Contract for tasks returned by DiagnosisRunner.newTask: enqueue with a result callback, or
 * cancel.
 */
package com.alberio.apm.core.diagnosis;

/**
 * 伺服网络诊断任务接口
 */
public interface DiagnosisTask {

    void cancel();

    void enqueue(DiagnosisCallback diagnosisCallback);
}
