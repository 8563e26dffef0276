/*
 * Encrypts and decrypts UTF-8 strings with the XXTEA block cipher, working on little-endian 32-bit
 * words. encrypt packs the text into ints with its byte length appended as an extra word, runs the
 * rounds in place and Base64-encodes the result. decrypt takes the raw cipher bytes, reverses the
 * rounds and uses that trailing length word to drop the padding. Key bytes are packed the same way
 * but without a length word.
 */
package com.alberio.apm.core.crypto;

import android.util.Base64;

public final class Xxtea {

    private static final String CHARSET_NAME = "utf-8";

    private Xxtea() {
    }

    public static String encrypt(String str, String key) {
        if (str == null || key == null) {
            return null;
        }
        try {
            byte[] bytes = str.getBytes(CHARSET_NAME);
            byte[] keys = key.getBytes(CHARSET_NAME);
            // An empty string skips the cipher, so it encrypts to an empty Base64 string.
            byte[] crypt = (bytes.length == 0) ? bytes : encryptBytes(bytes, keys);
            return Base64.encodeToString(crypt, Base64.NO_WRAP);
        } catch (Throwable e) {
            return null;
        }
    }

    private static String decryptBase64(String str, String key) throws Exception {
        if (str == null || key == null) {
            return null;
        }
        byte[] bytes = decryptBytes(Base64.decode(str, Base64.NO_WRAP), key.getBytes(CHARSET_NAME));
        return new String(bytes, CHARSET_NAME);
    }

    /**
     * Expects raw ciphertext as produced before Base64 encoding: a multiple of four bytes whose
     * last word is the encrypted length.
     */
    public static String decrypt(byte[] bytes, String key) throws Exception {
        if (bytes == null || key == null) {
            return null;
        }
        byte[] decrypt = decryptBytes(bytes, key.getBytes(CHARSET_NAME));
        return new String(decrypt, CHARSET_NAME);
    }

    private static byte[] encryptBytes(byte[] bytes, byte[] key) {
        if (bytes.length == 0) {
            return bytes;
        }
        // Five plaintext bytes become three ints: two data words plus the length word 5.
        return toByteArray(encryptBlock(toIntArray(bytes, true), toIntArray(key, false)), false);
    }

    private static byte[] decryptBytes(byte[] bytes, byte[] key) {
        if (bytes.length == 0) {
            return bytes;
        }
        return toByteArray(decryptBlock(toIntArray(bytes, false), toIntArray(key, false)), true);
    }

    private static int[] encryptBlock(int[] v, int[] k) {
        int n = v.length - 1;
        if (n <= 0) {
            return v;
        }
        // Short keys are zero-padded to four words; longer keys keep every word, but the index p &
        // 3 ^ e only reaches 0 to 3, so only the first 16 key bytes matter.
        if (k.length < 4) {
            int[] key = new int[4];
            System.arraycopy(k, 0, key, 0, k.length);
            k = key;
        }
        int z = v[n];
        int y;
        // XXTEA delta 0x9E3779B9
        int delta = -1640531527;
        int sum = 0;
        // Fewer rounds for bigger blocks: with three words n is 2 and q is 6 + 17 = 23.
        int q = 6 + 52 / (n + 1);
        while (q-- > 0) {
            sum += delta;
            int z2;
            int e = sum >>> 2 & 3;
            int p;
            for (p = 0; p < n; p++) {
                y = v[p + 1];
                z2 = (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4);
                z2 ^= (sum ^ y) + (k[p & 3 ^ e] ^ z);
                z = v[p] += z2;
            }
            y = v[0];
            z2 = (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4);
            z2 ^= (sum ^ y) + (k[p & 3 ^ e] ^ z);
            z = v[n] += z2;
        }
        return v;
    }

    private static int[] decryptBlock(int[] v, int[] k) {
        int n = v.length - 1;
        if (n <= 0) {
            return v;
        }
        if (k.length < 4) {
            int[] key = new int[4];
            System.arraycopy(k, 0, key, 0, k.length);
            k = key;
        }
        int z;
        int y = v[0];
        // XXTEA delta 0x9E3779B9
        int delta = -1640531527;
        // Starts from the final encryption sum; the int multiply wraps just as the repeated
        // additions did, so q subtractions of delta bring sum back to exactly zero and end the
        // loop.
        int sum = (6 + 52 / (n + 1)) * delta;
        while (sum != 0) {
            int z2;
            int e = sum >>> 2 & 3;
            int p;
            for (p = n; p > 0; p--) {
                z = v[p - 1];
                z2 = (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4);
                z2 ^= (sum ^ y) + (k[p & 3 ^ e] ^ z);
                y = v[p] -= z2;
            }
            z = v[n];
            z2 = (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4);
            z2 ^= (sum ^ y) + (k[p & 3 ^ e] ^ z);
            y = v[p] -= z2;
            sum -= delta;
        }
        return v;
    }

    private static int[] toIntArray(byte[] v, boolean addLength) {
        // Rounds up to whole words, so 5 bytes give len 2.
        int len = (v.length & 3) == 0 ? (v.length >>> 2) : ((v.length >>> 2) + 1);
        int[] intArray;
        if (addLength) {
            intArray = new int[len + 1];
            intArray[len] = v.length;
        } else {
            intArray = new int[len];
        }
        int n = v.length;
        for (int i = 0; i < n; i++) {
            // Byte i goes into word i / 4 at bit offset 8 * (i % 4), so bytes 01 02 03 04 form
            // 0x04030201.
            intArray[i >>> 2] |= (0xff & v[i]) << ((i & 3) << 3);
        }
        return intArray;
    }

    private static byte[] toByteArray(int[] v, boolean includeLength) {
        int n = v.length << 2;
        if (includeLength) {
            // The trailing word holds the original byte count; if it exceeds what the words can
            // hold the method returns null instead of reading past the array.
            int m = v[v.length - 1];
            if (m > n) {
                return null;
            }
            n = m;
        }
        byte[] byteArray = new byte[n];
        for (int i = 0; i < n; i++) {
            byteArray[i] = (byte) ((v[i >>> 2] >>> ((i & 3) << 3)) & 0xff);
        }
        return byteArray;
    }

}
