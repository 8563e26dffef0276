/*
 * Runs HttpRequest2 against a JDK HttpServer on a loopback port, whose /echo handler answers with
 * JSON echoing the method, raw query, Content-Type and body. The ExampleApp.stubs server covers
 * the multipart and 404 cases. Every request reports through one shared callback that turns each
 * outcome into a line on the results queue. Tests read that queue with timed polls, so results are
 * checked in the order requests complete.
 */
package com.alberio.muf.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alberio.example.ExampleApp;
import com.alberio.muf.MUFEngine;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** HttpRequest2 against loopback servers. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequest2Test {

    private Application app;
    private HttpServer server;
    /**
     * Gets one line per callback: "<code> <body>" on success, "error <code> <message>" on failure,
     * or "bad response ..." when the body cannot be read.
     */
    private final LinkedBlockingQueue<String> results = new LinkedBlockingQueue<>();

    private final HttpResponse2.ResponseCallback callback = new HttpResponse2.ResponseCallback() {
        @Override
        public void onSuccess(int httpCode, HttpResponse2 response) {
            try {
                results.add(httpCode + " " + response.getString());
            } catch (Exception e) {
                results.add("bad response " + e);
            }
        }

        @Override
        public void onError(int httpCode, String errorMsg) {
            results.add("error " + httpCode + " " + errorMsg);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // prepareHost runs only while the static stubs are unset, so the host is prepared once
        // although setUp runs before every test.
        if (ExampleApp.stubs == null) {
            ExampleApp.prepareHost(app);
        }
        MUFEngine.getInstance(app);
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default; url()
        // reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The /echo context also serves longer paths such as /echo/slow, because HttpServer
        // matches contexts by path prefix.
        server.createContext("/echo", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0; ) {
                body.write(b);
            }
            String reply;
            try {
                // String.valueOf turns an absent query or Content-Type into the text "null", so
                // every key is always present in the reply.
                reply = new JSONObject().put("method", exchange.getRequestMethod())
                        .put("query", String.valueOf(exchange.getRequestURI().getRawQuery()))
                        .put("type", String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")))
                        .put("body", body.toString("UTF-8")).toString();
            } catch (Exception e) {
                reply = e.toString();
            }
            // Requests to /slow paths wait 1.5 seconds before replying, which keeps them in flight
            // long enough to be cancelled.
            if (exchange.getRequestURI().getPath().endsWith("/slow")) {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException ignored) {
                }
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // The reply length is sent first; closing the body stream then ends the exchange.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private JSONObject awaitSuccess() throws Exception {
        String result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("no callback", result);
        assertTrue(result, result.startsWith("200 "));
        // substring(4) drops the "200 " prefix, leaving the echoed JSON.
        return new JSONObject(result.substring(4));
    }

    @Test
    public void getAndPostCallBackWithTheResponse() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("q", "1 & 2");
        // The params map becomes the query string: the space encodes as + and & as %26, giving
        // q=1+%26+2.
        new HttpRequest2(app, HttpRequest2.HttpMethod.GET, url("/echo"), callback, params, null, null).execute();
        JSONObject get = awaitSuccess();
        assertEquals("GET", get.getString("method"));
        assertEquals("q=1+%26+2", get.getString("query"));

        Map<String, String> form = new HashMap<>();
        form.put("name", "value");
        new HttpRequest2(app, HttpRequest2.HttpMethod.POST, url("/echo"), callback, form).execute();
        JSONObject post = awaitSuccess();
        assertEquals("POST", post.getString("method"));
        assertEquals("name=value", post.getString("body"));
        assertTrue(post.getString("type").startsWith("application/x-www-form-urlencoded"));

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        // With a JSON Content-Type header, the map passed as the body goes out as a JSON object,
        // read back here by its name key.
        new HttpRequest2(app, HttpRequest2.HttpMethod.POST, url("/echo"), callback, null, form, headers).execute();
        assertEquals("value", new JSONObject(awaitSuccess().getString("body")).getString("name"));

        new HttpRequest2(app, HttpRequest2.HttpMethod.PUT, url("/echo"), callback, "plain text").execute();
        JSONObject put = awaitSuccess();
        assertEquals("PUT", put.getString("method"));
        assertEquals("plain text", put.getString("body"));
    }

    @Test
    public void multipartFormIsStoredByTheUploadStandIn() throws Exception {
        File file = new File(app.getCacheDir(), "form-part.txt");
        Files.write(file.toPath(), "part content\n".getBytes(StandardCharsets.UTF_8));
        Map<String, Object> form = new HashMap<>();
        // The map key names the file part; the upload server stores it under a name ending in
        // -form-part.txt.
        form.put("form-part.txt", file);
        form.put("field", "field value");
        HttpRequest2.createMultiForm(app, HttpRequest2.HttpMethod.POST, ExampleApp.stubs.url("/upload"), callback, form)
                .execute();
        assertEquals(0, awaitSuccess().getInt("code"));

        File[] stored = ExampleApp.stubs.uploadDir.listFiles((d, n) -> n.endsWith("-form-part.txt"));
        assertEquals(1, stored.length);
        assertEquals("part content\n", new String(Files.readAllBytes(stored[0].toPath()), StandardCharsets.UTF_8));
        String fields = new String(Files.readAllBytes(new File(stored[0].getPath() + ".fields").toPath()), StandardCharsets.UTF_8);
        // Only the text field lands in the .fields sidecar; the file part is not listed there.
        assertEquals("field=field value\n", fields);
    }

    @Test
    public void failuresReachOnError() throws Exception {
        new HttpRequest2(app, HttpRequest2.HttpMethod.GET, ExampleApp.stubs.url("/missing"), callback).execute();
        String notFound = results.poll(10, TimeUnit.SECONDS);
        assertTrue(notFound, notFound.startsWith("error 404 "));

        int closedPort;
        // Binding a server socket and closing it leaves a port with nothing listening, so the
        // connection is refused and onError gets -1 instead of an HTTP status.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = s.getLocalPort();
        }
        new HttpRequest2(app, HttpRequest2.HttpMethod.GET, "http://127.0.0.1:" + closedPort + "/x", callback).execute();
        String refused = results.poll(10, TimeUnit.SECONDS);
        assertTrue(refused, refused.startsWith("error -1 "));
    }

    @Test
    public void canceledRequestsCallNothingBack() throws Exception {
        // Covers three ways to cancel: one request in flight, one cancelled before execute, and
        // two slow requests dropped by cancelAll.
        HttpRequest2 one = new HttpRequest2(app, HttpRequest2.HttpMethod.GET, url("/echo/slow"), callback);
        one.execute();
        one.cancel();
        HttpRequest2 notStarted = new HttpRequest2(app, HttpRequest2.HttpMethod.GET, url("/echo"), callback);
        notStarted.cancel();
        notStarted.execute();
        new HttpRequest2(app, HttpRequest2.HttpMethod.GET, url("/echo/slow"), callback).execute();
        new HttpRequest2(app, HttpRequest2.HttpMethod.POST, url("/echo/slow"), callback, "x").execute();
        RequestQueue.getInstance().cancelAll();

        // Three seconds outlast the 1.5-second slow replies, so any callback from a cancelled
        // request would already have arrived.
        assertNull(results.poll(3, TimeUnit.SECONDS));

        // After cancelAll, the queue still carries new requests.
        new HttpRequest2(app, HttpRequest2.HttpMethod.GET, url("/echo"), callback).execute();
        assertEquals("GET", awaitSuccess().getString("method"));
    }
}
