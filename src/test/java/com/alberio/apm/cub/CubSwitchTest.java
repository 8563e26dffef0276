package com.alberio.apm.cub;

import static org.junit.Assert.assertEquals;

import com.alberio.apm.ApmHost;
import com.alberio.apm.core.WsCub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The cub switch file (filesDir/<process>/ws_cub.config): on the first start the hooks find none,
 * make it and collect (a type 0 cold start); a served cub switch is written to it and takes effect
 * at the next start only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CubApp.class)
public class CubSwitchTest {

    /** Where the collector keeps the switch of this (Robolectric's) process. */
    static File switchFile(android.content.Context context) {
        return new File(context.getFilesDir(), context.getPackageName() + "/ws_cub.config");
    }

    @Test
    public void firstStartCollectsAndAServedOffSwitchWaitsForTheNextStart() throws Exception {
        // moduleStatus: only network on, cub off.
        CubHost.start(CubHost.config("100000000"));
        File file = switchFile(ApmHost.app);
        assertEquals(true, new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getBoolean("cub_switch"));

        CubHost.Recorder recorder = new CubHost.Recorder();
        WsCub.getInstance().start(ApmHost.app, recorder);
        Robolectric.buildActivity(CubActivity.class).setup();
        recorder.await("page [\"" + CubActivity.class.getName(), 5);
        assertEquals("0", recorder.await("startup ", 5).split("\t")[1]);
    }
}
