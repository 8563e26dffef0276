package com.alberio.apm.agent;

import com.alberio.apm.ApmHost;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A loopback HTTP server for the instrumentation tests, and the reader of the HTTP record lines
 * the SDK writes (ApmDataReporter: cacheDir/.../wsapm_report/.../HTTP/*_HTTP.log).
 * Paths: /ok (200, "hello"), /missing (404), /slow (200 after 150 ms, its 10-byte body in two
 * halves 150 ms apart), anything else 200 with the path as body.
 */
public final class HttpTarget {

    /** Request headers seen by the server, one entry per request: "path id" (X-Ws-APM-Id). */
    public static final LinkedBlockingQueue<String> seen = new LinkedBlockingQueue<>();
    private static HttpServer server;

    /** The configuration served for these tests: network switch on, the other modules off. */
    public static final String CONFIG = "{\"enableSDK\":true,\"moduleStatus\":\"100000000\","
            + "\"logPolicy\":{\"userPer\":100,\"logPer\":1}}";

    private HttpTarget() {
    }

    /** Starts APM behind the licence with the given configuration, once per test class. */
    public static synchronized void startApm(String config) throws Exception {
        if (ApmHost.apm == null || !ApmHost.apm.isStarted()) {
            ApmHost.prepare(null);
            com.alberio.example.ExampleApp.stubs.configuration = config;
            java.util.Map<String, Object> end = ApmHost.start();
            if (end == null || !Integer.valueOf(2).equals(end.get("event"))) {
                throw new IllegalStateException("APM did not start: " + end);
            }
        }
    }

    public static synchronized String url(String path) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", HttpTarget::handle);
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        seen.add(path + " " + exchange.getRequestHeaders().getFirst("X-Ws-APM-Id"));
        InputStream in = exchange.getRequestBody();
        while (in.read() != -1) {
            // the request body is read and dropped
        }
        exchange.getResponseHeaders().add("Content-Type", "text/plain");
        if (path.endsWith("/slow")) {
            try {
                Thread.sleep(150);
                exchange.sendResponseHeaders(200, 10);
                OutputStream out = exchange.getResponseBody();
                out.write("slow ".getBytes(StandardCharsets.UTF_8));
                out.flush();
                Thread.sleep(150);
                out.write("reply".getBytes(StandardCharsets.UTF_8));
                out.close();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return;
        }
        byte[] body = (path.endsWith("/ok") ? "hello" : path).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(path.endsWith("/missing") ? 404 : 200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The HTTP record lines written so far (in the open and the already handed files). */
    public static List<String> records() throws IOException {
        List<String> lines = new ArrayList<>();
        collect(ApmHost.app.getCacheDir(), lines);
        return lines;
    }

    private static void collect(File dir, List<String> lines) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                collect(f, lines);
            } else if (f.getName().endsWith("_HTTP.log")) {
                lines.addAll(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
            }
        }
    }

    /** Waits (bounded) for the record of the URL and returns its tab-separated fields. */
    public static String[] awaitRecord(String url, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            for (String line : records()) {
                String[] fields = line.split("\t");
                if (fields.length > 3 && fields[3].equals("\"" + url + "\"")) {
                    return fields;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Counts the records of the URL after a short bounded wait for late writes. */
    public static int countRecords(String url) throws Exception {
        Thread.sleep(300);
        int n = 0;
        for (String line : records()) {
            String[] fields = line.split("\t");
            if (fields.length > 3 && fields[3].equals("\"" + url + "\"")) {
                n++;
            }
        }
        return n;
    }
}
