/*
 * Checks that UpdateDownloader fetches a URL from a local HTTP server, passes the body through the
 * given input handler into the output stream, and returns the unpacked byte count. A 404 reply
 * raises IOException. The server serves a gzip body, a zip body and a missing path, and it is
 * stopped in the finally block.
 */
package com.velledex.utilities.file;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.velledex.utilities.LibrarySetup;
import com.velledex.web.LocalServers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class UpdateDownloaderTest {
    @Test
    public void downloadsAnUpdateAndUnpacksIt() throws Exception {
        // Platform and user directory setup that the library needs before it runs.
        LibrarySetup.init();
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
            out.write("module v2".getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // closeEntry is not called, because closing the ZipOutputStream finishes the open entry.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("module.yml"));
            out.write("module v3".getBytes(StandardCharsets.UTF_8));
        }
        // Each path is paired with a fixed status and body: two archives and one 404.
        HttpServer server = LocalServers.http(Map.of("/module.gz", LocalServers.reply(200, gzip.toByteArray()),
                "/module.zip", LocalServers.reply(200, zip.toByteArray()), "/gone", LocalServers.reply(404, "gone")));
        try {
            ByteArrayOutputStream unpacked = new ByteArrayOutputStream();
            // "module v2" is 9 bytes once unpacked.
            assertEquals(9, new UpdateDownloader().download(LocalServers.url(server, "/module.gz"), new GzipInputHandler(), unpacked));
            assertEquals("module v2", unpacked.toString("UTF-8"));
            // The same buffer is reused, so it is emptied before the zip download.
            unpacked.reset();
            assertEquals(9, new UpdateDownloader().download(LocalServers.url(server, "/module.zip"), new ZipInputHandler(), unpacked));
            assertEquals("module v3", unpacked.toString("UTF-8"));
            try {
                // A 404 status must surface as IOException, not as an empty download.
                new UpdateDownloader().download(LocalServers.url(server, "/gone"), new GzipInputHandler(), unpacked);
                throw new AssertionError("an update from a missing file");
            } catch (IOException expected) {
                // 404
            }
        } finally {
            server.stop(0);
        }
    }
}
