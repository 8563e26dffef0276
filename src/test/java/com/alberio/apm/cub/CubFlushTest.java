package com.alberio.apm.cub;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The cub engine's flush: what the collector holds when the engine starts is reported at once;
 * later pages and actions wait for the next flush, 60 seconds on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CubApp.class)
public class CubFlushTest {

    @Test
    public void heldRecordsLeaveAtTheStartLaterOnesAMinuteOn() throws Exception {
        Robolectric.buildActivity(CubActivity.class).setup();
        long started = System.currentTimeMillis();
        CubHost.start(CubHost.CONFIG);
        CubHost.awaitUploaded("CUB", "\"" + CubActivity.class.getName(), 20);

        Robolectric.buildActivity(CubActivity.Second.class).setup();
        String second = "\"" + CubActivity.Second.class.getName();
        while (System.currentTimeMillis() < started + 50000) {
            ShadowLooper.idleMainLooper();
            assertFalse(String.join("\n", CubHost.uploads("CUB")).contains(second));
            Thread.sleep(500);
        }
        CubHost.awaitUploaded("CUB", second, 40);
        assertTrue(System.currentTimeMillis() >= started + 60000);
    }
}
