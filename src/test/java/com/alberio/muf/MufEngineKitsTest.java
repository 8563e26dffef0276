/*
 * Checks kit registration and lookup. A registered kit must be found by class, by simple name and
 * by class name, and must appear as name:version in the kit list string. The device id must be
 * stored as JSON under "uuid" in ws_installation. Failed registrations must return -3 for a null
 * context, -1 for a null or unbuildable class, and -2 for a repeat.
 */
package com.alberio.muf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.alberio.example.ExampleApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The engine, kit registration and lookups, the device id. */
@RunWith(RobolectricTestRunner.class)
public class MufEngineKitsTest {

    private Application app;

    /** A kit without the (Context, MUFKitConfig) constructor that KitFactory builds kits with. */
    public static class NoConstructorKit extends RecordingKit {
        /**
         * Only a one-argument constructor exists, so the kit factory cannot build this kit and
         * registration returns -1 without adding it anywhere.
         */
        public NoConstructorKit(Context context) {
            super(context, null);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The stub servers are kept in a static field on ExampleApp, so the host is prepared only
        // when nothing in this process has done it yet.
        if (ExampleApp.stubs == null) {
            ExampleApp.prepareHost(app);
        }
    }

    @Test
    public void registersKitsAndFindsThem() throws Exception {
        assertEquals(0, MUFEngine.registKit(app, RecordingKit.Peer.class));

        RecordingKit.Peer kit = MUFEngine.getKit(RecordingKit.Peer.class);
        assertTrue(kit != null);
        assertSame(kit, com.alberio.muf.auth.MufEngine.getKit("Peer"));
        assertTrue(com.alberio.muf.auth.MufEngine.isContainsKit(RecordingKit.Peer.class));
        assertTrue(com.alberio.muf.auth.MufEngine.isContainsKit(RecordingKit.Peer.class.getName()));
        // Commas are added on both sides so the match hits a whole "Peer:1.0" entry (the version
        // comes from RecordingKit.getVersion) whether it is first, last or in the middle, and not
        // a longer name ending in Peer.
        assertTrue(MUFEngine.getKitArrayStr(), ("," + MUFEngine.getKitArrayStr() + ",").contains(",Peer:1.0,"));

        String uuid = MUFEngine.getUuid(app);
        File installation = new File(app.getFilesDir(), "ws_installation");
        String stored = new String(Files.readAllBytes(installation.toPath()), StandardCharsets.UTF_8);
        assertEquals(uuid, new JSONObject(stored).getString("uuid"));
        assertTrue(uuid.length() > 10);
    }

    @Test
    public void registrationErrorCodes() throws Exception {
        assertEquals(-3, MUFEngine.registKit(null, RecordingKit.class));
        assertEquals(-1, MUFEngine.registKit(app, null));
        assertEquals(-1, MUFEngine.registKit(app, NoConstructorKit.class));
        assertFalse(com.alberio.muf.auth.MufEngine.isContainsKit(NoConstructorKit.class));
        assertNull(MUFEngine.getKit(NoConstructorKit.class));
        assertFalse(MUFEngine.getKitArrayStr(), MUFEngine.getKitArrayStr().contains("NoConstructorKit"));

        assertEquals(0, MUFEngine.registKit(app, RecordingKit.class));
        // Registering the same class twice: the first call returns 0 and the second returns -2.
        assertEquals(-2, MUFEngine.registKit(app, RecordingKit.class));
    }
}
