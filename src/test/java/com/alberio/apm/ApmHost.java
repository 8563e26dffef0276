package com.alberio.apm;

import android.app.Application;

import com.alberio.apm.core.ApmOption;
import com.alberio.apm.core.WsApm;
import com.alberio.apm.core.mufkit.WSAPMKit;
import com.alberio.example.ExampleApp;
import com.alberio.muf.auth.Licence;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test host for the APM jobs: the example's host part, then the start behind the licence (the
 * accepting result handed over by test code), waiting for the SDK's events.
 */
public final class ApmHost {

    public static final LinkedBlockingQueue<Map<String, Object>> events = new LinkedBlockingQueue<>();
    /** Every event the listener received, in order (awaitEvent takes them from events). */
    public static final List<Map<String, Object>> received = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    public static Application app;
    public static WsApm apm;

    static final WsApm.EventListener listener = new WsApm.EventListener() {
        @Override
        public void onEvent(int event, Map<String, Object> params) {
            params.put("event", event);
            received.add(params);
            events.add(params);
        }
    };

    private ApmHost() {
    }

    /** Points the SDK at the stand-ins; a non-null localConfig is written as masp_config. */
    public static void prepare(String localConfig) throws Exception {
        app = RuntimeEnvironment.getApplication();
        ExampleApp.prepareHost(app);
        // the start's auto diagnosis reads it, as a device has it
        android.provider.Settings.Global.putInt(app.getContentResolver(), "airplane_mode_on", 0);
        android.provider.Settings.System.putInt(app.getContentResolver(), "airplane_mode_on", 0);
        if (localConfig != null) {
            java.io.FileWriter conf = new java.io.FileWriter(new File(app.getCacheDir(), "alberio_apm.conf"), true);
            conf.write("masp_config=" + localConfig.replace("\\", "\\\\") + "\n");
            conf.close();
        }
    }

    /** Starts APM behind the licence and returns the event that ends the start (2 on success). */
    public static Map<String, Object> start() throws Exception {
        Licence.accept(app, WSAPMKit.class);
        apm = WsApm.create(app, "test-app-key", "test-app-secret", new ApmOption()).setEventListener(listener).start();
        return awaitEvent(2, 30);
    }

    /** Waits for an event with the given id, or an error event; idles the main looper meanwhile. */
    public static Map<String, Object> awaitEvent(int id, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Map<String, Object> e = events.poll(100, TimeUnit.MILLISECONDS);
            if (e != null && (e.get("event").equals(id) || !Integer.valueOf(0).equals(e.get("errorCode")))) {
                return e;
            }
        }
        return null;
    }

    /** Waits until the upload stand-in has stored a file whose name contains the text. */
    public static File awaitUpload(String nameContains, int seconds) throws Exception {
        return awaitUpload(nameContains, "", seconds);
    }

    /** Waits for a stored file whose name contains nameContains and whose content holds text. */
    public static File awaitUpload(String nameContains, String text, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            File[] files = ExampleApp.stubs.uploadDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.getName().contains(nameContains) && !f.getName().endsWith(".fields")
                            && new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8").contains(text)) {
                        return f;
                    }
                }
            }
            Thread.sleep(200);
        }
        return null;
    }

    /**
     * A TLS context for a loopback server: a self-signed 127.0.0.1 certificate made with the JDK's
     * keytool, which the context trusts and which is also made the system trust store.
     */
    public static javax.net.ssl.SSLContext loopbackTls() throws Exception {
        File keys = new File(System.getProperty("java.io.tmpdir"), "tls-" + System.nanoTime() + ".p12");
        keys.deleteOnExit();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "secret",
                "-alias", "loopback", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1").inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        java.security.KeyStore store = java.security.KeyStore.getInstance("PKCS12");
        try (java.io.InputStream in = new java.io.FileInputStream(keys)) {
            store.load(in, "secret".toCharArray());
        }
        javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "secret".toCharArray());
        javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
        javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        System.setProperty("javax.net.ssl.trustStore", keys.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return tls;
    }
}
