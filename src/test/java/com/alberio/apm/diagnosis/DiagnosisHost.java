package com.alberio.apm.diagnosis;

import android.provider.Settings;

import com.alberio.apm.ApmHost;
import com.alberio.example.ExampleApp;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The diagnosis tests' part of the host: airplane mode off (Robolectric has no such setting), the
 * served configuration with the ANR watchdog off and the diagnosis keys a test asks for.
 */
final class DiagnosisHost {

    private DiagnosisHost() {
    }

    /** Prepares the host; keeps only the named netDiagnosisConfig parts (none: the key is dropped). */
    static JSONObject prepare(String... diagnosisParts) throws Exception {
        ApmHost.prepare(null);
        Settings.Global.putInt(ApmHost.app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        // NetworkStateChecker reads it through Settings.System, which Robolectric does not send on to Global
        Settings.System.putInt(ApmHost.app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        JSONObject config = new JSONObject(ExampleApp.stubs.configuration);
        config.put("moduleStatus", "110111111000000000000");
        JSONObject diagnosis = config.getJSONObject("netDiagnosisConfig");
        JSONObject kept = new JSONObject().put("autoInterval", diagnosis.getInt("autoInterval"));
        for (String part : diagnosisParts) {
            kept.put(part, diagnosis.getJSONObject(part));
        }
        if (diagnosisParts.length == 0) {
            config.remove("netDiagnosisConfig");
        } else {
            config.put("netDiagnosisConfig", kept);
        }
        return config;
    }

    static void serve(JSONObject config) {
        ExampleApp.stubs.configuration = config.toString();
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
