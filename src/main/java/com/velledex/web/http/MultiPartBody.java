/*
 * Builds a multipart/form-data body from a map of field names to String or File values and
 * computes its exact length up front. The constructor turns each supported entry into a part that
 * holds its boundary header and an open content stream. It then sums the part sizes and the
 * closing boundary. writeToStream later streams every part and then the closing boundary. Entries
 * whose value is null or of another type are logged and left out of both the size and the output.
 */
package com.velledex.web.http;

import com.velledex.utilities.logging.MoboLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

import org.slf4j.Logger;

public class MultiPartBody {
	
	private static final String CHARSET_UTF8 = "UTF-8";
	private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(MultiPartBody.class.getName());

	private final ArrayList<MultiPartItem> parts = new ArrayList<>();
	private final String endBoundary;
	private final long size;

	/**
	 * For boundary "ab", endBoundary is "--ab--\r\n", 8 chars. length() counts chars, so it
	 * matches the bytes written only when the boundary is ASCII.
	 */
	public MultiPartBody(final Map<String, Object> entries, final String boundary) throws IOException {

		endBoundary = "--" + boundary + "--\r\n";
		createParts(entries, boundary);

		long totalSize = endBoundary.length(); 
		for (MultiPartItem part : parts) {
			totalSize += part.size();
		}
		size = totalSize;
	}

	/**
	 * Parts are written in the order createParts added them, so the bytes match what size()
	 * promised.
	 */
	void writeToStream(final OutputStream output) throws IOException {

		for (MultiPartItem part : parts) {
			part.writeToStream(output);
		}

		output.write(endBoundary.getBytes(CHARSET_UTF8));
		output.flush();
	}

	public long size() {
		return size;
	}

	private void createParts(final Map<String, Object> entries, final String boundary) throws IOException {

		// The map's iteration order decides part order.
		for (Map.Entry<String, Object> entry : entries.entrySet()) {

			final String key = entry.getKey();
			final Object v = entry.getValue();

			if (v instanceof String) {

				parts.add(new MultiPartItem(boundary, key, (String)v));

			} else if (v instanceof File) {

				parts.add(new MultiPartItem(boundary, key, (File)v));

			} else {
				if (v == null) {
					LOGGER.warn("No value for key. key={}", key);
				} else {
					LOGGER.warn("Unexpected type. key={}, type={}", key, v.getClass());
				}
			}
		}
	}

	private static class MultiPartItem {

		private static final int BUFFER_SIZE = 4096;
		private final String header;
		private final InputStream content;
		private final long size;

		/**
		 * For value "hi", content is 2 UTF-8 bytes, so size is the header's byte count plus 2 plus
		 * the 2-byte CRLF.
		 */
		MultiPartItem(final String boundary, final String name, final String value) throws IOException {

			this.header = createStringHeaders(boundary, name);
			final byte[] valueBytes = value.getBytes(CHARSET_UTF8);
			this.content = new ByteArrayInputStream(valueBytes);

			// header bytes + content bytes + trailing CRLF (2 bytes)
			size = this.header.getBytes(CHARSET_UTF8).length + valueBytes.length + 2;
		}

		/**
		 * The file is opened here, so a missing or unreadable file fails construction with an
		 * IOException. Its length is taken now, so the size reflects the file at construction
		 * time.
		 */
		MultiPartItem(final String boundary, final String name, final File file) throws IOException {

			this.header = createFileHeaders(boundary, name);
			this.content = new FileInputStream(file);

			// header bytes + file bytes + trailing CRLF (2 bytes)
			size = this.header.getBytes(CHARSET_UTF8).length + file.length() + 2;
		}

		private String createStringHeaders(final String boundary, final String name) {

			return "--" + boundary + "\r\n"
			+ "Content-Disposition: form-data; name=\"" + name +"\"\r\n"
			+ "Content-Type: text/plain; charset=utf-8\r\n"
			+ "Content-Transfer-Encoding: 8bit" + "\r\n\r\n";
		}

		/**
		 * The filename is always the field name with ".zip" appended, not the file's own name:
		 * name "logs" gives filename "logs.zip".
		 */
		private String createFileHeaders(final String boundary, final String name) {

			return "--" + boundary + "\r\n"
			+ "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + name + ".zip\"\r\n"
			+ "Content-Type: application/octet-stream\r\n"
			+ "Content-Transfer-Encoding: 8bit" + "\r\n\r\n";
		}

		void writeToStream(final OutputStream output) throws IOException {

			// write header bytes
			output.write(header.getBytes(CHARSET_UTF8));

			// write content
			int read;
			final byte bytes[] = new byte[BUFFER_SIZE];
			// Each part's stream is read to its end and closed, so a body can be written only once.
			while ( (read = content.read(bytes, 0, BUFFER_SIZE)) != -1) {
				output.write(bytes, 0, read);
			}
			content.close();

			// This CRLF is the 2 bytes each constructor adds to the part size.
			output.write("\r\n".getBytes(CHARSET_UTF8));
			output.flush();
		}

		public long size() {
			return size;
		}
	}
}
