/*
 * Encrypts and decrypts text with XXTEA over 32-bit words, converting between strings, UTF-8
 * bytes, little-endian int arrays and Base64 text. Encryption appends the plain byte count as an
 * extra word before enciphering. Decryption reads that word back to drop the zero padding. The key
 * is the password's UTF-8 bytes packed into words and zero-padded to four words; any words past
 * the fourth are ignored.
 */
package com.alberio.muf.deviceid;

import android.util.Base64;

/**
 * Corrected Block TEA (XXTEA)
 *
 */
public final class XxteaCodec {

    private static final String TAG = "MUF";
    private static final String CHARSET = "utf-8";

    //class can not be instantiated
    private XxteaCodec(){
    }

    /**
     * Returns null for null input or on any failure; the Base64 output contains no line breaks.
     */
    public static String encryptToBase64(String content, String password) {

        if(content != null && password != null) {
            try {
                final byte[] data = content.getBytes(CHARSET);
                final byte[] pass = password.getBytes(CHARSET);
                final byte[] result = encryptBytes(data, pass);
                return Base64.encodeToString(result, Base64.NO_WRAP);
            } catch (Throwable e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Unlike encryptToBase64, errors propagate; malformed Base64 makes Base64.decode throw
     * IllegalArgumentException.
     */
    public static String decryptFromBase64(String base64Content, String password) throws Exception {
        if(base64Content != null && password != null) {
            final byte[] data = Base64.decode(base64Content, Base64.NO_WRAP);
            final byte[] pass = password.getBytes(CHARSET);
            final byte[] result = decryptBytes(data, pass);
            return new String(result, CHARSET);
        } else {
            return null;
        }
    }

    public static String decryptBytes(byte[] bytesData, String password) throws Exception {
        if (bytesData != null && password != null) {
            final byte[] pass = password.getBytes(CHARSET);
            final byte[] stringBytes = decryptBytes(bytesData, pass);
            return new String(stringBytes, CHARSET);
        } else {
            return null;
        }
    }

    /**
     * Empty content returns the same empty array; otherwise 5 bytes become 2 data words plus a
     * length word of 5, so the cipher always gets at least two words.
     */
    private static byte[] encryptBytes(byte[] content, byte[] password) {
        if (content.length == 0) {
            return content;
        }
        int[] v = bytesToInts(content, true);
        int[] k = bytesToInts(password, false);
        return intsToBytes(xteaEncrypt(v, k), false);
    }

    /**
     * No length word is added here, because the last decrypted word already holds the real byte
     * count.
     */
    private static byte[] decryptBytes(byte[] content, byte[] password) {
        if (content.length == 0) {
            return content;
        }
        int[] v = bytesToInts(content, false);
        int[] k = bytesToInts(password, false);
        return intsToBytes(xteaDecrypt(v, k), true);
    }

    /**
     * Works in place on v and returns it, leaving fewer than two words unchanged. For n words
     * there are q = 6 + 52/n rounds, so 3 words give 6 + 17 = 23, and sum wraps on int overflow.
     */
    private static int[] xteaEncrypt(int[] v, int[] k) {
        int num = v.length-1;
        if(num <= 0) {
            return v;
        }
        if(k.length<4) {
            int[] newK = new int[4];
            System.arraycopy(k, 0, newK, 0, k.length);
            k = newK;
        }
        int y, z , delta = 0x9e3779b9, sum,e;
        int p,q;
        z = v[num];
        q = 6 + 52/(num+1);
        sum = 0;
        while(q-- > 0) {
            sum += delta;
            e = (sum >>> 2) & 3;
            for(p=0; p<num; p++) {
                y = v[p+1];
                // p & 3 ^ e always falls in 0..3, so only k[0] to k[3] are ever read.
                z = v[p] += (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
            }
            y = v[0];
            // After the loop p equals num, so the last word uses key index num & 3 ^ e.
            z = v[num] += (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
        }
        return v;
    }

    public static int[] xteaDecrypt(int[] v, int[] k) {
        int num = v.length-1;
        if(num <= 0) {
            return v;
        }
        if(k.length<4) {
            int[] newK = new int[4];
            System.arraycopy(k, 0, newK, 0, k.length);
            k = newK;
        }
        int y, z , delta = 0x9e3779b9, sum,e;
        int p,q;
        y = v[0];

        q = 6 + 52/(num+1);
        // sum starts at q * delta (wrapping in int) and drops by delta each round, so the loop
        // reaches zero after exactly the q rounds that encryption used.
        sum = q * delta;
        while(sum != 0) {
            e = (sum >>> 2) & 3;
            for(p=num; p>0; p--) {
                z = v[p-1];
                y = v[p] -= (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
            }
            z = v[num];
            // p is 0 after the loop, which matches the key index encryption used for the first
            // word.
            y = v[0] -= (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
            sum -= delta;
        }
        return v;
    }

    private static int[] bytesToInts(byte[] data, boolean flag) {
        // Rounds the byte count up to whole words: 5 bytes give 2, and 8 give 2; flag adds one
        // more word holding the byte count.
        int n = (((data.length & 3) == 0) ? (data.length >>> 2) : ((data.length >>> 2) + 1));
        int[] result;
        if (flag) {
            result = new int[n + 1];
            result[n] = data.length;
        } else {
            result = new int[n];
        }
        final int len = data.length;
        for (int i = 0; i < len; ++i) {
            // Byte i goes into word i/4 at bit 8*(i%4); masking with 0xff stops negative bytes
            // from sign-extending over the other bytes.
            result[i >>> 2] |= (0x000000ff & data[i]) << ((i & 3) << 3);
        }
        return result;
    }

    private static byte[] intsToBytes(int[] data, boolean flag) {
        int n = data.length << 2;
        if (flag) {
            // With flag the last word is taken as the byte count: "hello" decrypts to 3 words, and
            // the count 5 keeps only the first five of the 12 bytes; a count larger than the byte
            // size gives null.
            int m = data[data.length - 1];
            if (m > n) {
                return null;
            } else {
                n = m;
            }
        }
        byte[] result = new byte[n];
        for (int i = 0; i < n; ++i) {
            result[i] = (byte) ((data[i >>> 2] >>> ((i & 3) << 3)) & 0xff);
        }
        return result;
    }
}
