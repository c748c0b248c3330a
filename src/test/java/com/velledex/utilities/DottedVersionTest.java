/*
 * Checks how DottedVersion compares and parses. Parts are compared as numbers, left to right. When
 * all shared parts are equal, the version with more parts is newer, and leading zeros do not
 * count. Empty parts parse as 0; a bad part makes the strict constructor throw, while the lenient
 * one drops it. A DottedVersion is equal to the List<Integer> of its parts.
 */
package com.velledex.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.ParseException;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class DottedVersionTest {
    @BeforeClass
    public static void setUp() throws Exception {
        LibrarySetup.init();
    }

    @Test
    public void comparesPartByPartAndALongerVersionWinsATie() throws Exception {
        // 10 beats 9 numerically, though "9" sorts after "10" as text.
        assertTrue(new DottedVersion("1.2.10").isNewer(new DottedVersion("1.2.9")));
        // The second part decides (2 < 10) before the third part is looked at.
        assertFalse(new DottedVersion("1.2.9").isNewer(new DottedVersion("1.10")));
        // Shared parts are equal, so the extra part decides, even though it is 0.
        assertTrue(new DottedVersion("1.2.0").isNewer(new DottedVersion("1.2")));
        assertFalse(new DottedVersion("1.2").isNewer(new DottedVersion("1.2.0")));
        // 048 and 48 are both 48, so neither version is newer.
        assertFalse(new DottedVersion("1.048").isNewer(new DottedVersion("1.48")));
    }

    @Test
    public void parsesEmptyPartsAsZeroAndRejectsOrDropsBadOnes() throws Exception {
        assertEquals(List.of(1, 0, 3), new DottedVersion("1..3"));
        // The false flag turns off strict parsing: "x" is dropped instead of rejected.
        assertEquals("1.3", new DottedVersion("1.x.3", false).toString());
        try {
            new DottedVersion("1.x.3");
            throw new AssertionError("a bad part was accepted");
        } catch (ParseException e) {
            // The offset is the index of the bad part (x is part 1), not its character position,
            // which is 2.
            assertEquals(1, e.getErrorOffset());
        }
    }
}
