package com.velledex.utilities.file;

import com.velledex.apache.commons.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipInputHandler implements InputHandler {

	/**
	 * Shared across calls, so one instance must not run two downloads at the same time.
	 */
	private final byte[] buffer = new byte[16 * 1024];

	public ZipInputHandler() {
	}

    /**
     * Process an input stream into an output stream. If the stream contains a
     * zip file, it will be unzipped.  The input and output streams are closed by
     * this method.
     *
     * Only the first element of the zip file is downloaded. In practice the zip
     * file should only contain one element.
     *
     * @param inputStream
     *            The input stream that may contain a zip file. It will be closed.
     * @param outputStream
     *            The output stream to handle the resulting data after it is
     *            unzipped.  It will be closed.
     * @return Number of bytes of uncompressed data.
     */
    @Override
    public long downloadStream(final InputStream inputStream, final OutputStream outputStream) throws IOException {
        long size = 0;
        final ZipInputStream zipStream = new ZipInputStream(inputStream);
        try {
            // Only the first entry is copied and later entries are ignored; an archive with no
            // entries yields zero bytes.
            final ZipEntry entry = zipStream.getNextEntry();
            if (entry != null) {
                int bytesRead;
                // Read from the input stream and write to the output stream
                while ((bytesRead = (zipStream.read(buffer))) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                    size += bytesRead;
                }
            }
        } finally {
            // Both streams are closed even when reading or writing throws, as InputHandler
            // requires.
            IOUtils.closeQuietly(zipStream);
            IOUtils.closeQuietly(outputStream);
        }
        return size;
    }
}
