/*
 * Fills the action collector with 21 Pay clicks before any listener exists, then registers a
 * recording Cubable and checks what it is handed: exactly 20 action lines, without the first
 * click's id and with the newest one. Each click waits for WsCub to report a new last action id,
 * so every click is taken before the next begins.
 */
package com.alberio.apm.cub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alberio.apm.core.WsCub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The collector keeps the latest 20 actions: a listener added later is handed only those. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CubApp.class)
public class ActionCacheTest {

    private ActionActivity page;

    @Before
    public void open() {
        // setup() drives the activity to resumed; idling the main looper then runs anything the
        // lifecycle posted, so the page is settled before clicks.
        page = Robolectric.buildActivity(ActionActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void onlyTheLatestTwentyActionsAreReplayed() throws Exception {
        // The first id is kept because 21 clicks exceed the 20 held, so this is the one that must
        // be gone.
        String first = click();
        for (int i = 0; i < 20; i++) {
            click();
        }
        Thread.sleep(50);
        CubHost.Recorder recorder = new CubHost.Recorder();
        WsCub.getInstance().start(RuntimeEnvironment.getApplication(), recorder);
        int actions = 0;
        for (String seen : recorder.seen) {
            actions += seen.startsWith("action ") ? 1 : 0;
        }
        assertEquals(20, actions);
        assertFalse(recorder.seen.toString().contains(first));
        assertTrue(recorder.seen.toString().contains(WsCub.getInstance().getLastActionId()));
    }

    /** A click on Pay; returns its action id once the collector has taken it. */
    private String click() throws InterruptedException {
        String before = WsCub.getInstance().getLastActionId();
        page.pay.performClick();
        String id = before;
        // Polls every 5 ms, at most 100 times (about half a second); if the id never changes the
        // old id comes back and the assertions fail instead of hanging.
        for (int i = 0; i < 100 && id.equals(before); i++) {
            Thread.sleep(5);
            id = WsCub.getInstance().getLastActionId();
        }
        return id;
    }
}
