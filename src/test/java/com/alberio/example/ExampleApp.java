package com.alberio.example;

import android.app.Application;

import com.alberio.apm.core.ApmOption;
import com.alberio.apm.core.WsApm;
import com.alberio.muf.auth.MufConfig;
import com.alberio.stubs.StubServers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The example host app: it does the host's part (stand-in servers, the settings that point the
 * SDK at them, the native libraries the installer would unpack) and calls the SDK as an app does.
 */
public class ExampleApp extends Application {

    public static StubServers stubs;
    public static WsApm apm;
    public static final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

    // Held here: the SDK keeps its listener weakly.
    private final WsApm.EventListener listener = new WsApm.EventListener() {
        @Override
        public void onEvent(int event, Map<String, Object> params) {
            String line = "event " + event + " " + params;
            System.out.println("[example] " + line);
            events.add(line);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            prepareHost(this);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the stand-ins and writes the settings; tests call it before they start the SDK. */
    public static void prepareHost(Application app) throws IOException {
        stubs = StubServers.start(0, new File("target/stub-uploads/" + System.nanoTime()));
        MufConfig.authUrl = stubs.url("/auth");
        MufConfig.uploadUrl = stubs.url("/upload");
        try (FileWriter conf = new FileWriter(new File(app.getCacheDir(), "alberio_apm.conf"))) {
            conf.write("masp_config_url=" + stubs.url("/config") + "\n"
                    + "report_server_url=" + stubs.url("/upload") + "\n"
                    + "slow_dispatch_config_url=" + stubs.url("/dispatch") + "\n");
        }
        // As the installer does: a library folder with the native libraries the SDK looks for.
        File libs = new File(app.getFilesDir().getParentFile(), "lib");
        libs.mkdirs();
        app.getApplicationInfo().nativeLibraryDir = libs.getPath();
        new File(libs, "libmuf-crash.so").createNewFile();
        new File(libs, "libmuf-unwind.so").createNewFile();
    }

    public void startApm() {
        apm = WsApm.create(this, "example-app-key", "example-app-secret", new ApmOption())
                .setEventListener(listener)
                .start();
    }
}
