/*
 * Runs a local HTTP server on a free loopback port. Its /auth handler records each request's
 * Content-Type and body and answers with JSON that has no code. With MufConfig.authUrl pointed
 * there, setAppKey must post a JSON body holding the key, the package name and an MD5 signature
 * over key, timestamp and secret. The registered RecordingKit must then get an auth response whose
 * result is false.
 */
package com.alberio.muf.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.alberio.example.ExampleApp;
import com.alberio.muf.MUFEngine;
import com.alberio.muf.RecordingKit;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The app-key check posts the key, its MD5 signature (HashUtils) and the package name;
 * an answer without "code" counts as refused. The server here records and refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthRequestTest {

    @Test
    public void checkPostsTheSignedKeyAndTreatsABadAnswerAsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ExampleApp.prepareHost(app);
        LinkedBlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, which is read back below through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/auth", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Reads the body byte by byte until read() returns -1, so the whole request is
            // captured before the reply is sent.
            for (int b; (b = in.read()) >= 0; ) {
                body.write(b);
            }
            bodies.add(exchange.getRequestHeaders().getFirst("Content-Type") + "\n" + body.toString("UTF-8"));
            byte[] reply = "{\"errorMsg\":\"no code\"}".getBytes(StandardCharsets.UTF_8);
            // The length passed matches the reply bytes, so the client receives a fixed-length
            // answer.
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        // Set after prepareHost, which points authUrl at the stub servers, so this server is the
        // one that receives the request.
        MufConfig.authUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/auth";
        MUFEngine.registKit(app, RecordingKit.class);

        MUFEngine.setAppKey(app, "key-1", "secret-1");
        // Header and body were joined with a newline; the limit of 2 keeps any newline inside the
        // body in request[1].
        String[] request = bodies.poll(10, TimeUnit.SECONDS).split("\n", 2);
        assertEquals("application/json; charset=utf-8", request[0]);
        JSONObject body = new JSONObject(request[1]);
        assertEquals("key-1", body.getString("appKey"));
        assertEquals(app.getPackageName(), body.getString("packageName"));
        assertEquals("", body.getString("md5"));
        byte[] md5 = MessageDigest.getInstance("MD5")
                .digest(("key-1" + body.getString("timestamp") + "secret-1").getBytes(StandardCharsets.UTF_8));
        // Formatting the unsigned digest with %032x gives lowercase hex padded to 32 digits, so a
        // digest that starts with a zero byte still matches.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), body.getString("sign"));

        Object[] auth = MUFEngine.<RecordingKit>getKit(RecordingKit.class).auths.poll(10, TimeUnit.SECONDS);
        assertNotNull(auth);
        assertEquals(Boolean.FALSE, auth[0]);
        server.stop(0);
    }
}
