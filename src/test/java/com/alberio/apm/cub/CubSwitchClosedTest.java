package com.alberio.apm.cub;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.alberio.apm.ApmHost;
import com.alberio.apm.core.WsCub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The cub switch file as an earlier start left it closed: the hooks collect nothing and no listener
 * is taken; the served switch (on) is written for the next start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CubSwitchClosedTest.ClosedApp.class)
public class CubSwitchClosedTest {

    /** The app after a start whose served configuration had the cub switch off. */
    public static class ClosedApp extends CubApp {
        @Override
        protected void attachBaseContext(Context base) {
            File file = CubSwitchTest.switchFile(base);
            file.getParentFile().mkdirs();
            try (FileWriter out = new FileWriter(file)) {
                out.write("{\"cub_switch\":true}");
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            super.attachBaseContext(base);
        }
    }

    @Test
    public void closedSwitchCollectsNothingThisStart() throws Exception {
        // A page and a click before the engine starts: an open collector would hold them and the
        // engine would report them at its start (CubFlushTest).
        ActionActivity page = Robolectric.buildActivity(ActionActivity.class).setup().get();
        page.pay.performClick();
        CubHost.start(CubHost.CONFIG);
        File file = CubSwitchTest.switchFile(ApmHost.app);
        assertEquals(false, new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getBoolean("cub_switch"));

        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(200);
        }
        assertEquals(0, CubHost.uploads("CUB").size());
        CubHost.Recorder recorder = new CubHost.Recorder();
        WsCub.getInstance().start(ApmHost.app, recorder);
        page.pay.performClick();
        Thread.sleep(300);
        assertEquals(0, recorder.seen.size());
    }
}
