/*
 * First stage of the diagnosis chain: it checks that the config and its context are present,
 * stores start code 1002 (no config), 1001 (no context) or 1000 (OK) in the result, and lets the
 * chain continue only on 1000.
 */
package com.alberio.apm.core.diagnosis.probe;

import com.alberio.apm.core.diagnosis.DiagnosisConfig2;
import com.alberio.apm.core.diagnosis.DiagnosisResult;

public final class ConfigStage extends Stage {

    private DiagnosisConfig2 config;

    public ConfigStage(DiagnosisConfig2 config) {
        this.config = config;
    }

    @Override
    public final boolean execute(DiagnosisResult result) {
        if (cancelled) {
            return false;
        }
        observer.onConfigCheckStart();

        try {
            if (config == null) {
                result.setStartCode(1002);
                return false;
            }
            if (config.context == null) {
                result.setStartCode(1001);
                return false;
            }
            result.setStartCode(1000);
        } finally {
            // Runs on the failure returns too, so the observer always gets the end event with the
            // code just set.
            observer.onConfigCheckEnd(result);
        }

        return true;
    }
}
