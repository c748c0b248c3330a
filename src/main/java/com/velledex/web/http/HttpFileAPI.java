package com.velledex.web.http;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.concurrent.TimeoutException;

/**
 * interface HttpFileAPI:
 * <p/>
 * This interface provides access to most relevant API methods of the class
 * HttpFile from the upper utility layers. All function names are self
 * explaining; see HttpFile.java for parameter documentation and function
 * implementation.
 */
public interface HttpFileAPI
{
	/**
	 * Releases the open session only. The request stays set and can be sent again.
	 */
	public void close();

	public boolean isAsync();

	public HttpRequest getRequest();
	public String getUrl();

	/**
	 * Needs a prior setRequest. A session is opened on first use and then reused.
	 */
	public HttpResponse request(long timeoutMillis, HttpRequesterAPI.Flag... flags) throws IOException, ParseException,
		TimeoutException;

	public String getUser();

	/**
	 * Also drops any open session.
	 */
	public void setAsync(boolean toAsync);

	public void setAuth(String user, String pw);

	public void setMaxBody(int maxBody);

	public void setProxyAuth(String user, String pw);

	public void setRequest(String url) throws MalformedURLException, ParseException;

	public void setRequest(String cmd, String url, HttpRequest req) throws MalformedURLException;

	public void setRequest(String cmd, String url, String type, byte[] data) throws MalformedURLException,
		ParseException;
}
