/*
 * Obscures a string by XOR-ing its UTF-8 bytes with the key's UTF-8 bytes and Base64-encoding the
 * result; decode reverses both steps with the same key.
 */
package com.velledex.utilities;

public class StringXORer {

    public static String encode(String data, String key) {
        return ApacheCodecBase64.encodeBase64String(xorWithKey(
                data.getBytes(StringHelper.CHARSET_UTF_8), key.getBytes(StringHelper.CHARSET_UTF_8)));
    }

    public static String decode(String encodedData, String key) {
        return new String(xorWithKey(ApacheCodecBase64.decodeBase64(encodedData),
                key.getBytes(StringHelper.CHARSET_UTF_8)));
    }

    private static byte[] xorWithKey(byte[] data, byte[] key) {
        byte[] retByte = new byte[data.length];

        for (int i = 0; i < data.length; i++) {
            // Byte i is combined with key byte i mod key length, so the key repeats, and XOR-ing
            // twice restores the input.
            retByte[i] = ((byte) (data[i] ^ key[i % key.length]));
        }

        return retByte;
    }
}
