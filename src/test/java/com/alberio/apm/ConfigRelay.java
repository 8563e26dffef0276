package com.alberio.apm;

import com.alberio.apm.core.config.ApmConstants;
import com.alberio.apm.core.crypto.Xxtea;
import com.alberio.example.ExampleApp;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Test code: a loopback relay in front of the configuration stand-in (ExampleApp.stubs /config),
 * set as the host's masp_config_url. It keeps every request the SDK sends and passes it on; a
 * test may make it answer instead as a refusing server (refusal) or a broken one (brokenReply).
 */
final class ConfigRelay {

    final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** When set, the reply is code -1 with this errorMsg, encrypted as the server encrypts. */
    volatile String refusal;
    /** When set, sent as the reply body as it is. */
    volatile String brokenReply;
    private final HttpServer server;

    private ConfigRelay() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/config", this::handle);
        server.start();
    }

    /** Starts the relay and points the host's settings (after ApmHost.prepare) at it. */
    static ConfigRelay start() throws IOException {
        ConfigRelay relay = new ConfigRelay();
        try (FileWriter conf = new FileWriter(new File(ApmHost.app.getCacheDir(), "alberio_apm.conf"), true)) {
            conf.write("masp_config_url=http://127.0.0.1:" + relay.server.getAddress().getPort() + "/config\n");
        }
        return relay;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        byte[] reply;
        try {
            requests.add(new JSONObject(new String(body, StandardCharsets.UTF_8)));
            if (refusal != null) {
                reply = Xxtea.encrypt(new JSONObject().put("code", -1).put("errorMsg", refusal).toString(),
                        ApmConstants.appKey).getBytes(StandardCharsets.UTF_8);
            } else if (brokenReply != null) {
                reply = brokenReply.getBytes(StandardCharsets.UTF_8);
            } else {
                HttpURLConnection c = (HttpURLConnection) new URL(ExampleApp.stubs.url("/config")).openConnection();
                c.setDoOutput(true);
                c.getOutputStream().write(body);
                reply = readAll(c.getInputStream());
            }
        } catch (Exception e) {
            reply = new byte[0];
        }
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
