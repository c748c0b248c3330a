package com.velledex.web.http;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.Set;
import java.util.concurrent.TimeoutException;

/**
 * class HttpFile:
 * <p/>
 * Minimalistic implementation of an HTTP(S) stream, providing file-like
 * operations (except read/write) for convenient downloading and uploading of
 * content resources.
 */
public class HttpFile implements HttpFileAPI
{
	/**
	 * Default requester. It is read once per instance when httpRequesterApi is initialised, so
	 * setHttpRequesterApi affects only instances created afterwards.
	 */
	static HttpRequesterAPI s_httpRequesterApi = new AndroidHttpRequester();

	private boolean          _isAsync   = false;
	private int              _maxBody   = -1;     // -1 = auto (request body size)
	private URL              _url;
	private int              _port;
	private String           _user;
	private String           _pw;
	private HttpRequest      _req     = null;
	private HttpSessionAPI   _session = null;

	private HttpRequesterAPI httpRequesterApi = s_httpRequesterApi;
	private PinningAPI pinningAPI;
	private Set<String>	pinningFingerprints;

	/**
	 * Create (uninitialized) instance.
	 */
	public HttpFile()
	{
	}

	/**
	 * Create (simple) instance with default GET command.
	 *
	 * @param url
	 *            request URL
	 * @throws java.net.MalformedURLException
	 *             in the case of invalid URLs
	 */
	public HttpFile(String url) throws MalformedURLException
	{
		// If building the request throws ParseException, the exception is dropped and _req stays
		// null, so request() and toString() fail later.
		try
		{
			setRequest("GET", url, null, null);
		}
		catch (ParseException ignore)
		{
		}
	}

	/**
	 * Full instance:
	 *
	 * @param cmd
	 *            request command (no error check)
	 * @param url
	 *            request URL
	 * @param req
	 *            request descriptor
	 * @throws java.net.MalformedURLException
	 *             in case of invalid URLs
	 */
	public HttpFile(String cmd, String url, HttpRequest req) throws MalformedURLException
	{
		setRequest(cmd, url, req);
	}

	/**
	 * Full instance.
	 *
	 * @param cmd
	 *            request command (no error check)
	 * @param url
	 *            request URL
	 * @param type
	 *            MIME type of request body
	 * @param data
	 *            request body
	 * @throws java.net.MalformedURLException
	 *            in case of invalid URLs
	 * @throws java.text.ParseException
	 *            in case of invalid content type
	 */
	public HttpFile(String cmd, String url, String type, byte[] data) throws MalformedURLException, ParseException
	{
		setRequest(cmd, url, type, data);
	}

	/**
	 * Sets default API object for session establishment.
	 *
	 * @param httpRequesterApi
	 *            the API itself
	 */
	public static void setHttpRequesterApi(HttpRequesterAPI httpRequesterApi)
	{
		s_httpRequesterApi = httpRequesterApi;
	}

	/**
	 * Set a custom session-establishment interface (default is
	 * s_httpRequesterApi).
	 *
	 * @param httpRequesterApi
	 *            the custom instance of the session interface
	 */
	public void setCustomHttpRequester(HttpRequesterAPI httpRequesterApi)
	{
		this.httpRequesterApi = httpRequesterApi;
	}
	
	public void setPinningAPI(PinningAPI pinningAPI, Set<String> pinningFingerprints) {
		this.pinningAPI 	     = pinningAPI;
		this.pinningFingerprints = pinningFingerprints;
	}	

	/**
	 * Free internal objects.
	 */
	public synchronized void close()
	{
		// Only the session is released. URL, request and credentials stay, so the next request()
		// opens a fresh session.
		if (_session != null)
		{
			_session.close();
			_session = null;
		}
	}

	/**
	 * Query operating mode.
	 *
	 * @return true if in asynchronous mode
	 */
	public boolean isAsync()
	{
		return _isAsync;
	}
	
	/**
	 * Get pending request.
	 *
	 * @return the request object (all buffers belong to the caller)
	 */
	public HttpRequest getRequest()
	{
		return _req;
	}
	
	/**
	 * @return current _url
	 */
	public String getUrl() {
		// Throws if no URL was set, as after the no-argument constructor.
		return _url.toString();
	}

	/**
	 * Perform the request, waiting for the response
	 *
	 * @param timeoutMillis
	 *            maximum time to wait for the response
	 * @param flags
	 *            (optional) set of keywords to influence request behaviour
	 * @return response object (all buffers belong to the caller)
	 * @throws java.io.IOException
	 * @throws java.text.ParseException
	 * @throws java.util.concurrent.TimeoutException
	 */
	public HttpResponse request(long timeoutMillis, HttpRequesterAPI.Flag... flags) throws IOException, ParseException,
		TimeoutException
	{
		// The session is opened lazily and reused until close(). _req must have been set before
		// this call.
		open();
		// -1 means the request body length: a 512-byte body gives 512, and a null body gives 0.
		// HEAD requests set 0 via setRequest.
		int maxBodyLength = (_maxBody == -1) ? (_req.getBody() == null ? 0 : _req.getBody().length) : _maxBody;
		return httpRequesterApi.request(_session, _req, timeoutMillis, HttpRequesterAPI.Flag.createMask(flags),
			maxBodyLength, this.pinningAPI,this.pinningFingerprints, null);
	}

	/**
	 * Get username used for authorization.
	 *
	 * @return authorization user name
	 */
	public String getUser()
	{
		return _user;
	}

	/**
	 * Enter or leave asynchronous mode.
	 *
	 * @param doAsync
	 *            asynchronous mode
	 */
	public void setAsync(boolean doAsync)
	{
		_isAsync = doAsync;
		// The open session was made in the old mode, so it is dropped and the next request() opens
		// one in the new mode.
		close();
	}

	/**
	 * Set authorization for stream.
	 *
	 * @param user
	 *            user name
	 * @param pw
	 *            password
	 */
	public void setAuth(String user, String pw)
	{
		// An empty user name counts as none, while the password is kept as given. Closing forces
		// the next session to use the new credentials.
		_user = (user == null || user.length() <= 0) ? null : user;
		_pw = pw;
		close();
	}

	/**
	 * Set maximum number of bytes allowed to be read in responses.
	 *
	 * @param maxBody
	 *            maximum body size
	 */
	public void setMaxBody(int maxBody)
	{
		_maxBody = maxBody;
	}

	/**
	 * Set up proxy authentication.
	 *
	 * @param user
	 *            user name
	 * @param pw
	 *            password
	 */
	public void setProxyAuth(String user, String pw)
	{
		httpRequesterApi.setProxyAuth(user, pw);
	}

	/**
	 * Set (or overwrite) current request.
	 *
	 * @param url
	 *            request URL
	 * @throws java.net.MalformedURLException
	 *            in case of invalid URLs
	 */
	public void setRequest(String url) throws MalformedURLException, ParseException
	{
		setRequest("GET", url, null, null);
	}

	/**
	 * A URL without an explicit port reports -1, so the protocol default is used, for example 80
	 * for http and 443 for https.
	 */
	private void setUrl(String url) throws MalformedURLException
	{
		_url = new URL(url);
		if (_url.getPort() == -1)
		{
			_port = _url.getDefaultPort();
		}
		else
		{
			_port = _url.getPort();
		}
	}

	/**
	 * Set (or overwrite) current request. The current session is closed.
	 *
	 * @param cmd
	 *            request command (no error check)
	 * @param url
	 *            request URL
	 * @param req
	 *            request descriptor
	 * @throws java.net.MalformedURLException
	 *            in case of invalid URLs
	 */
	public void setRequest(String cmd, String url, HttpRequest req) throws MalformedURLException
	{
		// The session is bound to host and port, so it is dropped before the URL may change.
		close();
		setUrl(url);
		_req = req;
		
        // Other commands go back to the request body's size, so a HEAD's 0 does not stay.
        if (cmd.equalsIgnoreCase("HEAD")) {
            setMaxBody(0);
        } else {
            setMaxBody(-1);
        }
	}

	/**
	 * Set (or overwrite) current request. The current session is closed.
	 *
	 * @param cmd
	 *            request command (no error check)
	 * @param url
	 *            request URL
	 * @param type
	 *            MIME type of request body
	 * @param data
	 *            request body
	 * @throws java.net.MalformedURLException
	 *            in case of invalid URLs
	 * @throws java.text.ParseException
	 *            in case of invalid content type
	 */
	public void setRequest(String cmd, String url, String type, byte[] data) throws MalformedURLException,
		ParseException
	{
		// Parsed first because the new HttpRequest needs the path and query from _url.getFile().
		// The call below parses the URL again.
		setUrl(url);
		setRequest(cmd, url, new HttpRequest(cmd, _url.getFile(), type == null ? null : "Content-Type: " + type + "\r\n", data));
	}

	/**
	 * Retrieve string representation of the message to be sent.
	 *
	 * @return the representation of the request
	 */
	public String toString()
	{
		return _req.toString();
	}

	/**
	 * Close session on finalization.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			// Releases the session if the instance is collected without close().
			close();
		}
		finally
		{
			super.finalize();
		}
	}

	/**
	 * Open a session with the remote node, if none is open yet.
	 *
	 * @throws java.io.IOException
	 */
	private synchronized void open() throws IOException
	{
		if (_session == null)
		{
			_session = httpRequesterApi.openSession(_url.getProtocol(), _url.getHost(), _port, _user, _pw, _isAsync);
		}
	}
}
