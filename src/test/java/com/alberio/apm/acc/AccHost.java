package com.alberio.apm.acc;

import android.provider.Settings;

import com.alberio.apm.ApmHost;
import com.alberio.apm.core.loader.LibraryLoader;
import com.alberio.apm.core.loader.ProxyRouter;
import com.alberio.example.ExampleApp;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/** Starts APM behind the licence with the served configuration (its optimizationConfig policy). */
final class AccHost {

    private AccHost() {
    }

    static void start() throws Exception {
        prepare();
        launch();
    }

    /** The stand-ins serve their configuration with ANR off (moduleStatus position 2), the rest as served. */
    static void prepare() throws Exception {
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "airplane_mode_on", 0);
        ApmHost.prepare(null);
        String served = ExampleApp.stubs.configuration;
        ExampleApp.stubs.configuration = served.replace("\"moduleStatus\": \"111111111", "\"moduleStatus\": \"110111111");
        if (!ExampleApp.stubs.configuration.contains("110111111")) {
            throw new AssertionError("moduleStatus not found in " + served);
        }
    }

    /** Starts APM behind the licence; fails unless the start ends in event 2. */
    static void launch() throws Exception {
        Map<String, Object> end = ApmHost.start();
        if (end == null || !Integer.valueOf(2).equals(end.get("event"))) {
            throw new AssertionError("APM did not start: " + end);
        }
    }

    /** A URL on the stand-in servers under the host name the policy names (localhost, not 127.0.0.1). */
    static String url(String path) {
        return ExampleApp.stubs.url(path).replace("127.0.0.1", "localhost");
    }

    /** Waits until the engine has reported its proxy and a matching URL is routed. */
    static boolean awaitProxy(int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            if (ProxyRouter.getInstance().findProxyForUrl(url("/acc/ready")) != null) {
                return true;
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        return false;
    }

    /** The acceleration engine's debug log (in the directory ProxyRouter hands to init). */
    static File debugLog() {
        return new File(LibraryLoader.getSdcardLibraryDir(ApmHost.app), "debug.log");
    }

    /** The debug log's content, "" when there is none. */
    static String readLog() throws Exception {
        File log = debugLog();
        return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** Waits until the debug log holds a line containing the text; returns the log, or null. */
    static String awaitLog(String text, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            String content = readLog();
            if (content.contains(text)) {
                return content;
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        return null;
    }
}
