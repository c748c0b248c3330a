/*
 * Checks that MoboLogger writes through its logging thread to a rolling file and echoes to the
 * console. Loggers obey a global level, a per-logger level and a default that resetLogging
 * applies. The first test swaps System.out to capture console text, and each test waits for the
 * file because writes happen asynchronously.
 */
package com.velledex.utilities.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velledex.logger.LogLevel;
import com.velledex.utilities.LibrarySetup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;

public class MoboLoggerTest {
    /**
     * The rolling log file is inside the temporary user directory that LibrarySetup creates.
     */
    private static File log;

    @BeforeClass
    public static void setUp() throws Exception {
        log = new File(LibrarySetup.init(), "logs/mobo-.log.0");
    }

    @Test
    public void logsInOrderToTheRollingFileAndTheConsoleAtEachLoggersLevel() throws Exception {
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(console, true, "UTF-8"));
        try {
            // WARN is set for all loggers before these two are created.
            MoboLogger.INSTANCE.setLogLevel(LogLevel.WARN);
            Logger first = MoboLogger.INSTANCE.getLogger("first");
            Logger second = MoboLogger.INSTANCE.getLogger("second");
            // This line comes before first is raised to DEBUG, so it is dropped.
            first.debug("hidden at the default WARN");
            MoboLogger.INSTANCE.setLogLevel("first", LogLevel.DEBUG);
            for (int i = 0; i < 50; i++) first.debug("line {}", i);
            second.debug("hidden");
            second.warn("shown {} and {}", "a", "b");
            // File writes happen on the logging thread. Waiting for the last message makes the
            // earlier lines safe to read.
            LibrarySetup.awaitText(log, "shown a and b");
        } finally {
            // Restores the real console even when an assert fails.
            System.setOut(out);
        }
        // Only lines naming these two loggers count, so output from other tests or the library is
        // ignored.
        List<String> lines = Files.readAllLines(log.toPath()).stream().filter(l -> l.matches(".* (first|second) .*")).collect(Collectors.toList());
        // 50 debug lines plus one warning. Nothing marked hidden is counted.
        assertEquals(51, lines.size());
        // The file uses java.util.logging level names, FINE and WARNING, then the thread name. The
        // {} placeholders are filled in.
        for (int i = 0; i < 50; i++) assertTrue(lines.get(i), lines.get(i).endsWith(" FINE first (main) - line " + i));
        assertTrue(lines.get(50).endsWith(" WARNING second (main) - shown a and b"));
        String printed = console.toString("UTF-8");
        // The console uses SLF4J-style names such as WARN and DEBUG.
        assertTrue(printed.contains("WARN: second shown a and b"));
        assertTrue(printed.contains("DEBUG: first line 49"));
        assertFalse(printed.contains("hidden"));
    }

    @Test
    public void writesAnErrorsStackTraceAfterItsMessageAndFillsInParameters() throws Exception {
        MoboLogger.INSTANCE.getLogger("third").error("failed", new IllegalStateException("the cause"));
        // A java.util.logging logger with the same name uses {0} placeholders, and the file must
        // show them filled in.
        java.util.logging.Logger.getLogger("third").log(java.util.logging.Level.SEVERE, "{0} of {1}", new Object[] { "one", 2 });
        LibrarySetup.awaitText(log, "the cause");
        LibrarySetup.awaitText(log, "one of 2");
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        // The stack trace starts on the line after the message, and its first frame is in this
        // test class.
        assertTrue(text, text.contains(" third (main) - failed\njava.lang.IllegalStateException: the cause\n\tat " + getClass().getName()));
    }

    @Test
    public void setsTheLevelOfAllLoggersAndOfNewOnes() throws Exception {
        // Created before the level change, to show that existing loggers follow it.
        Logger old = MoboLogger.INSTANCE.getLogger("old");
        MoboLogger.INSTANCE.setLogLevel(LogLevel.ERROR);
        Logger created = MoboLogger.INSTANCE.getLogger("created");
        assertFalse(old.isWarnEnabled() || created.isWarnEnabled());
        assertTrue(old.isErrorEnabled() && created.isErrorEnabled());
        assertEquals(LogLevel.ERROR, MoboLogger.INSTANCE.getLogLevel());
        // The new default reaches existing loggers only through resetLogging.
        MoboLogger.INSTANCE.setDefaultLevel(LogLevel.TRACE);
        MoboLogger.INSTANCE.resetLogging();
        assertTrue(old.isTraceEnabled());
        try {
            MoboLogger.INSTANCE.setLogLevel("never created", LogLevel.INFO);
            throw new AssertionError("an unknown logger was accepted");
        } catch (IllegalStateException expected) {
            // only loggers made through getLogger have a level
        }
    }
}
