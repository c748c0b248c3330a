/*
 * Checks LogLevel's parsing from names and from numeric strings together with its fallbacks, its
 * threshold test, the mapping to java.util.logging levels, and
 * LogStringHelper.splitByWholeSeparator. LibrarySetup.init runs once before any test in the class.
 */
package com.velledex.logger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velledex.utilities.LibrarySetup;
import com.velledex.utilities.logging.CommonJavaLoggingController;

import java.util.logging.Level;

import org.junit.BeforeClass;
import org.junit.Test;

public class LogLevelTest {
    @BeforeClass
    public static void setUp() throws Exception {
        LibrarySetup.init();
    }

    @Test
    public void parsesWordsAndIntsAndFallsBackToWarn() {
        assertEquals(LogLevel.DEBUG, LogLevel.fromString("DEBUG"));
        // Name parsing is case-sensitive: "debug" is not recognised and falls back to WARN, just
        // as null does.
        assertEquals(LogLevel.WARN, LogLevel.fromString("debug"));
        assertEquals(LogLevel.WARN, LogLevel.fromString(null));
        assertEquals(LogLevel.TRACE, LogLevel.fromIntString("6"));
        // A name given where a number is expected yields the supplied default, INFO.
        assertEquals(LogLevel.INFO, LogLevel.fromIntString("TRACE", LogLevel.INFO));
        // An out-of-range number yields WARN rather than the supplied default INFO.
        assertEquals(LogLevel.WARN, LogLevel.fromIntString("9", LogLevel.INFO));
        // ERROR is numbered 2. An unknown name falls back to the default INFO, whose number is 4,
        // and null maps to 3, WARN's number.
        assertEquals("2", LogLevel.toIntString("ERROR", LogLevel.INFO));
        assertEquals("4", LogLevel.toIntString("bogus", LogLevel.INFO));
        assertEquals(3, LogLevel.toInt(null));
        // A WARN threshold enables the more severe ERROR but not INFO.
        assertTrue(LogLevel.WARN.isEnabled(LogLevel.ERROR));
        assertFalse(LogLevel.WARN.isEnabled(LogLevel.INFO));
    }

    @Test
    public void convertsToJdkLevels() {
        assertEquals(Level.FINEST, CommonJavaLoggingController.toJdkLogLevel(LogLevel.TRACE));
        assertEquals(Level.FINE, CommonJavaLoggingController.toJdkLogLevel(LogLevel.DEBUG));
        assertEquals(Level.WARNING, CommonJavaLoggingController.toJdkLogLevel(LogLevel.WARN));
        assertEquals(Level.SEVERE, CommonJavaLoggingController.toJdkLogLevel(LogLevel.FATAL));
        assertEquals(Level.OFF, CommonJavaLoggingController.toJdkLogLevel(LogLevel.OFF));
        // A null level maps to INFO.
        assertEquals(Level.INFO, CommonJavaLoggingController.toJdkLogLevel(null));
    }

    @Test
    public void splitsOnWholeSeparatorsOrWhitespace() {
        // The three-character separator is matched as a whole, not as separate characters, and -1
        // places no limit on the parts.
        assertArrayEquals(new String[] { "ab", "cd", "ef" }, LogStringHelper.splitByWholeSeparator("ab-!-cd-!-ef", "-!-", -1));
        // With max 0 and no flag, the empty token between the two adjacent separators is dropped.
        assertArrayEquals(new String[] { "ab", "cd" }, LogStringHelper.splitByWholeSeparator("ab::cd", ":", 0));
        // The trailing true keeps that empty token, giving three parts.
        assertArrayEquals(new String[] { "ab", "", "cd" }, LogStringHelper.splitByWholeSeparator("ab::cd", ":", 0, true));
        // A max of 2 stops splitting after the first separator, so the rest stays whole.
        assertArrayEquals(new String[] { "a", "b:c" }, LogStringHelper.splitByWholeSeparator("a:b:c", ":", 2));
        // A trailing separator still yields a trailing empty string even without the flag, unlike
        // the adjacent case above.
        assertArrayEquals(new String[] { "ab", "" }, LogStringHelper.splitByWholeSeparator("ab:", ":", -1));
        // A null separator splits on runs of whitespace and ignores the leading spaces.
        assertArrayEquals(new String[] { "ab", "de", "fg" }, LogStringHelper.splitByWholeSeparator("  ab   de fg", null, -1));
        // An empty separator also means whitespace. With max 2, "de fg" stays joined.
        assertArrayEquals(new String[] { "ab", "de fg" }, LogStringHelper.splitByWholeSeparator("ab de fg", "", 2));
        // Empty input gives an empty array, while null input gives null.
        assertArrayEquals(new String[0], LogStringHelper.splitByWholeSeparator("", ":", -1));
        assertNull(LogStringHelper.splitByWholeSeparator(null, ":", -1));
    }
}
