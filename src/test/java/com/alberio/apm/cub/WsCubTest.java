package com.alberio.apm.cub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alberio.apm.ApmHost;
import com.alberio.apm.core.WsCub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** WsCub.start(context, Cubable) replays the buffered records, then delivers live ones; stop(Cubable) and stop(). */
@RunWith(RobolectricTestRunner.class)
@Config(application = CubApp.class)
public class WsCubTest {

    @Test
    public void replayThenLiveUntilStopped() throws Exception {
        CubHost.start(CubHost.CONFIG);
        ActionActivity page = Robolectric.buildActivity(ActionActivity.class).setup().get();
        click(page);

        // Replayed at once, on the caller's thread: the actions, then the pages, then the startups.
        CubHost.Recorder first = new CubHost.Recorder();
        WsCub.getInstance().start(ApmHost.app, first);
        assertEquals(first.seen.toString(), 3, first.seen.size());
        assertTrue(first.seen.get(0), first.seen.get(0).startsWith("action [\"" + ActionActivity.class.getName()));
        assertTrue(first.seen.get(0), first.seen.get(0).contains("\"Pay\""));
        assertTrue(first.seen.get(1), first.seen.get(1).startsWith("page [\"" + ActionActivity.class.getName()));
        assertTrue(first.seen.get(2), first.seen.get(2).matches("startup \\d+\t0\t.*"));

        // Live: the next page reaches the listener.
        Robolectric.buildActivity(CubActivity.class).setup();
        first.await("page [\"" + CubActivity.class.getName(), 5);

        // Removed, it gets nothing more; a listener added now gets the replay and the next action.
        WsCub.getInstance().stop(first);
        CubHost.Recorder second = new CubHost.Recorder();
        WsCub.getInstance().start(ApmHost.app, second);
        assertEquals(second.seen.toString(), 4, second.seen.size());
        click(page);
        second.await("action", 5);
        second.await("\"Pay\"", 5);
        assertEquals(first.seen.toString(), 4, first.seen.size());

        // stop(): the page still open is delivered, then every listener is dropped.
        Robolectric.buildActivity(CubActivity.Second.class).create();
        WsCub.getInstance().stop();
        second.await("page [\"" + CubActivity.Second.class.getName(), 5);
        int delivered = second.seen.size();
        Thread.sleep(100);
        click(page);
        Thread.sleep(300);
        assertEquals(second.seen.toString(), delivered, second.seen.size());
        assertFalse(first.seen.toString().contains("Second"));
    }

    /** A click on the page's button, waited for until the collector has taken its action (id set, then the cost awaited in 3 ms steps). */
    private static void click(ActionActivity page) throws InterruptedException {
        String before = WsCub.getInstance().getLastActionId();
        page.pay.performClick();
        for (int i = 0; i < 100 && WsCub.getInstance().getLastActionId().equals(before); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(50);
    }
}
