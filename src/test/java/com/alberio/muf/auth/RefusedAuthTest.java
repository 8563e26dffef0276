/*
 * Registers two kits, sets an app key and checks three things: each kit's auths queue receives the
 * refusal, a kit registered afterwards receives the stored refusal, and reauth runs the check
 * again for kits already registered. Each result is an Object array read as the accepted flag at
 * index 0, the code at index 1 and the message at index 4.
 */
package com.alberio.muf.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alberio.example.ExampleApp;
import com.alberio.muf.MUFEngine;
import com.alberio.muf.RecordingKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/** The app-key check against the auth stand-in, which refuses every key. */
@RunWith(RobolectricTestRunner.class)
public class RefusedAuthTest {

    /**
     * A subclass of its own, so it registers as a separate kit after the check has finished.
     */
    public static class LateKit extends RecordingKit {
        protected LateKit(android.content.Context context, com.alberio.muf.MUFKitConfig config) {
            super(context, config);
        }
    }

    @Test
    public void refusalReachesEveryKitAndReauthAsksAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ExampleApp.prepareHost(app);
        MUFEngine.registKit(app, RecordingKit.class);
        MUFEngine.registKit(app, RecordingKit.Peer.class);
        RecordingKit kit = MUFEngine.getKit(RecordingKit.class);
        RecordingKit peer = MUFEngine.getKit(RecordingKit.Peer.class);
        // Before setAppKey, reauth returns false.
        assertFalse("reauth before any app key", MUFEngine.reauth());

        MUFEngine.setAppKey(app, "some-app-key", "some-app-secret");
        // Each kit is given up to 15 seconds, because the result arrives on its queue
        // asynchronously.
        for (RecordingKit k : new RecordingKit[]{kit, peer}) {
            Object[] auth = k.auths.poll(15, TimeUnit.SECONDS);
            assertNotNull(k.getClass().getSimpleName() + " got no auth result", auth);
            assertEquals(Boolean.FALSE, auth[0]);
            assertEquals(-11, auth[1]);
            assertEquals("app key refused", auth[4]);
        }

        // a kit registered after the check is given the stored result
        MUFEngine.registKit(app, LateKit.class);
        Object[] late = MUFEngine.getKit(LateKit.class).auths.poll(5, TimeUnit.SECONDS);
        assertNotNull(late);
        assertEquals(Boolean.FALSE, late[0]);

        assertTrue(MUFEngine.reauth());
        Object[] again = kit.auths.poll(15, TimeUnit.SECONDS);
        assertNotNull("reauth gave no second result", again);
        assertEquals(Boolean.FALSE, again[0]);
        assertNotNull(peer.auths.poll(5, TimeUnit.SECONDS));
    }
}
