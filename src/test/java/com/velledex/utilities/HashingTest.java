/*
 * Checks that the bundled hex, MD5 and Base64 helpers agree with each other and with fixed values.
 * Also checks the HMAC wrapper: it rejects input before init, update followed by doFinal gives the
 * same result as one doFinal over the whole message, and reset discards pending input.
 */
package com.velledex.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.velledex.apache.commons.DigestUtils;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class HashingTest {
    @Test
    public void hashesAndEncodesAsHexAndBase64() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", DigestUtils.md5Hex("abc"));
        // The String overload hashes the UTF-8 bytes, so both paths must give the same hex.
        assertEquals(DigestUtils.md5Hex("abc".getBytes(StandardCharsets.UTF_8)), ApacheDigestUtils.encodeHexString(ApacheDigestUtils.md5("abc")));
        // Empty input still gives a full digest.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", ApacheDigestUtils.encodeHexString(ApacheDigestUtils.md5(new byte[0])));
        assertEquals("aGVsbG8gd29ybGQ=", ApacheCodecBase64.encodeBase64String("hello world".getBytes(StandardCharsets.UTF_8)));
        assertArrayEquals("hello world".getBytes(StandardCharsets.UTF_8), ApacheCodecBase64.decodeBase64("aGVsbG8gd29ybGQ="));
    }

    @Test
    public void signsWithHmacAndResetsAfterEachResult() throws Exception {
        MessageAuthenticationCodeWrapperAPI mac = new DefaultMessageAuthenticationCodeWrapper();
        try {
            // Input before init throws IllegalStateException.
            mac.update(new byte[1]);
            throw new AssertionError("used before init");
        } catch (IllegalStateException expected) {
            // init comes first
        }
        mac.init(new MessageAuthenticationCodeWrapperAPI.Key("Jefe".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String expected = "5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843"; // RFC 4231, case 2
        // Split across update and doFinal, the message must give the same MAC as when passed
        // whole.
        mac.update("what do ya want ".getBytes(StandardCharsets.UTF_8));
        assertEquals(expected, ApacheDigestUtils.encodeHexString(mac.doFinal("for nothing?".getBytes(StandardCharsets.UTF_8))));
        mac.update("something else".getBytes(StandardCharsets.UTF_8));
        // reset discards "something else", so the next doFinal covers only its own argument and
        // gives the same MAC.
        mac.reset();
        assertEquals(expected, ApacheDigestUtils.encodeHexString(mac.doFinal("what do ya want for nothing?".getBytes(StandardCharsets.UTF_8))));
    }
}
