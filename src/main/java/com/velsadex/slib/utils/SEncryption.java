/*
 * Hashes a string with MD5 and spells the 16-byte digest as 32 lower-case hex digits, two per
 * byte.
 */
package com.velsadex.slib.utils;

import java.security.MessageDigest;

public class SEncryption {
    /**
     * Lower-case hex MD5 of the UTF-8 bytes of s, e.g. "abc" gives
     * "900150983cd24fb0d6963f7d28e17f72".
     */
    public static String md5(String s) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] digest = md.digest(s.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // High nibble first; the & 0xf drops the sign bits that >> copies in, e.g. byte -97
            // (0x9f) >> 4 is -7, masked to 9.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
