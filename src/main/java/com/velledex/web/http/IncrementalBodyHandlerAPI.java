package com.velledex.web.http;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;

/**
 * Callbacks for reading or writing a body in steps; the state kept between steps lives in
 * IncrementalWorkVars.
 */
public interface IncrementalBodyHandlerAPI {

	/**
	 * Get the httpRequest that we're attached to
	 * @return httpRequest that we're attached to
	 */
	HttpRequest getHttpRequest();
	
	/**
	 * Called before a body that is not chunked is read.
	 * @param vars work vars
	 */
	boolean beforeReadBodyNotChunked(final IncrementalWorkVars vars);
	
	/**
	 * Called using read body not chunked to read the rest of the body
	 * @param inStream input stream
	 * @param logger logger
	 * @return number of bytes read
	 */
	int readBodyNotChunked(final InputStream inStream, final Logger logger) throws IOException;
	
	/**
	 * Before body is written
	 * @param incrementalVars work vars
	 */
	boolean beforeWriteBody(final IncrementalWorkVars incrementalVars);
	
}
