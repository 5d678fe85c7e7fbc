// Stand-in for the XAOP utility library's MD5Utils (MessageDigest).
package com.xuexiang.xaop.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Stand-in for the XAOP library's MD5Utils: lower-case hex MD5 of the UTF-8 bytes (null on failure). */
public class MD5Utils {
    public static String encode(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
