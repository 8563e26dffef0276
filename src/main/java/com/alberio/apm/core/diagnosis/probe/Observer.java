/*
 * Callback base for stage progress events: every hook is an empty method, so subclasses override
 * only the events they need. NOOP ignores all of them, and providerOf wraps a fixed observer in a
 * Provider whose get returns that same instance on each call.
 */
package com.alberio.apm.core.diagnosis.probe;

import com.alberio.apm.core.diagnosis.DiagnosisResult;

public abstract class Observer {

    public static final Observer NOOP = new Observer() {
    };

    public static Provider providerOf(final Observer observer) {
        return new Provider() {
            @Override
            public final Observer get() {
                return observer;
            }
        };
    }

    public void onReset() {
    }

    public void onConfigCheckStart() {
    }

    public void onConfigCheckEnd(DiagnosisResult result) {
    }

    public void onNetworkCheckStart() {
    }

    public void onNetworkCheckEnd(DiagnosisResult result) {
    }

    public void onPingStart() {
    }

    public void onPingEnd(DiagnosisResult result) {
    }

    public void onWebSocketStart() {
    }

    public void onWebSocketEnd(DiagnosisResult result) {
    }

    public void onFinish(DiagnosisResult result) {
    }

    public interface Provider {
        Observer get();
    }
}
