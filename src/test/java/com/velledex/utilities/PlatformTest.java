/*
 * Checks how Platform reports the operating system it was given, which OS families each value
 * counts as, and how the packet-tunnel and J2ObjC flags change later answers. One test runs steps
 * in a fixed order against Platform's static state, so each call to setOs replaces the OS that the
 * asserts after it read.
 */
package com.velledex.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlatformTest {
    @Test
    public void tellsTheOsAndItsFamilies() {
        // The check for a missing OS runs only when the ANDROID environment variable is absent,
        // and it must come before the first setOs call in this test.
        if (System.getenv("ANDROID") == null) {
            try {
                Platform.getOSName();
                throw new AssertionError("a name without an OS");
            } catch (IllegalStateException expected) {
                // no OS set yet
            }
        }
        Platform.setOs(Platform.OS.ANDROID);
        assertFalse(Platform.isApple());
        try {
            Platform.setPacketTunnel();
            throw new AssertionError("a packet tunnel outside Apple");
        } catch (IllegalStateException expected) {
            // only iOS and macOS run one
        }

        // MAC_CATALYST belongs to both the MAC_ANY and IOS_ANY families. After setPacketTunnel it
        // still counts as Apple but no longer as an Apple UI.
        Platform.setOs(Platform.OS.MAC_CATALYST);
        assertEquals("MAC_CATALYST", Platform.getOSName());
        assertTrue(Platform.isOS(Platform.OS.MAC_ANY) && Platform.isOS(Platform.OS.IOS_ANY));
        assertTrue(Platform.isAppleUI());
        Platform.setPacketTunnel();
        assertTrue(Platform.isApple() && !Platform.isAppleUI());

        Platform.setOs(Platform.OS.MAC_OS);
        assertFalse(Platform.isOS(Platform.OS.IOS_ANY));
    }

    @Test
    public void marksJ2ObjcForOtherThreadsToo() {
        // The flag is also written to the process-wide system properties, so code on other threads
        // can read it as the string "true".
        Platform.setJ2Objc();
        assertTrue(Platform.isJ2Objc());
        assertEquals("true", System.getProperty("environment.j2objc"));
    }
}
