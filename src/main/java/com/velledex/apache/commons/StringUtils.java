package com.velledex.apache.commons;

/** Apache Commons Lang's StringUtils under this tree's name, with Commons Codec's getBytesUtf8. */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
    public static byte[] getBytesUtf8(final String string) {
        return org.apache.commons.codec.binary.StringUtils.getBytesUtf8(string);
    }
}
