/*
 * Creates diagnosis tasks bound to one TaskRunner, which the builder prepares. The builder starts
 * with a TaskRunner that has no executor, so withCachePool or withSerialPool must set one before
 * tasks can run. newTask wraps the config in a DiagnosisTask2 and gives it the observer produced
 * by config2.strategy.
 */
package com.alberio.apm.core.diagnosis;

public final class DiagnosisRunner {

    final TaskRunner runner;

    DiagnosisRunner(DiagnosisRunnerBuilder builder) {
        runner = builder.runner;
    }

    private TaskRunner getRunner() {
        return runner;
    }

    public DiagnosisTask newTask(DiagnosisConfig2 config2) {
        DiagnosisTask2 task;
        task = new DiagnosisTask2(this, config2);
        task.observer = config2.strategy.get();
        return task;
    }

    public static final class DiagnosisRunnerBuilder {
        TaskRunner runner;

        DiagnosisRunnerBuilder() {
            runner = new TaskRunner();
        }

        private DiagnosisRunnerBuilder withCachePool() {
            runner.executor = DiagnosisUtils.getCachePool();
            return this;
        }

        private DiagnosisRunnerBuilder withSerialPool() {
            runner.executor = DiagnosisUtils.newSerialExecutor("diagnosis-serial-thread-pool");
            return this;
        }

        private DiagnosisRunner build() {
            return new DiagnosisRunner(this);
        }

    }

}
