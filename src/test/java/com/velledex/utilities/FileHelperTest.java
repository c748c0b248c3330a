/*
 * Tests FileHelper on a temporary folder: MD5 of a file, copying with and without keeping a newer
 * target, copying files that match a pattern, rotating numbered logs, deleting folder contents,
 * and name helpers. The app-folder methods read from the bin folder first and fall back to the
 * library's user folder; writes go to bin. setUp points the bin property at a temporary folder.
 * The tests share that folder, so each works in its own subfolder.
 */
package com.velledex.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.file.DefaultDirectoryReaderFactory;
import com.velledex.utilities.paths.MoboPaths;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class FileHelperTest {
    private static File dir, bin, user;

    @BeforeClass
    public static void setUp() throws Exception {
        user = LibrarySetup.init();
        dir = Files.createTempDirectory("files").toFile();
        bin = new File(dir, "bin");
        assertTrue(bin.mkdir());
        // FileHelper finds the bin folder through this system property, so it must be set before
        // any app-folder call.
        System.setProperty(MoboPaths.BIN_DIR_NAME, bin.getPath());
    }

    private static File write(File file, String text) throws IOException {
        // Creates parent folders so tests can write nested paths in one step.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void hashesCopiesAndRotatesFiles() throws Exception {
        File source = write(new File(dir, "copy/a.txt"), "abc");
        assertEquals("900150983cd24fb0d6963f7d28e17f72", FileHelper.getMD5(source.getPath()));
        // A missing file gives null rather than an exception.
        assertNull(FileHelper.getMD5(new File(dir, "none").getPath()));

        File target = new File(dir, "copy/b.txt");
        // With these flags the copy also takes the source's modification time, as the next check
        // shows.
        FileHelper.copyFile(source, target, false, true);
        assertEquals("abc", read(target));
        assertEquals(source.lastModified(), target.lastModified());
        write(target, "newer");
        // The target is now 10 s newer than the source, and the true-flag copy leaves it alone.
        assertTrue(target.setLastModified(source.lastModified() + 10000));
        FileHelper.copyFile(source, target, true);
        assertEquals("newer", read(target));

        File out = new File(dir, "out");
        assertTrue(out.mkdir());
        write(new File(dir, "copy/c.log"), "log");
        // Only a.txt and b.txt match the pattern; c.log is skipped, and the return value is the
        // count copied.
        assertEquals(2, FileHelper.copyFiles(new File(dir, "copy").getPath(), ".*\\.txt", out.getPath()));
        // File.list has no set order, so the names are sorted before comparing.
        assertArrayEquals(new String[] { "a.txt", "b.txt" }, new java.util.TreeSet<>(java.util.Arrays.asList(out.list())).toArray());

        File log = write(new File(dir, "rotate/app.log"), "0");
        write(new File(dir, "rotate/app.log.1"), "1");
        write(new File(dir, "rotate/app.log.2"), "2");
        // With a limit of 2, each file moves up one slot: .1 goes to .2 (the old "2" is dropped),
        // the base file goes to .1, and the base name is left free. The return value is 2.
        assertEquals(2, FileHelper.rotateFiles(log.getPath(), 2));
        assertFalse(log.exists());
        assertEquals("0", read(new File(dir, "rotate/app.log.1")));
        assertEquals("1", read(new File(dir, "rotate/app.log.2")));
    }

    @Test
    public void deletesFolderContentsDepthFirst() throws Exception {
        File folder = new File(dir, "delete");
        write(new File(folder, "a"), "a");
        write(new File(folder, "sub/b"), "b");
        write(new File(folder, "sub/deeper/c"), "c");
        // Counts the three files only, at every depth; with false the folder itself stays.
        assertEquals(3, FileHelper.deleteFolderContents(folder.getPath(), false, new DefaultDirectoryReaderFactory()));
        assertArrayEquals(new String[0], folder.list());
        // With true the now-empty folder is removed too, and 0 files are counted.
        assertEquals(0, FileHelper.deleteFolderContents(folder.getPath(), true, new DefaultDirectoryReaderFactory()));
        assertFalse(folder.exists());
        // A folder that no longer exists gives 0, whereas a plain file throws NotFoundException.
        assertEquals(0, FileHelper.deleteFolderContents(folder.getPath(), true, new DefaultDirectoryReaderFactory()));
        try {
            FileHelper.deleteFolderContents(write(new File(dir, "plain"), "x").getPath(), false, new DefaultDirectoryReaderFactory());
            throw new AssertionError("a file emptied as a folder");
        } catch (NotFoundException expected) {
            // not a folder
        }
    }

    @Test
    public void readsAndWritesTheAppDirectoriesBinFirst() throws Exception {
        File written = FileHelper.writeFileToAppDir("conf/app.yml", "bin".getBytes(StandardCharsets.UTF_8));
        // Writes always land in the bin folder.
        assertEquals(new File(bin, "conf/app.yml").getAbsolutePath(), written.getAbsolutePath());
        write(new File(user, "conf/app.yml"), "user");
        write(new File(user, "only-user.yml"), "user only");
        // The file exists in both folders, and the bin copy wins.
        assertEquals("bin", new String(FileHelper.readFileFromAppDir("conf/app.yml"), StandardCharsets.UTF_8));
        // Found only in the user folder, so that folder is used.
        assertEquals("user only", FileHelper.readAppDirFileToString("only-user.yml", StandardCharsets.UTF_8));
        assertTrue(FileHelper.fileExistsInAppDir("only-user.yml"));
        // The time comes from the same bin copy that reads return.
        assertEquals(written.lastModified(), FileHelper.getFileLastModifiedInAppDir("conf/app.yml"));
        try {
            FileHelper.readFileFromAppDir("missing.yml");
            throw new AssertionError("a missing file was read");
        } catch (NotFoundException expected) {
            // in neither directory
        }
    }

    @Test
    public void grepsLinesAndTellsNamesAndLineSeparators() throws Exception {
        // Only lines matching the pattern come back, in order, then null at the end of input.
        BufferedReader grep = new FileHelper.RegexGrep(new StringReader("one\nerror: two\nthree\nerror: four\n"), "error: .*");
        assertEquals("error: two", grep.readLine());
        assertEquals("error: four", grep.readLine());
        assertNull(grep.readLine());
        // An invalid pattern yields no lines rather than an exception.
        assertNull(new FileHelper.RegexGrep(new StringReader("a\n"), "(").readLine());

        // The separator is taken from the first line break; a file with no break gives null.
        assertEquals("\r\n", FileHelper.getLineSeparator(write(new File(dir, "crlf"), "a\r\nb")));
        assertNull(FileHelper.getLineSeparator(write(new File(dir, "oneline"), "a")));
        // Only the extension of the last path segment is stripped, so the dot in "dir.v1" is kept.
        assertEquals("a/b", FileHelper.getBaseName("a/b.txt"));
        assertEquals("dir.v1/file", FileHelper.getBaseName("dir.v1/file"));
        // Only the last extension is returned.
        assertEquals("gz", FileHelper.getFileExtension("archive.tar.gz"));
        try {
            // A leading dot alone does not count as an extension.
            FileHelper.getFileExtension(".bashrc");
            throw new AssertionError("an extension in a dot file");
        } catch (NotFoundException expected) {
            // leading dot only
        }
        // The String form gives "" for a name without a dot, while the File form returns the whole
        // name.
        assertEquals("", FileHelper.getFileNoExtension("notes"));
        assertEquals("notes", FileHelper.getFileNoExtension(new File("notes")));
        // '?' makes a name illegal; a space does not.
        assertFalse(FileHelper.isLegalFileName("a?b"));
        assertTrue(FileHelper.isLegalFileName("a b"));
    }
}
