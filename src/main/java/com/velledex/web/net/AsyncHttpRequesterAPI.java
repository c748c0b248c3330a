/*
 * Declares an asynchronous HTTP requester: requestAsync sends a request through a proxy address to
 * a URL with a millisecond timeout, and the outcome is reported through the listener's response,
 * timeout or error callback.
 */
package com.velledex.web.net;

import com.velledex.utilities.exceptions.AlreadyExistsException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;

import java.net.InetSocketAddress;
import java.net.URL;

public interface AsyncHttpRequesterAPI {
	interface RequestListenerAPI {
		void onResponse(HttpResponse response);

		void onTimeout();

		void onError(Exception ex);
	}

	void requestAsync(InetSocketAddress proxyAddr, URL postUrl, HttpRequest request, int timeoutMs,
			RequestListenerAPI listener) throws NotFoundException, AlreadyExistsException;

	void close();
}
