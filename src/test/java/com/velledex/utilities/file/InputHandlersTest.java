/*
 * Checks that GzipInputHandler and ZipInputHandler unpack an input stream into an output stream,
 * return the byte count written and close the output. The zip handler copies only the first entry
 * and returns 0 for empty input, and the gzip handler throws on data that is not gzip.
 */
package com.velledex.utilities.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class InputHandlersTest {
    /** Remembers being closed, as each handler must close its output. */
    static class Output extends ByteArrayOutputStream {
        boolean closed;

        @Override
        public void close() {
            closed = true;
        }

        String text() {
            return new String(toByteArray(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void unpacksGzipAndTheFirstEntryOfAZip() throws IOException {
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
            out.write("list of urls".getBytes(StandardCharsets.UTF_8));
        }
        Output unpacked = new Output();
        // The count is of unpacked bytes: "list of urls" is 12.
        assertEquals(12, new GzipInputHandler().downloadStream(new ByteArrayInputStream(gzip.toByteArray()), unpacked));
        assertEquals("list of urls", unpacked.text());
        assertTrue(unpacked.closed);

        // Two entries are written, but only the first, five bytes, is expected in the output.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (String name : new String[] { "first", "second" }) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        Output first = new Output();
        assertEquals(5, new ZipInputHandler().downloadStream(new ByteArrayInputStream(zip.toByteArray()), first));
        assertEquals("first", first.text());
        assertTrue(first.closed);
        // Empty input gives 0 rather than an exception.
        assertEquals(0, new ZipInputHandler().downloadStream(new ByteArrayInputStream(new byte[0]), new Output()));
    }

    @Test(expected = IOException.class)
    public void refusesInputThatIsNotGzip() throws IOException {
        // The handler throws IOException when the input is not gzip.
        new GzipInputHandler().downloadStream(new ByteArrayInputStream("plain".getBytes(StandardCharsets.UTF_8)), new Output());
    }
}
