package com.velledex.utilities.file;

import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.HttpHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.slf4j.Logger;

public class UpdateDownloader {

	/**
	 * Passed to HttpHelper.makeHttpConnection for every download.
	 */
	private static final int TIMEOUT = 15000;
	private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(UpdateDownloader.class.getName());

	public UpdateDownloader() {
	}

	/**
	 * Downloads an update from the given url, using the given handler, into the given output stream.
	 * @param moduleUrl
	 * @param inputHandler
	 * @param outputStream
	 * @throws IOException
	 */
	public long download(final String moduleUrl, final InputHandler inputHandler, final OutputStream outputStream) throws IOException {
		// A malformed URL throws MalformedURLException, an IOException, before any connection is
		// opened.
		final URL url = new URL(moduleUrl);
		InputStream inputStream = getInputStream(url);

        // The handler closes both the connection stream and outputStream, so callers must not
        // write to outputStream afterwards.
        return inputHandler.downloadStream(inputStream, outputStream);
	}

	private InputStream getInputStream(final URL url) throws IOException {
		return HttpHelper.makeHttpConnection(url, "GET", TIMEOUT).getInputStream();
	}
}
