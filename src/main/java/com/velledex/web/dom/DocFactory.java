package com.velledex.web.dom;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpResponse;
import com.velledex.web.net.HttpHelper;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Use this class to get W3C DOM documents.
 */
public final class DocFactory {
	/**
	 * Not instantiatable.
	 */
	private DocFactory() {
		throw new AssertionError(); // Cannot happen.
	}

	/**
	 * Calls the three-argument method with the useJSoup flag set to true.
	 *
	 * @param content the markup to parse
	 * @param isHtml whether the content is HTML
	 * @return the W3C DOM document
	 *
	 * @throws SAXException if the document cannot be built
	 */
	public static Document newInstance(
			final String content, final boolean isHtml) throws SAXException {
		return newInstance(content, true, isHtml);
	}

	/**
	 * Retrieves the W3C DOM document using JSoup methods. The flags do not
	 * change the parsing.
	 *
	 * @param content the markup to parse
	 * @param useJSoup whether JSoup should be used
	 * @param isHtml whether the content is HTML
	 * @return the W3C DOM document
	 *
	 * @throws SAXException if the document cannot be built
	 */
	public static Document newInstance(final String content,
			final boolean useJSoup, final boolean isHtml) throws SAXException {
		// Both flags are ignored: JSoup always parses the content as HTML, and W3CDom converts the
		// resulting tree into a W3C document.
		org.jsoup.nodes.Document jsoupDoc = Jsoup.parse(content);
        // Not namespace-aware, so plain XPath such as //div[@id='x'] finds the elements.
        return (new W3CDom()).namespaceAware(false).fromJsoup(jsoupDoc);
	}

	/**
	 * Retrieves the W3C DOM document using the data in the provided response.
	 *
	 * @param response the HTTP response holding the markup
	 * @param isHtml whether the content is HTML
	 * @return the W3C DOM document
	 *
	 * @throws SAXException if the content cannot be read or parsed
	 * @throws NotFoundException if the response holds no content
	 */
	public static Document newInstance(final HttpResponse response,
			final boolean isHtml) throws SAXException, NotFoundException {
		Document result = null;

		try {
			String content = HttpHelper.getHtml(response);
			// This flag has no effect, because the three-argument method ignores it.
			boolean useJsoup = false;
			result = newInstance(content, useJsoup, isHtml);
		} catch (IOException iox) {
			// Read failures are wrapped in SAXException, so callers handle one exception type for
			// both reading and parsing.
			throw new SAXException(iox);
		}

		return result;
	}
}
