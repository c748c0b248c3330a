/*
 * Extends HttpFile through each of its four constructors, calling setProxyCredentials once the
 * superclass is built, and otherwise inherits all behaviour from HttpFile and HttpFileAPI.
 */
package com.velledex.web.http.extended;

import com.velledex.web.http.HttpFile;
import com.velledex.web.http.HttpFileAPI;
import com.velledex.web.http.HttpRequest;

import java.net.MalformedURLException;
import java.text.ParseException;

/**
 * A file sent over an HTTP channel.
 */
public class HttpFileEx extends HttpFile implements HttpFileAPI {
	
	public HttpFileEx() {
		setProxyCredentials();
	}

	public HttpFileEx(String url) throws MalformedURLException { 
		super(url);
		setProxyCredentials();
	}

	public HttpFileEx(String fileName, String contentType, String remoteUri, byte[] body) throws MalformedURLException, ParseException{
		super(fileName, contentType, remoteUri, body);
		setProxyCredentials();
	}

	public HttpFileEx(String fileName, String remoteUri, HttpRequest request) throws MalformedURLException { 
		super(fileName, remoteUri, request);
		setProxyCredentials();
	}

	/**
	 * Runs at the end of every constructor; its body is empty, so construction behaves exactly
	 * like HttpFile's.
	 */
	private void setProxyCredentials() {
		//NOOP
	}
}
