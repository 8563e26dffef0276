/*
 * Checks the protobuf encoding of TunnelSettings in two ways. One test fills a message with nested
 * Backend and AntiHijackItem entries, encodes it with toByteArray, reads it back through parse,
 * and requires an equal object and identical bytes on re-encoding. The other encodes a small
 * message and compares it with a fixed expected byte sequence, so an encoder change that still
 * round-trips is caught too.
 */
package com.alberio.apm.acc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alberio.apm.core.jni.AccPbcConfig.AntiHijackItem;
import com.alberio.apm.core.jni.AccPbcConfig.Backend;
import com.alberio.apm.core.jni.AccPbcConfig.NetworkReachability;
import com.alberio.apm.core.jni.AccPbcConfig.TunnelSettings;
import com.alberio.apm.proto.ProtoReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/** The TunnelSettings that ProxyRouter hands to libwsacc, in protobuf wire format (AccPbcConfig on the proto classes). */
@RunWith(RobolectricTestRunner.class)
public class TunnelSettingsProtoTest {

    /**
     * Fills each setter the tests use and adds two backends and one anti-hijack item holding two
     * IPs, so the round trip covers repeated nested messages, a negative priority, an empty host
     * and a URL with a non-ASCII character, which takes more than one UTF-8 byte on the wire.
     */
    private static TunnelSettings settings(NetworkReachability network) {
        TunnelSettings s = new TunnelSettings();
        s.setName("app-key");
        s.setLabel("app-secret");
        s.setNetworkType(network);
        s.setWeight(5.0);
        s.setRatio(600.0);
        s.setTimeout(5);
        s.setRetries(180);
        s.setPort(5);
        s.setPriority(-1);
        s.setDescription("127.0.0.53,::1");
        Backend b = new Backend();
        b.setEnabled(true);
        b.setHost("localhost");
        b.setPath("127.0.0.1");
        b.setUrl("^http://localhost:[0-9]+/acc/.*");
        b.setSecure(false);
        b.setKeepAlive(true);
        s.addBackend(b);
        Backend b2 = new Backend();
        b2.setEnabled(false);
        b2.setHost("");
        b2.setUrl("^https://h\u00e9llo/.*");
        s.addBackend(b2);
        AntiHijackItem item = new AntiHijackItem();
        item.setHost("localhost");
        item.setEnabled(true);
        item.addIp("127.0.0.1");
        item.addIp("::1");
        s.addAntiHijackItem(item);
        return s;
    }

    /**
     * Decodes through ProtoReader into a new instance, so the result holds only what the bytes
     * carry.
     */
    private static TunnelSettings parse(byte[] bytes) throws IOException {
        TunnelSettings s = new TunnelSettings();
        s.mergeFrom(ProtoReader.newInstance(new ByteArrayInputStream(bytes)));
        return s;
    }

    @Test
    public void roundTripKeepsEveryField() throws Exception {
        TunnelSettings sent = settings(NetworkReachability.REACHABLE_5G);
        byte[] bytes = sent.toByteArray();
        // The size reported before encoding must match the encoded length exactly.
        assertEquals(sent.getSerializedSize(), bytes.length);
        TunnelSettings read = parse(bytes);
        assertTrue(read.isInitialized());
        assertEquals(sent, read);
        // Re-encoding the parsed copy must give the same bytes, which shows that no field is
        // dropped, reordered or encoded differently after a decode.
        assertArrayEquals(bytes, read.toByteArray());
    }

    @Test
    public void wireFormatMatchesProtobuf() throws Exception {
        // Only four fields are set, which keeps the expected byte sequence short.
        TunnelSettings s = new TunnelSettings();
        s.setNetworkType(NetworkReachability.REACHABLE_UNKNOWN);
        s.setWeight(1.5);
        s.setTimeout(300);
        Backend b = new Backend();
        b.setEnabled(true);
        b.setUrl("a");
        b.setHost("b");
        s.addBackend(b);
        // backend (field 1, nested), network type -1 as a ten-byte varint, weight as a fixed64 double, timeout 300
        assertArrayEquals(new byte[]{
                0x0a, 0x08, 0x08, 0x01, 0x12, 0x01, 'a', 0x1a, 0x01, 'b',
                0x20, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0x01,
                0x29, 0, 0, 0, 0, 0, 0, (byte) 0xf8, 0x3f,
                0x38, (byte) 0xac, 0x02}, s.toByteArray());
    }
}
