/*
 * Registers RecordingKit and its Peer, then sends JSON kit messages through sender.sendMsg and
 * reads what each kit's recvMsg has queued. A well-formed message must reach only the peer with
 * its fields intact. Each faulty message must come back only to the sender, carrying a code and
 * the matching text from MufConfig.kitErrorMessages.
 */
package com.alberio.muf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/** Messages between kits through MUFKit.sendMsg and the kit router. */
@RunWith(RobolectricTestRunner.class)
public class KitMessageTest {

    private RecordingKit sender;
    private RecordingKit peer;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Return codes are not checked, so a kit already registered earlier is simply looked up;
        // the queues are cleared so each test sees only its own messages.
        MUFEngine.registKit(app, RecordingKit.class);
        MUFEngine.registKit(app, RecordingKit.Peer.class);
        sender = MUFEngine.getKit(RecordingKit.class);
        peer = MUFEngine.getKit(RecordingKit.Peer.class);
        sender.messages.clear();
        peer.messages.clear();
    }

    /**
     * putOpt skips null values, so passing null leaves that key out, while an empty string is
     * still written as a value.
     */
    private static String message(Object msgID, Object timestamp, Object fromKit, Object toKit, Object data) throws Exception {
        JSONObject m = new JSONObject();
        m.putOpt("msgID", msgID);
        m.putOpt("timestamp", timestamp);
        m.putOpt("fromKit", fromKit);
        m.putOpt("toKit", toKit);
        m.putOpt("data", data);
        return m.toString();
    }

    @Test
    public void messageReachesTheTargetKit() throws Exception {
        long now = System.currentTimeMillis();
        sender.sendMsg(message("m-1", now, "RecordingKit", "Peer", new JSONObject().put("hello", "peer")));

        String received = peer.messages.poll(5, TimeUnit.SECONDS);
        assertNotNull(received);
        JSONObject json = new JSONObject(received);
        assertEquals("m-1", json.getString("msgID"));
        assertEquals("RecordingKit", json.getString("fromKit"));
        assertEquals("peer", json.getJSONObject("data").getString("hello"));
        // A short wait on the sender's own queue shows the delivered message was not echoed back
        // to it.
        assertNull(sender.messages.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void faultyMessagesComeBackToTheSenderWithTheirCode() throws Exception {
        long now = System.currentTimeMillis();
        JSONObject data = new JSONObject().put("k", "v");
        // Each message breaks one thing: an empty msgID, a timestamp an hour ahead, a fromKit
        // equal to the target, an unknown target kit, empty data, and data that is text instead of
        // an object.
        String[] messages = {
                message("", now, "RecordingKit", "Peer", data),
                message("m", now + 3600_000L, "RecordingKit", "Peer", data),
                message("m", now, "Peer", "Peer", data),
                message("m", now, "RecordingKit", "NoSuchKit", data),
                message("m", now, "RecordingKit", "Peer", ""),
                message("m", now, "RecordingKit", "Peer", "text"),
        };
        // Codes are matched by position, so the replies must arrive in the same order the messages
        // were sent.
        int[] codes = {10001, 20001, 30001, 30002, 40001, 40002};
        for (String m : messages) {
            sender.sendMsg(m);
        }
        for (int code : codes) {
            String reply = sender.messages.poll(5, TimeUnit.SECONDS);
            assertNotNull("no reply for " + code, reply);
            JSONObject json = new JSONObject(reply);
            assertEquals(reply, code, json.getInt("code"));
            assertEquals(com.alberio.muf.auth.MufConfig.kitErrorMessages.get(code), json.getString("desc"));
        }
        // None of the faulty messages may reach the peer.
        assertNull(peer.messages.poll(300, TimeUnit.MILLISECONDS));
    }
}
