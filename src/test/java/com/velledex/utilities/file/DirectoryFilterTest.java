/*
 * Checks that DirectoryFilter lists a directory's entries through a reader factory and keeps those
 * that pass a name or file filter. A filter that throws drops only that entry, and a missing path,
 * directory or factory gives an empty list.
 */
package com.velledex.utilities.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velledex.utilities.LibrarySetup;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

public class DirectoryFilterTest {
    @BeforeClass
    public static void setUp() throws Exception {
        LibrarySetup.init();
    }

    @Test
    public void listsTheEntriesThatPassTheFilter() throws Exception {
        File dir = Files.createTempDirectory("list").toFile();
        // Three files and one directory, sub.yml, so a name filter and a type filter give
        // different results.
        for (String name : new String[] { "a.yml", "b.txt", "c.yml" }) assertTrue(new File(dir, name).createNewFile());
        assertTrue(new File(dir, "sub.yml").mkdir());
        DefaultDirectoryReaderFactory factory = new DefaultDirectoryReaderFactory();

        // A name filter sees only names, so the directory sub.yml passes with the two files.
        List<String> byName = new DirectoryFilter(dir, factory).listFiles((parent, name) -> name.endsWith(".yml"))
                .stream().map(File::getName).sorted().collect(Collectors.toList());
        assertEquals(List.of("a.yml", "c.yml", "sub.yml"), byName);
        // This uses the path-string constructor, and File::isFile leaves out the directory.
        List<String> files = new DirectoryFilter(dir.getPath(), factory).listFiles(File::isFile)
                .stream().map(File::getName).sorted().collect(Collectors.toList());
        assertEquals(List.of("a.yml", "b.txt", "c.yml"), files);
        // A failing filter skips that entry only.
        assertEquals(2, new DirectoryFilter(dir, factory).listFiles(file -> {
            if (file.getName().equals("b.txt")) throw new IllegalStateException("unreadable");
            return file.isFile();
        }).size());
    }

    @Test
    public void givesAnEmptyListForNoDirectoryOrNoFactory() {
        // A null path, a missing directory and a null factory each yield an empty list, not an
        // exception.
        assertTrue(new DirectoryFilter((String) null, new DefaultDirectoryReaderFactory()).listFiles(File::isFile).isEmpty());
        assertTrue(new DirectoryFilter(new File("/no/such/dir"), new DefaultDirectoryReaderFactory()).listFiles((d, n) -> true).isEmpty());
        assertTrue(new DirectoryFilter(new File("."), null).listFiles(File::isFile).isEmpty());
    }
}
