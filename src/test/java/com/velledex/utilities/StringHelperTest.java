/*
 * Exercises StringHelper's formatting of sizes, durations, hex and Base64, its truncation,
 * splitting and set encoding, and StringXORer's encode and decode round trip. Each assert pins one
 * input to an exact output string, so these cases fix the rounding, separators and unit steps that
 * the helpers use.
 */
package com.velledex.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class StringHelperTest {
    /**
     * Unit names passed in by the caller, smallest first, stepping by 1000.
     */
    private static final String[] UNITS = { "B", "KB", "MB", "GB" };

    @BeforeClass
    public static void setUp() throws Exception {
        LibrarySetup.init();
    }

    @Test
    public void formatsSizesDurationsAndHex() {
        // 1536 is 1.5 × 1024, so formatBytesAsString steps by 1024 and drops trailing zeros.
        assertEquals("1.5KB", StringHelper.formatBytesAsString(1536));
        assertEquals("999B", StringHelper.formatBytesAsString(999));
        // The minus sign survives: -2 × 1024 × 1024 gives -2MB.
        assertEquals("-2MB", StringHelper.formatBytesAsString(-2L * 1024 * 1024));
        // With false, a plain value gets a lowercase suffix: 1,234,567 becomes 1.2m.
        assertEquals("1.2m", StringHelper.formatBytesOrValueAsString(1_234_567, false));
        // 2500 / 1000 = 2.5, shown with two decimals and a space before the unit. Zero is shown as
        // 0 KB rather than in bytes.
        assertEquals("2.50 KB", StringHelper.formatByteCountAsUnitString(2500, true, UNITS));
        assertEquals("0 KB", StringHelper.formatByteCountAsUnitString(0, true, UNITS));
        // Parsing reverses the 1000 step: 2.5 × 1000 × 1000 = 2,500,000. A unit that is not in the
        // list gives 0.
        assertEquals(2_500_000L, StringHelper.getByteCountFromUnitString("2.5 MB", UNITS));
        assertEquals(0L, StringHelper.getByteCountFromUnitString("2.5 PB", UNITS));
        // This variant steps by 1000. Three whole digits drop the decimal (123KB), while smaller
        // values keep one (1.5KB, 1.2MB).
        assertEquals("1.5KB", StringHelper.formatBytesAsUnitString(1500));
        assertEquals("123KB", StringHelper.formatBytesAsUnitString(123_456));
        assertEquals("1.2MB", StringHelper.formatBytesAsUnitString(1_234_567));
        // 3723004 ms is 1 h, 2 min, 3 s and 4 ms.
        assertEquals("01:02:03.004", StringHelper.formatDuration(3723004));
        // 90000 ms is 1.5 minutes, shown with two decimals.
        assertEquals("1.50 Minutes", StringHelper.durationToString(90_000));
        // Each byte becomes a 0x-prefixed uppercase pair with spaces between. A single byte gets
        // no prefix.
        assertEquals("0x0A 0xFF", StringHelper.toHexString(new byte[] { 10, -1 }));
        assertEquals("FF", StringHelper.toHexString((byte) -1));
        ByteBuffer buffer = ByteBuffer.wrap(new byte[] { 1, 2, 3 });
        buffer.position(1);
        // Only the bytes from the buffer's position onward are shown.
        assertEquals("0x02 0x03", StringHelper.toHexString(buffer));
        // Only bytes 2 and 3 of the array are encoded.
        assertEquals("AgM=", StringHelper.toBase64String(new byte[] { 1, 2, 3 }, 1, 3));
        assertEquals("WiFi (active): ipv4 and ipv6\nCell: ipv6\n", StringHelper.formatAddressFamilySupportString(true, true, false, true));
    }

    @Test
    public void truncatesSplitsAndCodesStrings() {
        // The result is 5 characters long, counting the ellipsis.
        assertEquals("abcd\u2026", StringHelper.truncate("abcdefgh", 5));
        // Two characters are kept at each end around the ellipsis, 5 in total.
        assertEquals("ab\u2026gh", StringHelper.truncateMiddle("abcdefgh", 5, 2));
        assertEquals("\u2026fgh", StringHelper.truncateFront("abcdefgh", 3));
        assertArrayEquals(new String[] { "a", "b" }, StringHelper.split("a,b", ","));
        try {
            // A string without the separator is an error, not a one-element array.
            StringHelper.split("ab", ",");
            throw new AssertionError("split without a separator");
        } catch (IllegalStateException expected) {
            // not in the string
        }
        // Each set holds commas, spaces, non-ASCII letters or percent signs, and must survive the
        // encode and decode round trip unchanged.
        for (Set<String> set : List.of(Set.of("a,b", "c d"), Set.of("Gr\u00fc\u00dfe", "na\u00efve,caf\u00e9"), Set.of("50%", "a%41b"))) {
            assertEquals(set, StringHelper.decodeStringSet(StringHelper.encodeStringSet(set)));
        }
        assertTrue(StringHelper.safeStringEquals(null, "", false) && StringHelper.stringIsEmpty(null));
        assertFalse(StringHelper.isAlphaNumeric("a-b"));
        // The result must be 1.24 within 0.0001.
        assertEquals(1.24, StringHelper.round(1.235, 2), 0.0001);

        // The key changes the text, and decoding with the same key restores it, non-ASCII letter
        // included.
        String encoded = StringXORer.encode("plain text \u00e9", "key");
        assertNotEquals("plain text \u00e9", encoded);
        assertEquals("plain text \u00e9", StringXORer.decode(encoded, "key"));
    }
}
