/*
 * An IOException that carries an HTTP status code alongside the usual message and cause, with
 * constructors matching IOException's so any combination of message and cause can go with the
 * code.
 */
package com.velledex.web.http;

import java.io.IOException;

public class NotOkHttpResponseException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * Set by every constructor and never changed afterwards.
	 */
	private final int httpCode;

	public NotOkHttpResponseException(final int httpCode) {
		super();
		this.httpCode = httpCode;
	}

	public NotOkHttpResponseException(final int httpCode, final String message, final Throwable cause) {
		super(message, cause);
		this.httpCode = httpCode;
	}

	public NotOkHttpResponseException(final int httpCode, final String message) {
		super(message);
		this.httpCode = httpCode;
	}

	public NotOkHttpResponseException(final int httpCode, final Throwable cause) {
		super(cause);
		this.httpCode = httpCode;
	}

	public int getHttpCode() {
		return httpCode;
	}

}
