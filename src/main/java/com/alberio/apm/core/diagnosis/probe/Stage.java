/*
 * Base for a linked chain of diagnosis steps: runChain walks from this stage through next, giving
 * each stage the shared observer before calling execute, and stops at the first stage that returns
 * false or after the last one.
 */
package com.alberio.apm.core.diagnosis.probe;

import com.alberio.apm.core.diagnosis.DiagnosisResult;

import java.io.IOException;

public abstract class Stage {

    public Stage next;    //诊断下一阶段
    Observer observer;
    protected boolean cancelled;
    private boolean done;

    public final void runChain(Observer observer, DiagnosisResult result) throws IOException {
        Stage stage = this;
        do {
            stage.observer = observer;
            stage.done = stage.execute(result);
            if (!stage.done) {
                return;
            }
            if (stage.next != null) {
                stage = stage.next;
            }else {
                break;
            }
        } while (true);
    }

    private void setNext(Stage next) {
        this.next = next;
    }

    public abstract boolean execute(DiagnosisResult result) throws IOException;
}
