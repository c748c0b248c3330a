/*
 * Checks that MoboPaths reads each directory from its system property and returns an absolute path
 * with a trailing slash. Setting a value publishes it back to the property and creates the
 * directory, and a directory that cannot be used throws IllegalStateException when read. The
 * properties are set in setUp, before any MoboPaths value is read.
 */
package com.velledex.utilities.paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class MoboPathsTest {
    private static File base;

    @BeforeClass
    public static void setUp() throws Exception {
        base = Files.createTempDirectory("paths").toFile();
        // The user directory does not exist yet.
        System.setProperty(MoboPaths.USER_DIR_NAME, new File(base, "user").getPath());
        // BIN_DIR points at a directory that is never created.
        System.setProperty(MoboPaths.BIN_DIR_NAME, new File(base, "missing").getPath());
    }

    @Test
    public void looksUpEachDirectoryAndPublishesWhatIsSet() {
        // The path is made absolute and ends with a slash.
        assertEquals(new File(base, "user").getAbsolutePath() + "/", MoboPaths.USER_DIR.toString());
        // The missing bin directory from the property falls back to "./".
        assertEquals("./", MoboPaths.BIN_DIR.toString());

        File cache = new File(base, "cache");
        // Setting a value creates the directory and writes the absolute form to the system
        // property.
        MoboPaths.CACHE_DIR.setValue(cache.getPath());
        assertEquals(cache.getAbsolutePath() + "/", System.getProperty(MoboPaths.CACHE_DIR_NAME));
        assertEquals(cache.getAbsolutePath() + "/", MoboPaths.CACHE_DIR.getValue());
        assertTrue(cache.isDirectory());
        // An empty value is ignored, so the earlier directory stays.
        MoboPaths.CACHE_DIR.setValue("");
        assertEquals(cache.getAbsolutePath() + "/", MoboPaths.CACHE_DIR.toString());
    }

    @Test
    public void rejectsDirectoriesThatCannotServe() throws Exception {
        File file = new File(base, "plain-file");
        assertTrue(file.createNewFile());
        // A directory under a plain file cannot be created, so reading it throws.
        MoboPaths.USER_DIR.setValue(new File(file, "sub").getPath());
        try {
            MoboPaths.USER_DIR.getValue();
            throw new AssertionError("a user dir under a file");
        } catch (IllegalStateException expected) {
            // not writable
        }

        MoboPaths.BIN_DIR.setValue(new File(base, "no-bin").getPath());
        try {
            MoboPaths.BIN_DIR.getValue();
            throw new AssertionError("a bin dir that does not exist");
        } catch (IllegalStateException expected) {
            // a set value is kept as given, and checked when read
        }
    }
}
