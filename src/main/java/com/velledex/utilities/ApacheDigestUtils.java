package com.velledex.utilities;

import com.velledex.apache.commons.DigestUtils;
import com.velledex.apache.commons.Hex;

/** The tree's DigestUtils, with lower-case hex encoding. */
public class ApacheDigestUtils extends DigestUtils {
    public static String encodeHexString(final byte[] data) {
        return Hex.encodeHexString(data);
    }
}
