package com.branovex.utils;

import androidx.annotation.NonNull;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hash helpers.
 */
public final class HashUtils {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private HashUtils() {
    }

    /**
     * @return the MD5 of the UTF-8 bytes of the text as 32 lower case hex digits; null is hashed
     * as the empty string
     */
    @NonNull
    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest((text != null ? text : "").getBytes(UTF_8));
            StringBuilder builder = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                builder.append(Character.forDigit((b >> 4) & 0xF, 16));
                builder.append(Character.forDigit(b & 0xF, 16));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5.
            throw new IllegalStateException("MD5 not available", e);
        }
    }
}
