package com.alberio.apm.web;

import com.alberio.apm.ApmHost;
import com.alberio.example.ExampleApp;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Host part of the WebView and WebSocket tests: APM started behind the licence with the webView,
 * WebView-HTTP and webSocket switches on (anr off), and the reader of the record lines the SDK
 * writes (ApmDataReporter: cacheDir/.../wsapm_report/.../TYPE/*_TYPE.log, tab-separated).
 */
final class WebHost {

    /** moduleStatus: network, webView, networkSwitchSnapshot and webSocket on; the rest off. */
    static final String CONFIG = "{\"enableSDK\":true,\"moduleStatus\":\"100011001\","
            + "\"logPolicy\":{\"userPer\":100,\"logPer\":1}}";

    private WebHost() {
    }

    static synchronized void startApm(String config) throws Exception {
        if (ApmHost.apm == null || !ApmHost.apm.isStarted()) {
            ApmHost.prepare(null);
            // served by the config stand-in (a local masp_config is read only for com.alberio apps)
            ExampleApp.stubs.configuration = config;
            Map<String, Object> end = ApmHost.start();
            if (end == null || !Integer.valueOf(2).equals(end.get("event"))) {
                throw new IllegalStateException("APM did not start: " + end);
            }
        }
    }

    /** The record lines of the type ("HTTP", "WEBVIEW") written so far, split into columns. */
    static List<String[]> records(String type) throws IOException {
        List<String[]> lines = new ArrayList<>();
        collect(ApmHost.app.getCacheDir(), "_" + type + ".log", lines);
        return lines;
    }

    private static void collect(File dir, String suffix, List<String[]> lines) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                collect(f, suffix, lines);
            } else if (f.getName().endsWith(suffix)) {
                for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                    lines.add(line.split("\t", -1));
                }
            }
        }
    }

    /** Waits (bounded) for a record of the type whose column holds the value, quoted or not. */
    static String[] awaitRecord(String type, int column, String value, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        do {
            String[] found = find(type, column, value);
            if (found != null) {
                return found;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** The records of the type whose column holds the value, after a short wait for late writes. */
    static List<String[]> settledRecords(String type, int column, String value) throws Exception {
        Thread.sleep(300);
        List<String[]> found = new ArrayList<>();
        for (String[] r : records(type)) {
            if (r.length > column && (r[column].equals(value) || r[column].equals("\"" + value + "\""))) {
                found.add(r);
            }
        }
        return found;
    }

    private static String[] find(String type, int column, String value) throws IOException {
        for (String[] r : records(type)) {
            if (r.length > column && (r[column].equals(value) || r[column].equals("\"" + value + "\""))) {
                return r;
            }
        }
        return null;
    }

    static String unquote(String column) {
        return column.replace("\"", "");
    }
}
