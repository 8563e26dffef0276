package com.alberio.apm.cub;

import com.alberio.apm.ApmHost;
import com.alberio.apm.core.ActionData;
import com.alberio.apm.core.Cubable;
import com.alberio.apm.core.PageData;
import com.alberio.apm.core.StartupData;
import com.alberio.example.ExampleApp;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The cub tests' host: APM started behind the licence with a served configuration whose cub switch
 * is on, and readers of what reaches the upload stand-in.
 */
final class CubHost {

    /** moduleStatus: network (0) and cub (7) on, ANR and the rest off; every HTTP record kept (logPer 1). */
    static final String CONFIG = config("100000010");

    private CubHost() {
    }

    static String config(String moduleStatus) {
        return "{\"enableSDK\":true,\"moduleStatus\":\"" + moduleStatus + "\","
                + "\"logPolicy\":{\"userPer\":100,\"logPer\":1}}";
    }

    /** Starts APM with the configuration served by the stand-in; fails unless the start ends in event 2. */
    static void start(String config) throws Exception {
        ApmHost.prepare(null);
        ExampleApp.stubs.configuration = config;
        Map<String, Object> end = ApmHost.start();
        if (end == null || !Integer.valueOf(2).equals(end.get("event"))) {
            throw new AssertionError("APM did not start: " + end);
        }
    }

    /** The contents of the uploads stored so far whose file name contains the text, oldest first. */
    static List<String> uploads(String nameContains) throws Exception {
        List<String> contents = new ArrayList<>();
        File[] files = ExampleApp.stubs.uploadDir.listFiles();
        if (files == null) {
            return contents;
        }
        Arrays.sort(files, (a, b) -> Integer.compare(number(a), number(b)));
        for (File f : files) {
            if (f.getName().contains(nameContains) && !f.getName().endsWith(".fields")) {
                contents.add(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            }
        }
        return contents;
    }

    private static int number(File f) {
        String n = f.getName().substring(0, Math.max(0, f.getName().indexOf('-')));
        return n.isEmpty() ? 0 : Integer.parseInt(n);
    }

    /** Waits (bounded, idling the main looper) until an upload of that name holds the text; returns all of them joined. */
    static String awaitUploaded(String nameContains, String text, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        String all = "";
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            all = String.join("\n", uploads(nameContains));
            if (all.contains(text)) {
                return all;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no " + nameContains + " upload with " + text + " in " + seconds + " s; got: " + all);
    }

    /** A Cubable that keeps what it is handed, as "action ...", "page ..." and "startup ..." lines. */
    static final class Recorder implements Cubable {
        final List<String> seen = new CopyOnWriteArrayList<>();

        @Override
        public void onAction(ActionData actionData) {
            seen.add("action " + actionData);
        }

        @Override
        public void onPageChange(PageData pageData) {
            seen.add("page " + pageData);
        }

        @Override
        public void onStartup(StartupData startupData) {
            seen.add("startup " + startupData);
        }

        /** Waits (bounded) until a line with the text has arrived. */
        String await(String text, int seconds) throws InterruptedException {
            long end = System.currentTimeMillis() + seconds * 1000L;
            while (System.currentTimeMillis() < end) {
                for (String line : seen) {
                    if (line.contains(text)) {
                        return line;
                    }
                }
                Thread.sleep(20);
            }
            throw new AssertionError("no callback with " + text + " in " + seen);
        }
    }
}
