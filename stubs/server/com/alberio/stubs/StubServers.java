/*
 * Stand-in for the SDK's outside servers (GUIDE.md section 3), all on one loopback port:
 *   /auth    MUF's app-key check (AuthController). A licence server: it always refuses.
 *   /upload  MUF's report upload (ReportSender): stores the file part of each multipart upload,
 *            un-gzipped, with its form fields beside it, and prints a line per stored file.
 *   /config  APM configuration (MaspConfigProvider): serves stubs/server/apm_config.json.
 *   /dispatch APM slow dispatch (IpDispatchRefresher): serves stubs/server/dispatch_config.json.
 *            Both reply Base64 of XXTEA (ApmConstants.appKey) of {code, md5, ...}: code 0 with the
 *            data, code 1 when the md5 sent is the current one. "{{server}}" in the files is
 *            replaced by this server's base URL.
 *   /probe, /hans  targets for the diagnosis URL probe and the Hans check: 200 to any method,
 *            with a short body (none for HEAD).
 *   /acc     target for requests routed through the acceleration stand-in (ShadowAccNativeApi):
 *            200 with the request line and headers it received as the body.
 * Started in-process by the tests and the example; runnable by itself:
 *   java com.alberio.stubs.StubServers [port] [upload folder]
 */
package com.alberio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.alberio.apm.core.config.ApmConstants;
import com.alberio.apm.core.crypto.Xxtea;
import com.alberio.muf.auth.HashUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

public final class StubServers {

    public final HttpServer server;
    public final File uploadDir;
    /** The configuration /config serves; a test may replace it. */
    public volatile String configuration;
    public volatile String dispatchConfigs;
    private int stored;

    private StubServers(HttpServer server, File uploadDir) {
        this.server = server;
        this.uploadDir = uploadDir;
    }

    public static StubServers start(int port, File uploadDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StubServers stubs = new StubServers(server, uploadDir);
        uploadDir.mkdirs();
        server.createContext("/auth", stubs::auth);
        server.createContext("/upload", stubs::upload);
        server.createContext("/config", exchange -> stubs.serve(exchange, "configuration", stubs.configuration));
        server.createContext("/dispatch", exchange -> stubs.serve(exchange, "dispatchCfgs", stubs.dispatchConfigs));
        server.createContext("/probe", StubServers::target);
        server.createContext("/hans", StubServers::target);
        server.createContext("/acc", StubServers::echo);
        stubs.configuration = stubs.read("apm_config.json");
        stubs.dispatchConfigs = stubs.read("dispatch_config.json");
        server.start();
        return stubs;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void auth(HttpExchange exchange) throws IOException {
        readAll(exchange.getRequestBody());
        // The licence stays in force: every key is refused.
        reply(exchange, 200, "{\"code\":-20,\"errorMsg\":\"app key refused\"}");
    }

    private static void echo(HttpExchange exchange) throws IOException {
        readAll(exchange.getRequestBody());
        StringBuilder body = new StringBuilder(exchange.getRequestMethod()).append(' ').append(exchange.getRequestURI()).append('\n');
        for (java.util.Map.Entry<String, java.util.List<String>> header : exchange.getRequestHeaders().entrySet()) {
            body.append(header.getKey()).append(": ").append(String.join(",", header.getValue())).append('\n');
        }
        reply(exchange, 200, body.toString());
    }

    private static void target(HttpExchange exchange) throws IOException {
        readAll(exchange.getRequestBody());
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        } else {
            reply(exchange, 200, "{\"code\":0}");
        }
    }

    private String read(String name) throws IOException {
        byte[] data = readAll(new java.io.FileInputStream(new File("stubs/server", name)));
        return new String(data, StandardCharsets.UTF_8).replace("{{server}}", url(""));
    }

    /** The configuration goes as a JSON string, the dispatch list as a JSON array. */
    private void serve(HttpExchange exchange, String key, String data) throws IOException {
        try {
            String sent = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)).optString("md5");
            String md5 = HashUtils.md5String(data);
            JSONObject reply = new JSONObject().put("md5", md5);
            if (md5.equals(sent)) {
                reply.put("code", 1);
            } else {
                reply.put("code", 0).put(key, key.equals("dispatchCfgs") ? new org.json.JSONArray(data) : data);
            }
            reply(exchange, 200, Xxtea.encrypt(reply.toString(), ApmConstants.appKey));
        } catch (JSONException e) {
            reply(exchange, 400, "");
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            reply(exchange, 400, "{\"code\":-1,\"errorMsg\":\"not multipart\"}");
            return;
        }
        byte[] delimiter = ("--" + type.substring(at + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
        StringBuilder fields = new StringBuilder();
        String fileName = null;
        byte[] content = null;
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
            byte[] value = new byte[Math.max(0, next - 2 - (headersEnd + 4))];
            System.arraycopy(body, headersEnd + 4, value, 0, value.length);
            String name = attribute(headers, "name");
            String file = attribute(headers, "filename");
            if (file != null) {
                fileName = file;
                content = value;
            } else {
                fields.append(name).append('=').append(new String(value, StandardCharsets.UTF_8)).append('\n');
            }
            start = next;
        }
        if (content == null) {
            reply(exchange, 400, "{\"code\":-1,\"errorMsg\":\"no file part\"}");
            return;
        }
        if (content.length > 1 && (content[0] & 0xff) == 0x1f && (content[1] & 0xff) == 0x8b) {
            content = readAll(new GZIPInputStream(new ByteArrayInputStream(content)));
            fileName = fileName.endsWith(".gz") ? fileName.substring(0, fileName.length() - 3) : fileName;
        }
        File out;
        synchronized (this) {
            out = new File(uploadDir, (++stored) + "-" + fileName);
        }
        write(out, content);
        write(new File(out.getPath() + ".fields"), fields.toString().getBytes(StandardCharsets.UTF_8));
        System.out.println("[stub upload] stored " + out + " (" + content.length + " bytes)");
        reply(exchange, 200, "{\"code\":0}");
    }

    private static String attribute(String headers, String name) {
        String key = " " + name + "=\"";
        int at = headers.indexOf(key);
        if (at < 0) {
            return null;
        }
        return headers.substring(at + key.length(), headers.indexOf('"', at + key.length()));
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static void write(File file, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        File dir = new File(args.length > 1 ? args[1] : "target/stub-uploads");
        StubServers stubs = start(port, dir);
        System.out.println("[stub] auth " + stubs.url("/auth") + " upload " + stubs.url("/upload") + " -> " + dir);
    }
}
