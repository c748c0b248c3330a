package com.velledex.web.http;

/**
 * Response callbacks: headers and the status line arrive through onResponseHeaders before
 * onResponseComplete reports the finished response.
 */
public interface ResponseHandler {

	/**
	 * Called when headers are received along with the status line.
	 * @param response response whose header/status line were just received.
	 */
	void onResponseHeaders(final HttpResponse response);

	/**
	 * Called when response is complete
	 * @param response response that was completed.
	 * @param size size
	 */
	void onResponseComplete(final HttpResponse response, final int size);
	
}
