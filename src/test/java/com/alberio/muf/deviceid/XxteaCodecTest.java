/*
 * Checks that APM's Xxtea and MUF's XxteaCodec agree: Xxtea.encrypt yields Base64 text that
 * XxteaCodec decrypts, XxteaCodec produces the identical text, and Xxtea.decrypt reads it once it
 * is decoded to raw bytes.
 */
package com.alberio.muf.deviceid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.util.Base64;

import com.alberio.apm.core.crypto.Xxtea;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XxteaCodecTest {

    private static final String KEY = "k3y-for-the-test";

    @Test
    public void apmAndMufCodecsReadEachOther() throws Exception {
        // The é is a two-byte character in UTF-8.
        String plain = "{\"code\":0,\"md5\":\"abc\",\"configuration\":\"é\"}";
        String fromApm = Xxtea.encrypt(plain, KEY);
        assertNotEquals(plain, fromApm);
        assertEquals(plain, XxteaCodec.decryptFromBase64(fromApm, KEY));

        String fromMuf = XxteaCodec.encryptToBase64(plain, KEY);
        assertEquals(fromApm, fromMuf);
        assertEquals(plain, Xxtea.decrypt(Base64.decode(fromMuf, Base64.NO_WRAP), KEY));
    }
}
