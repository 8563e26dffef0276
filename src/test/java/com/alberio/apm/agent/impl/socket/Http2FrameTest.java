/*
 * Feeds SocketSession the plaintext of one HTTP/2 connection by hand. First come the client
 * preface, an empty SETTINGS frame and HEADERS frames for streams 1 and 3, each tagged with
 * x-ws-apm-id. After a 60 ms pause come the server's frames, delivered in 5-byte pieces. The test
 * then takes each stream's SocketRecord from SocketRegistry by its tag and checks bytes received,
 * waiting time, address and connect time. frame builds raw frames, while block and header build
 * HPACK header blocks with one shared encoder.
 */
package com.alberio.apm.agent.impl.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.twitter.hpack.Encoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * HTTP/2 socket timings: a connection's plaintext as the tracking streams hand it to SocketSession (client
 * preface, HPACK header blocks made by com.twitter.hpack's encoder, the server's frames split at
 * odd places) -> one SocketRecord per stream under the request's X-Ws-APM-Id.
 */
@RunWith(RobolectricTestRunner.class)
public class Http2FrameTest {

    private static final int DATA = 0;
    private static final int HEADERS = 1;
    private static final int SETTINGS = 4;
    /**
     * END_STREAM and END_HEADERS are HTTP/2 flag bits; each request HEADERS frame carries both, so
     * it is one complete request with no body.
     */
    private static final int END_STREAM = 0x1;
    private static final int END_HEADERS = 0x4;

    @Test
    public void streamsAreTimedUnderTheirTags() throws Exception {
        SocketSession session = new SocketSession();
        session.address = "127.0.0.1";
        session.connectTime = 3;
        // One encoder is used for both blocks, so its dynamic table keeps entries from the first
        // block and the second block may refer to them by index, which the session must resolve.
        Encoder encoder = new Encoder(4096);

        ByteArrayOutputStream first = new ByteArrayOutputStream();
        first.write("PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        first.write(frame(SETTINGS, 0, 0, new byte[0]));
        first.write(frame(HEADERS, END_HEADERS | END_STREAM, 1, block(encoder, "/a", "wsid-h2-1")));
        // The first write holds the preface, settings and stream 1's headers together in one
        // buffer, so the session must find three things in a single chunk.
        write(session, first.toByteArray());
        // The second block names the header through the encoder's dynamic table.
        write(session, frame(HEADERS, END_HEADERS | END_STREAM, 3, block(encoder, "/b", "wsid-h2-3")));

        // The 60 ms pause between the requests and the responses is why each waiting time must be
        // at least 50.
        Thread.sleep(60);
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        response.write(frame(SETTINGS, 0, 0, new byte[] {0, 1, 0, 0, 0x10, 0}));
        // Five zero bytes stand as the response header block; only their length counts toward
        // bytes received.
        response.write(frame(HEADERS, END_HEADERS, 1, new byte[5]));
        response.write(frame(DATA, END_STREAM, 1, new byte[7]));
        response.write(frame(DATA, END_STREAM, 3, new byte[4]));
        byte[] bytes = response.toByteArray();
        // The 58 response bytes (frames of 15, 14, 16 and 13 bytes) go in as 12 reads of 5 bytes
        // and one last read of 3, so frame headers and payloads straddle reads.
        for (int i = 0; i < bytes.length; i += 5) {
            int n = Math.min(5, bytes.length - i);
            byte[] piece = new byte[n];
            System.arraycopy(bytes, i, piece, 0, n);
            session.countRead(piece, n);
        }

        SocketRecord one = SocketRegistry.take("wsid-h2-1");
        SocketRecord three = SocketRegistry.take("wsid-h2-3");
        assertNotNull(one);
        assertNotNull(three);
        // Stream 1 received 5 header-block bytes plus 7 data bytes, 12 in all, and stream 3 only
        // its 4 data bytes. The 9-byte frame headers and the stream-0 SETTINGS frame are not
        // counted.
        assertEquals(12, one.bytesReceived);
        assertEquals(4, three.bytesReceived);
        assertTrue(String.valueOf(one.waitingTime), one.waitingTime >= 50);
        assertTrue(String.valueOf(three.waitingTime), three.waitingTime >= 50);
        assertEquals("127.0.0.1", one.inetAddress);
        // The connection's connect time goes to its first request only.
        assertEquals(3, one.connectTime);
        assertEquals(-1, three.connectTime);
    }

    private static void write(SocketSession session, byte[] bytes) {
        // Each write counts the bytes and then refreshes the records, so stream 1's request is
        // registered before stream 3's frame arrives.
        session.countWrite(bytes, 0, bytes.length);
        session.refreshRecords();
    }

    private static byte[] block(Encoder encoder, String path, String tag) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        header(encoder, out, ":method", "GET");
        header(encoder, out, ":path", path);
        header(encoder, out, ":authority", "127.0.0.1");
        header(encoder, out, "x-ws-apm-id", tag);
        return out.toByteArray();
    }

    private static void header(Encoder encoder, ByteArrayOutputStream out, String name, String value) throws IOException {
        encoder.encodeHeader(out, name.getBytes(StandardCharsets.US_ASCII), value.getBytes(StandardCharsets.US_ASCII), false);
    }

    private static byte[] frame(int type, int flags, int stream, byte[] payload) {
        // Bytes 0 to 2 hold the payload length big-endian, then come the type and the flags, and
        // bytes 5 to 8 hold the stream id. For example, frame(DATA, END_STREAM, 1, new byte[7])
        // gives 0,0,7,0,1,0,0,0,1 followed by seven zero bytes.
        byte[] f = new byte[9 + payload.length];
        f[0] = (byte) (payload.length >>> 16);
        f[1] = (byte) (payload.length >>> 8);
        f[2] = (byte) payload.length;
        f[3] = (byte) type;
        f[4] = (byte) flags;
        f[5] = (byte) (stream >>> 24);
        f[6] = (byte) (stream >>> 16);
        f[7] = (byte) (stream >>> 8);
        f[8] = (byte) stream;
        System.arraycopy(payload, 0, f, 9, payload.length);
        return f;
    }
}
