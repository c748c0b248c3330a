package com.velledex.utilities.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Interface for dealing with input streams when transfering content across a
 * network for example. This should handle the encoding from the input stream to
 * the output stream, and closing both streams.
 */
public interface InputHandler {

	/**
	 * Process an input stream into an output stream. The input and output streams
     * are closed by this method.
	 * 
	 * @param in
	 *            The input stream that has some special encoding.
	 * @param out
	 *            The output stream to handle the resulting data after it is
	 *            decoded.
	 * @return Number of bytes downloaded.
	 */
	public long downloadStream(final InputStream in, final OutputStream out)
			throws IOException;

}
