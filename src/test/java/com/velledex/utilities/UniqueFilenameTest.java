/*
 * Checks that UniqueFilename keeps a free path as given and otherwise inserts a bracketed counter,
 * raising it until a path is unused. It throws once the counter limit is reached.
 */
package com.velledex.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velledex.utilities.exceptions.AlreadyExistsException;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class UniqueFilenameTest {
    @Test
    public void countsUpPastNamesThatExist() throws Exception {
        File dir = Files.createTempDirectory("unique.d").toFile();
        String report = new File(dir, "report.txt").getPath();
        // No file exists yet, so the path comes back unchanged.
        assertEquals(report, new UniqueFilename(report).toString());
        assertTrue(new File(report).createNewFile());
        // The counter goes before the extension.
        assertEquals(new File(dir, "report[1].txt").getPath(), new UniqueFilename(report).toString());
        // A directory also takes a name, so the counter moves on to 2.
        assertTrue(new File(dir, "report[1].txt").mkdir());
        assertEquals(new File(dir, "report[2].txt").getPath(), new UniqueFilename(report).toString());

        String notes = new File(dir, "notes").getPath();
        assertTrue(new File(notes).createNewFile());
        // Without an extension, the counter is appended at the end.
        assertEquals(notes + "[1]", new UniqueFilename(notes).toString());
    }

    @Test(expected = AlreadyExistsException.class)
    public void failsWhenTheCounterRunsOut() throws Exception {
        File dir = Files.createTempDirectory("unique").toFile();
        assertTrue(new File(dir, "a.txt").createNewFile());
        assertTrue(new File(dir, "a[1].txt").createNewFile());
        // With a limit of 2, and both the plain name and [1] taken, no candidate is left.
        new UniqueFilename(new File(dir, "a.txt").getPath(), 2);
    }
}
