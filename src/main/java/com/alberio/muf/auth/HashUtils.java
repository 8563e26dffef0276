/*
 * Computes MD5 and CRC32 digests as lowercase hex strings, including an MD5 of the app's first
 * signing certificate. md5String and getSignatureMd5 turn their input into bytes and go through
 * md5Hex, which runs md5Bytes and then toHex. The checked exceptions these catch are printed or
 * logged, and the result becomes null or an empty string.
 */
package com.alberio.muf.auth;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import com.alberio.muf.Utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

public final class HashUtils {

    /**
     * Returns an empty string when the package lookup fails or no signature is listed. Otherwise
     * it returns the 32-character hex MD5 of the first signature's bytes.
     */
    public static String getSignatureMd5(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = Utils.getPackageName(context);
        String signatureMd5 = "";

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (packageInfo != null) {
                Signature[] signatures = packageInfo.signatures;
                if (signatures.length > 0) {
                    byte[] signatureBytes = signatures[0].toByteArray();
                    signatureMd5 = md5Hex(signatureBytes);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("MUF", "signed md5" + e);
        }

        return signatureMd5;
    }

    /**
     * A null input gives null. The string is hashed as UTF-8 bytes, and null is also returned if
     * that encoding is unavailable.
     */
    public static String md5String(String str) {
        String result = null;
        if (str == null) {
            result = str;
        } else {
            try {
                return md5Hex(str.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public static String md5Hex(byte[] bytes) {
        if (bytes == null) {
            return null;
        } else {
            byte[] digest = md5Bytes(bytes);
            return digest == null ? null : toHex(digest);
        }
    }

    /**
     * Returns null only when the MD5 algorithm is unavailable, and md5Hex passes that on as null.
     */
    private static byte[] md5Bytes(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(bytes);
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first, so the output is twice the
     * input length. For example, byte 0x3A gives "3a", and -1 gives "ff" because masking with 15
     * drops the sign-extended bits.
     */
    public static String toHex(byte[] bytes) {
        char[] hexDigits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        int index = 0;
        char[] hexChars = new char[bytes.length << 1];

        for (byte value : bytes) {
            hexChars[index++] = hexDigits[value >>> 4 & 15];
            hexChars[index++] = hexDigits[value & 15];
        }

        return new String(hexChars);
    }

    /**
     * Long.toHexString drops leading zeros, so the result has 1 to 8 characters, not a fixed
     * width; a CRC of 0x0000ABCD gives "abcd".
     */
    public static String crc32Hex(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        return Long.toHexString(crc.getValue());
    }

}
