/*
 * Computes MD5 digests of bytes or strings, as raw bytes or as hex text through
 * Hex.encodeHexString. Strings are first encoded with StringUtils.getBytesUtf8. Each call gets a
 * new MessageDigest, so no digest state is kept between calls.
 */
package com.velledex.apache.commons;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtils {
    private static final String MD5 = "MD5";

    public static byte[] md5(final byte[] data) {
        return getDigest(MD5).digest(data);
    }

    public static byte[] md5(final String data) {
        return md5(StringUtils.getBytesUtf8(data));
    }

    public static String md5Hex(final byte[] data) {
        return Hex.encodeHexString(md5(data));
    }

    public static String md5Hex(final String data) {
        return Hex.encodeHexString(md5(data));
    }

    public static MessageDigest getDigest(final String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (final NoSuchAlgorithmException e) {
            // Turns the checked lookup failure into an unchecked one, so callers need no try
            // block.
            throw new IllegalArgumentException(e);
        }
    }
}
