/*
 * Extends the JDK CookieManager with two optional hooks that rewrite cookie headers around the
 * normal storage. On put the response hook edits the server's headers before they are stored, and
 * on get the request hook edits the stored cookies about to be sent. Each hook takes and returns a
 * CookieStash pairing the URI with a header map, and a null hook leaves that direction unchanged.
 */
package com.velledex.web.net;

import com.velledex.utilities.SimpleFunctionAPI;
import com.velledex.utilities.logging.MoboLogger;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

@SuppressWarnings("unused")
public class CustomCookieManager extends CookieManager {
	private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(CustomCookieManager.class.getName());

	/**
	 * Hook for modifying the response cookie headers before they are stored
	 */
	private final SimpleFunctionAPI<CookieStash, CookieStash> _responseCB;

	/**
	 * Hook for modifying the cookies before they are sent
	 */
	private final SimpleFunctionAPI<CookieStash, CookieStash> _requestCB;

	public CustomCookieManager(SimpleFunctionAPI<CookieStash, CookieStash> requestCB,
			SimpleFunctionAPI<CookieStash, CookieStash> responseCB) {
		// Null store and policy make CookieManager use its default in-memory store and its default
		// policy of accepting cookies only from the original server.
		this(null, null, requestCB, responseCB);
	}

	public CustomCookieManager(CookieStore store, CookiePolicy cookiePolicy,
			SimpleFunctionAPI<CookieStash, CookieStash> requestCB,
			SimpleFunctionAPI<CookieStash, CookieStash> responseCB) {
		super(store, cookiePolicy);
		_requestCB = requestCB;
		_responseCB = responseCB;
	}

	@Override
	public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
		LOGGER.debug("Put cookies BEFORE: {} {}", uri, responseHeaders);
		if (_responseCB != null) {
			// The hook must return a non-null stash, and its headers replace the server's, so
			// removing a Set-Cookie entry here keeps that cookie from being stored.
			responseHeaders = _responseCB.func(new CookieStash(uri, responseHeaders)).headers;
			LOGGER.debug("Put cookies AFTER: {} {}", uri, responseHeaders);
		}
		super.put(uri, responseHeaders);
	}

	@SuppressWarnings("unused")
	@Override
	public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
		LOGGER.debug("Get cookies BEFORE: {} {}", uri, requestHeaders);
		Map<String, List<String>> headers = super.get(uri, requestHeaders);
		if (_requestCB != null) {
			// Applied to the map built by super.get, not to the incoming requestHeaders, so the
			// hook edits exactly the Cookie headers that will be sent.
			headers = _requestCB.func(new CookieStash(uri, headers)).headers;
			LOGGER.debug("Get cookies AFTER: {} {}", uri, headers);
		}
		return headers;
	}

	public static class CookieStash {
		public final URI uri;

		public final Map<String, List<String>> headers;

		public CookieStash(URI uri, Map<String, List<String>> headers) {
			this.uri = uri;
			this.headers = headers;
		}
	}
}
