package com.alberio.apm.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.alberio.apm.ApmHost;
import com.alberio.apm.agent.HttpTarget;
import com.alberio.apm.agent.impl.instrumentation.WsURLConnectionInstrumentation;
import com.alberio.apm.core.config.ApmCore;
import com.alberio.apm.core.loader.AccHeaderProvider;
import com.alberio.apm.core.loader.ProxyConfig;
import com.alberio.apm.core.loader.ProxyRouter;
import com.alberio.example.ExampleApp;
import com.alberio.muf.crashcatch.JniUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The engine starts ACC with the served optimizationConfig; the libwsacc stand-in reads the
 * TunnelSettings, reports its proxy; matching URLs go through it to their target with the
 * acceleration header; link statistics in the HTTP record, network changes, the debug log
 * reported after a crash, stop.
 */
@RunWith(RobolectricTestRunner.class)
public class AccelerationTest {

    @Test
    public void routesMatchingUrlsThroughTheEngineProxy() throws Exception {
        AccHost.start();
        assertTrue("the engine reported no proxy", AccHost.awaitProxy(10));

        // the stand-in read the TunnelSettings bytes back: app key and the policy's backend
        String log = AccHost.awaitLog("start app=test-app-key", 1);
        assertNotNull(String.valueOf(AccHost.debugLog()), log);
        assertTrue(log, log.contains("backends=[localhost ^localhost$]"));

        String url = AccHost.url("/acc/hello?x=1");
        ProxyConfig routed = ProxyRouter.getInstance().findProxyForUrl(url);
        assertTrue(routed.enabled);
        assertEquals("127.0.0.1", ((InetSocketAddress) routed.proxy.address()).getHostString());
        assertNull(ProxyRouter.getInstance().findProxyForUrl(ExampleApp.stubs.url("/probe")));

        // routed through the proxy to the target, with the acceleration header
        String echo = get(url);
        String lower = echo.toLowerCase(Locale.US);
        assertTrue(echo, echo.startsWith("GET /acc/hello?x=1\n"));
        assertTrue(echo, lower.contains("via: 1.1 wsacc-stand-in"));
        String uuid = ApmCore.getInstance().getDeviceInfo().uuid;
        assertTrue(echo, lower.contains((AccHeaderProvider.HEADER_NAME + ": " + uuid).toLowerCase(Locale.US)));

        // the request's HTTP record carries the engine's link statistics (ConnectionStats):
        // the target address it connected to and its route
        String[] record = HttpTarget.awaitRecord(url, 5);
        assertNotNull("no HTTP record for " + url, record);
        assertEquals("\"127.0.0.1\"", record[10]);
        assertEquals("\"urlconn-direct\"", record[18]);
        assertTrue(Long.parseLong(record[4]) >= 0 && Long.parseLong(record[5]) >= 0);

        // network changes reach the engine with the network type (2G = 2, then WiFi = 1)
        changeNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        assertNotNull(AccHost.awaitLog("network change type=2 dns=", 5));
        changeNetwork(ConnectivityManager.TYPE_WIFI, 0);
        assertNotNull(AccHost.awaitLog("network change type=1 dns=", 5));

        // a crash hands the engine's debug log to the report queue, which holds it for the next
        // launch (MUF sends nothing more in a process that crashed)
        JniUtils.testCrash();
        File report = awaitReport("ACC_DEBUG", 10);
        assertNotNull("no ACC_DEBUG report queued", report);
        String queued = gunzip(report);
        assertTrue(queued, queued.contains("[wsacc] network change type=2 dns="));

        // stop: no more routing, and the proxy is closed
        int port = ((InetSocketAddress) routed.proxy.address()).getPort();
        ApmHost.apm.stop();
        assertNull(ProxyRouter.getInstance().findProxyForUrl(url));
        assertNotNull(AccHost.awaitLog("[wsacc] stop", 5));
        assertTrue("the proxy still accepts on " + port, refused(port, 5));
    }

    private static boolean refused(int port, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                Thread.sleep(100);
            } catch (IOException expected) {
                return true;
            }
        }
        return false;
    }

    private static void changeNetwork(int type, int subtype) {
        Context app = ApmHost.app;
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, subtype, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Waits for a gzip report file under the app's external cache whose name contains the text. */
    private static File awaitReport(String nameContains, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            try (Stream<Path> files = Files.walk(ApmHost.app.getExternalCacheDir().toPath())) {
                Optional<Path> found = files.filter(f -> f.getFileName().toString().contains(nameContains)
                        && f.getFileName().toString().endsWith(".gz")).findFirst();
                if (found.isPresent()) {
                    return found.get().toFile();
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static String gunzip(File file) throws IOException {
        try (InputStream in = new GZIPInputStream(new FileInputStream(file))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    private static String get(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) WsURLConnectionInstrumentation.openConnection(new URL(url));
        assertEquals(200, conn.getResponseCode());
        try (InputStream in = conn.getInputStream()) {
            byte[] body = new byte[8192];
            int n = 0;
            for (int r; (r = in.read(body, n, body.length - n)) > 0; ) {
                n += r;
            }
            return new String(body, 0, n, StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }
}
