/*
 * Checks DebugHelper's assertion helpers. When debug is off, a failed assertion returns false and
 * logs a SEVERE line. When debug is on, it throws AssertionError unless the assert callback
 * returns true, in which case it only returns false. Also checks how callers are named and that a
 * stack dump covers every thread. The debug flag and the callback are static, so tearDown resets
 * both after each test.
 */
package com.velledex.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class DebugHelperTest {
    /**
     * The library's user directory, under which the log file and the stack dump are written.
     */
    private static File userDir;

    @BeforeClass
    public static void setUp() throws Exception {
        userDir = LibrarySetup.init();
    }

    @After
    public void tearDown() {
        // Restores the static defaults so the outcome does not depend on the order the tests run
        // in.
        DebugHelper.setDebug(false);
        DebugHelper.setAssertCallback(null);
    }

    @Test
    public void aFailedAssertionLogsOutsideDebugAndThrowsInDebugUnlessTheCallbackTakesIt() throws Exception {
        assertTrue(DebugHelper.assertTrue(true, "never shown"));
        // The {} placeholders are filled from the trailing arguments.
        assertFalse(DebugHelper.assertTrue(false, "missing {} of {}", 2, 3));
        assertFalse(DebugHelper.assertEquals("a", "b"));
        // The same mobo-<name>.log.0 pattern as the app log, with nothing where the package name
        // goes.
        File log = new File(userDir, "logs/mobo-.log.0");
        // The line is written on the logging thread, so it is polled for.
        LibrarySetup.awaitText(log, "SEVERE DebugHelper (main) - ASSERTION");

        DebugHelper.setDebug(true);
        try {
            DebugHelper.assertTrue(false, "broken");
            throw new IllegalStateException("no AssertionError");
        } catch (AssertionError e) {
            // In debug mode the message is the text followed by " at " and the place the assertion
            // was made.
            assertTrue(e.getMessage(), e.getMessage().startsWith("broken at "));
        }
        String[] seen = new String[1];
        DebugHelper.setAssertCallback(e -> {
            seen[0] = e.getMessage();
            return true;
        });
        // A callback that returns true takes the failure instead of the throw, and the helper
        // still returns false.
        assertFalse(DebugHelper.assertTrue(false, "missing {} of {}", 2, 3));
        // The callback gets only the formatted text, without the " at " suffix.
        assertEquals("missing 2 of 3", seen[0]);
    }

    @Test
    public void namesCallersAndDumpsEveryThreadsStack() throws Exception {
        // getCaller(0) inside caller() names caller()'s own caller, the test method, followed by a
        // colon and more.
        assertTrue(caller().startsWith("DebugHelperTest.namesCallersAndDumpsEveryThreadsStack:"));
        // getCallers(1) gives a one-entry list with no colon suffix.
        assertEquals(Arrays.asList("DebugHelperTest.namesCallersAndDumpsEveryThreadsStack"), callers());
        File dump = new File(userDir, "stacks.txt");
        DebugHelper.dumpStackTraces(dump.getPath());
        String text = new String(Files.readAllBytes(dump.toPath()));
        // Each thread in the dump has a " name=" entry followed by its frames, indented two spaces
        // on the next lines.
        assertTrue(text.contains(" name=main\n  "));
        assertTrue(text.contains("DebugHelperTest.namesCallersAndDumpsEveryThreadsStack"));
    }

    /** The caller of this method, as DebugHelper sees it. */
    private static String caller() {
        return DebugHelper.getCaller(0);
    }

    private static java.util.List<String> callers() {
        return DebugHelper.getCallers(1);
    }
}
