/*
 * Runs one network diagnosis on a thread pool and reports it to a callback and an observer.
 * enqueue allows a single scheduling per task, resets the observer, lists a DiagnosisRunnable in
 * the shared TaskRunner's pending list and hands it to that runner's executor. The runnable builds
 * a chain of config, network, ping and WebSocket stages, runs it on a fresh DiagnosisResult, then
 * calls onSuccess or onFailure, notifies the observer and removes itself from the runner. cancel
 * may come from another thread at any time, before or during a run.
 */
package com.alberio.apm.core.diagnosis;

import com.alberio.apm.core.diagnosis.probe.ConfigStage;
import com.alberio.apm.core.diagnosis.probe.DiagnosisPipeline;
import com.alberio.apm.core.diagnosis.probe.NetworkStage;
import com.alberio.apm.core.diagnosis.probe.Observer;
import com.alberio.apm.core.diagnosis.probe.PingStage;
import com.alberio.apm.core.diagnosis.probe.WebSocketStage;

import java.io.IOException;

/**
 * 异步诊断任务
 */
public final class DiagnosisTask2 implements DiagnosisTask {
    Observer observer;

    /**
     * Volatile because cancel() reads it on the caller's thread while the runnable assigns it on
     * an executor thread; it holds the chain of the latest run, or null before any run.
     */
    volatile DiagnosisPipeline pipeline;

    private volatile boolean cancelRequested;

    DiagnosisConfig2 params;

    /**
     * 标记是否已经进入队列
     */
    private boolean enqueued;

    DiagnosisRunner diagnosisRunner;

    /**
     * The constructor leaves observer unset; this factory fills it from the strategy's observer.
     */
    private static DiagnosisTask2 create(
            DiagnosisRunner runner, DiagnosisConfig2 params) {
        DiagnosisTask2 task = new DiagnosisTask2(runner,params);
        task.observer = params.strategy.get();
        return task;
    }

    DiagnosisTask2(DiagnosisRunner runner, DiagnosisConfig2 params) {
        this.diagnosisRunner = runner;
        this.params = params;
    }


    @Override
    final public void cancel() {
        // pipeline is assigned when a run builds its chain; while it is still null the request is
        // recorded and applied when the chain is built.
        cancelRequested = true;
        if (pipeline != null) {
            pipeline.cancel();
        }
    }

    @Override
    final public void enqueue(DiagnosisCallback callback) {
        // The flag is checked and set under the task's lock and never cleared, so of two racing
        // calls only one schedules a run and any later call throws.
        synchronized (this) {
            if (enqueued) {
                throw new IllegalStateException(
                        "enqueue already exist, may be run now");
            }
            enqueued = true;
        }

        // observer must be set before enqueue; create fills it from the strategy.
        observer.onReset();

        // 利用线程池执行诊断
        TaskRunner runner = diagnosisRunner.runner;
        DiagnosisRunnable runnable = new DiagnosisRunnable(callback);
        // The runnable is listed in pending, under the runner's lock, before the executor gets it,
        // so it is already there when its finally block calls removeTask.
        synchronized (runner) {
            runner.pending.add(runnable);
        }
        runner.executor.execute(runnable);
    }

    private void runDiagnosis(DiagnosisResult result) throws IOException {
        pipeline = new DiagnosisPipeline();
        DiagnosisPipeline runner = pipeline;
        if (params.context != null) {
            result.dns = DiagnosisUtils
                    .getDnsServers(params.context);
            result.localhost = DiagnosisUtils.getLocalIp();
        }

        result.manual = params.manual;
        runner.configStage = new ConfigStage(params);
        runner.networkStage = new NetworkStage(params);
        runner.pingStage = new PingStage(params);
        runner.webSocketStage = new WebSocketStage(params);

        // 设置责任链中的上下顺序
        runner.configStage.next = runner.networkStage;
        runner.networkStage.next = runner.pingStage;
        runner.pingStage.next = runner.webSocketStage;

        // 开始执行诊断
        runner.configStage.runChain(observer, result);
        // 记录中途被取消事件
        result.cancelled = runner.cancelled;
    }

    private static void runPipeline(DiagnosisTask2 task, DiagnosisResult result)
            throws IOException {
        // Each run builds a fresh chain and publishes it in pipeline, which is the chain cancel()
        // cancels.
        task.pipeline = new DiagnosisPipeline();
        DiagnosisPipeline runner = task.pipeline;
        // The chain is published before the flag is read, while cancel() sets the flag before
        // reading pipeline; with both volatile, a cancel racing this point is seen by at least one
        // side, so the new chain is cancelled either way.
        if (task.cancelRequested) {
            runner.cancel();
        }
        DiagnosisConfig2 params = task.params;
        Observer observer = getObserver(task);
        if (params.context != null) {
            result.dns = DiagnosisUtils
                    .getDnsServers(params.context);
            result.localhost = DiagnosisUtils.getLocalIp();
        }

        result.manual = params.manual;
        runner.configStage = new ConfigStage(params);
        runner.networkStage = new NetworkStage(params);
        runner.pingStage = new PingStage(params);
        runner.webSocketStage = new WebSocketStage(params);

        // 设置责任链中的上下顺序
        runner.configStage.next = runner.networkStage;
        runner.networkStage.next = runner.pingStage;
        // With these links, starting at configStage walks config, network, ping, then WebSocket,
        // all filling the same result; cancelled is copied from the chain once runChain returns.
        runner.pingStage.next = runner.webSocketStage;

        // 开始执行诊断
        runner.configStage.runChain(observer, result);
        // 记录中途被取消事件
        result.cancelled = runner.cancelled;
    }


    private static Observer getObserver(DiagnosisTask2 diagnosisTask) {
        return diagnosisTask.observer;
    }

    private static DiagnosisRunner getDiagnosisRunner(DiagnosisTask2 diagnosisTask) {
        return diagnosisTask.diagnosisRunner;
    }

    /**
     * 线程池异步执行网络诊断任务
     */
    public final class DiagnosisRunnable implements Runnable {
        private DiagnosisCallback listener;

        DiagnosisRunnable(DiagnosisCallback callback) {
            this.listener = callback;
        }

        @Override
        final public void run() {
            // A new result per run; onFailure and onFinish receive it even when the chain stopped
            // partway, so it may be only partly filled.
            DiagnosisResult result = new DiagnosisResult();

            try {
                // onSuccess is reached only when runPipeline throws no IOException; other
                // exceptions skip both callbacks but still pass through finally.
                runPipeline(DiagnosisTask2.this, result);

                listener.onSuccess(result);
            } catch (IOException e) {
                e.printStackTrace();
                listener.onFailure(result, e);
            } finally {
                getObserver(DiagnosisTask2.this).onFinish(result);
                getDiagnosisRunner(DiagnosisTask2.this).runner.removeTask(this);
            }
        }
    }
}
