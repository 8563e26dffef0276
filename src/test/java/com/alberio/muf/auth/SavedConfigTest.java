package com.alberio.muf.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.alberio.example.ExampleApp;
import com.alberio.muf.MUFEngine;
import com.alberio.muf.RecordingKit;
import com.alberio.muf.server.auth.AuthResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/**
 * The app-key check, code 1: "accepted, the configuration of the md5 sent is still current" takes the
 * configuration saved by the last accepted check. Test code hands the accepting result, as only
 * test code may.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedConfigTest {

    @Test
    public void codeOneReusesTheSavedConfiguration() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ExampleApp.prepareHost(app);
        MUFEngine.registKit(app, RecordingKit.class);
        MUFEngine.registKit(app, RecordingKit.Peer.class);
        RecordingKit kit = MUFEngine.getKit(RecordingKit.class);
        MufEngine.getUserData().setConfigData("{\"log\":{\"maxFileCount\":3},\"kitList\":[{\"name\":\"RecordingKit\","
                + "\"code\":0,\"configUrl\":\"saved-url\",\"extData\":\"saved-ext\"}]}");

        MufEngine.applyConfig(AuthResult.parse("{\"code\":1,\"md5\":\"m\"}"));

        Object[] auth = kit.auths.poll(5, TimeUnit.SECONDS);
        assertNotNull(auth);
        assertEquals(Boolean.TRUE, auth[0]);
        assertEquals(0, auth[1]);
        assertEquals("saved-url", auth[2]);
        assertEquals("saved-ext", auth[3]);
        assertEquals(3, MufConfig.logLevelSetting);
        // a kit the configuration does not list is refused
        Object[] peer = MUFEngine.getKit(RecordingKit.Peer.class).auths.poll(5, TimeUnit.SECONDS);
        assertNotNull(peer);
        assertEquals(Boolean.FALSE, peer[0]);
        assertEquals(-10, peer[1]);
    }
}
