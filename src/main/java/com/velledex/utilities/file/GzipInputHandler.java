package com.velledex.utilities.file;

import com.velledex.apache.commons.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

/**
 * Gzip implementation of InputHandler interface. Uncompresses gzip compressed streams.
 */
public class GzipInputHandler implements InputHandler{

	@Override
	public long downloadStream(final InputStream inputStream,
			final OutputStream outputStream) throws IOException {
		long size = 0;

		GZIPInputStream gzipInputStream = null;

		try {
			// The constructor reads the gzip header, so empty or non-gzip input throws IOException
			// here.
			gzipInputStream = new GZIPInputStream(inputStream);
			size = IOUtils.copy(gzipInputStream, outputStream);
		} finally {
			// Both streams are closed even when the header or the copy fails, as InputHandler
			// requires.
			IOUtils.closeQuietly(gzipInputStream);
			IOUtils.closeQuietly(inputStream);
			IOUtils.closeQuietly(outputStream);
		}

		return size;
	}

}
