package com.velledex.web.http;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.ApacheCodecBase64;
import com.velledex.utilities.DebugHelper;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.HttpHelper;
import com.velledex.web.net.SocketUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.slf4j.Logger;

/**
 * HTTP requester based on {@link HttpURLConnection}.
 */
public class AndroidHttpRequester implements HttpRequesterAPI {
	private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(
			AndroidHttpRequester.class.getName());

	/**
	 * How many times should we attempt a request on failure?.
	 */
	private final int MAX_ATTEMPTS = 3;

	private Proxy _requestProxy = Proxy.NO_PROXY;
	
	/**
	 * Constructor.
	 */
	public AndroidHttpRequester() {}
	
	/**
	 * Sets the proxy.
	 *
	 * @param proxy is the given proxy setting.
	 */
	public void setRequestProxy(Proxy proxy) {
		_requestProxy = proxy;
	}

	/**
	 * Gets the proxy.
	 *
	 * @return the request proxy
	 */
	public Proxy getRequestProxy() {
		return _requestProxy;
	}
	
	 /**
     * Open a new HTTP protocol session without socket preparation.
     *
     * @param protocol is the protocol
     * @param host is the host name
     * @param port is the port to use
     * @param user is the username
     * @param pw is the password
     * @param mayReuseAddress inherit default socket behavior for time_wait
     * @return the http session API
     */
    @Override
    public HttpSessionAPI openSession(String protocol, String host, int port,
    		String user, String pw, boolean mayReuseAddress) {
        return openSession(protocol, host, port, user, pw, mayReuseAddress,
                null);
    }

    /**
     * Open a new, optionally secure, HTTP protocol session.
     *
     * @param protocol is the protocol
     * @param host is the host name
     * @param port is the port to use
     * @param user is the username
     * @param pw is the password
     * @param mayReuseAddress inherit default socket behavior for time_wait
     * @param prepSocket specify an application callback object if special
     * socket options are to be used. For instance, to configure the TLS
     * protocols version.
     * @return the http session API
     */
    @Override
    public HttpSessionAPI openSession(String protocol, String host, int port,
    		String user, String pw, boolean mayReuseAddress,
    		SocketUtils.PrepSocketAPI prepSocket) {
        return new AndroidHttpSession(protocol, host, port, user, pw,
                mayReuseAddress, prepSocket);
    }
	
    /**
     * Open a proxy session; on this platform it is a plain session.
     *
     * @param protocol is the protocol
     * @param host is the host name
     * @param port is the port to use
     * @param user is the username
     * @param pw is the password
     * @param mayReuseAddress inherit default socket behavior for time_wait
     * @return the http session API
     *
     * @throws NotOkHttpResponseException the HTTP session exception
     */
    @Override
    public HttpSessionAPI openProxySession(String protocol, String host,
    		int port, String user, String pw, boolean mayReuseAddress)
    		throws NotOkHttpResponseException {
        // On this platform a proxy session is an ordinary session.
        return openSession(protocol, host, port, user, pw, mayReuseAddress);
    }
    
    /**
     * Execute the given request.
     *
     * @param api is the HTTP session API
     * @param request is the user supplied HTTP request
     * @param timeout in msec
     * @param flags to control details
     * @param pinning is the pinning callback object for use when sending
     * https post requests
     * @param pins are the pinned SSL certs
     * @param context is the application dependent parameter to the
     * pinning callback.
     * @return fully inflated HTTP response
     *
     * @throws IOException and any kind of general, IO failure
     * @throws java.util.concurrent.TimeoutException when no response is got
     * @throws java.text.ParseException on bad http response
     */
    @Override
    public HttpResponse request(HttpSessionAPI api, HttpRequest request,
            long timeout, int flags, PinningAPI pinning, Set<String> pins,
            Object context)
                    throws IOException, TimeoutException, ParseException {
        // A null body gives bodyLen 0, so nothing is sent.
        int bodyLen = (request.getBody() == null) ? 0 :
            request.getBody().length;
        return request(api, request, timeout, flags, bodyLen,
                pinning, pins, context);
    }

    /**
     * Execute the given request.
     *
     * @param api is the HTTP session API.
     * @param request is the user supplied HTTP request.
     * @param timeout in msec.
     * @param flags to control details.
     * @param bodyLen the number of bytes of the body sub-array in
     * {@link HttpRequest#getBody()} to send. The value 0 denotes
     * that the {@link HttpRequest#getBody()} should not be sent
     * even if it contains data.
     * @param pinning is the pinning callback object for use when sending
     * https post requests
     * @param pins are the pinned SSL certs
     * @param context is the application dependent parameter to the
     * pinning callback.
     * @return fully inflated HTTP response.
     *
     * @throws IOException and any kind of general, IO failure
     * @throws java.util.concurrent.TimeoutException when no response is got
     * @throws java.text.ParseException on bad http response
     */
	@Override
	public HttpResponse request(HttpSessionAPI api, HttpRequest request,
			long timeout, int flags, int bodyLen, PinningAPI pinning,
			Set<String> pins, Object context) throws IOException,
			TimeoutException, ParseException {
        int count = 0;

        // count is 1 during the first attempt, so the loop runs with count 1, 2 and 3.
        while (count++ < MAX_ATTEMPTS) {

            // api must be a session opened by this requester. Any other HttpSessionAPI fails this
            // cast before any attempt is made.
            AndroidHttpSession session = (AndroidHttpSession) api;
            HttpURLConnection connection = null;

            try {
                connection = connect(session, request, timeout, flags, context);
                send(session, connection, request, bodyLen, pinning, pins);
                return receive(connection, request);
            } catch (Exception e) {

                // AndroidHttpSession.close does nothing, so the same session can serve the next
                // attempt.
                session.close();

                /*
                 * Fail fast for permanent failures:
                 *      1. Malformed URL
                 *      2. SSL Certificate Exception
                 *      3. RuntimeException
                 * And return error.
                 */
                if (e instanceof SSLHandshakeException ||
                        e instanceof MalformedURLException ||
                        e instanceof RuntimeException) {
                    final String MSG="Request failed: {} for {}/{}";
                    final String error = e.getMessage();
                    LOGGER.error(MSG, error, session, request);
                    throw e;
                }

                LOGGER.warn("Request error ({} of {}): {} for {}/{}", count,
                        MAX_ATTEMPTS, e.getMessage(), session, request);
                // Other failures, such as IOException or a timeout, are retried. The exception
                // from the third failure is rethrown.
                if (count < MAX_ATTEMPTS) {
                    continue;
                } else {
                    throw e;
                }
            } finally {
                // This also runs after a successful receive, which has already read and closed the
                // body stream.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        // The loop always returns or throws, so this point is not reached; the throw ends the
        // method for Java.
        DebugHelper.assertTrue(false);
        throw new TimeoutException("No response for: " + api + "/" + request);
    }

	/**
     * Performs the requested http request, notifying the client
     * upon response.
     *
     * @param api is the HTTP session API.
     * @param request is the user supplied HTTP request.
     * @param timeout in msec.
     * @param flags to control details.
     * @param pinning is the pinning callback object for use when sending
     * https post requests
     * @param pins are the pinned SSL certs
     * @param context is the application dependent parameter to the
     * pinning callback.
     * @param callback is the {@link HttpCallback} for handling response or
     * errors.
     */
	@Override
	public void request(HttpSessionAPI api, HttpRequest request, long timeout,
			int flags, PinningAPI pinning, Set<String> pins, Object context,
			HttpCallback callback) {
		int bodyLen = (request.getBody() == null) ? 0 : request.getBody().length;
		request(api, request, timeout, flags, bodyLen, pinning, pins, context, callback);
	}
	
    /**
     * Performs the requested http request, notifying the client
     * upon response.
     *
     * @param api is the HTTP session API.
     * @param request is the user supplied HTTP request.
     * @param timeout in msec.
     * @param flags to control details.
     * @param bodyLen the number of bytes of the body sub-array in
     * {@link HttpRequest#getBody()} to send. The value 0 denotes
	 * that the {@link HttpRequest#getBody()} should not be sent
     * even if it contains data.
     * @param pinning is the pinning callback object for use when sending
     * https post requests
     * @param pins are the pinned SSL certs
     * @param context is the application dependent parameter to the
     * pinning callback.
     * @param callback is the {@link HttpCallback} for handling response or
     * errors.
     */
	@Override
	public void request(HttpSessionAPI api, HttpRequest request, long timeout,
			int flags, int bodyLen, PinningAPI pinning, Set<String> pins,
			Object context, HttpCallback callback) {
		DebugHelper.assertTrue(callback != null);
		try {
			// With a callback, commonRequest returns null, so bReqAsync is true. Passing false
			// closes the session after every attempt.
			boolean bReqAsync = commonRequest(api, request, timeout, flags, 
					bodyLen, pinning, pins, context, callback, false) == null;
			DebugHelper.assertTrue(bReqAsync);
		} catch (IOException | TimeoutException | ParseException e) {
			DebugHelper.assertTrue(false);
			if (callback != null) {
				callback.onFailure(
						new TimeoutException("No response for: " + api
								+ "/" + request));
			}
		}
	}
        
    /*
     * Returns the response only when no callback is given. When bUseSync
     * is false, the session is closed after each attempt.
     */
    private HttpResponse commonRequest(HttpSessionAPI api, HttpRequest request,
			long timeout, int flags, int bodyLen, PinningAPI pinning,
			Set<String> pins, Object context, HttpCallback callback,
			boolean bUseSync) throws IOException, TimeoutException, 
			ParseException {
		
		// context must be an SSLContext or null. Any other type fails this cast before the first
		// attempt.
		SSLContext sslContext = (SSLContext) context;
		HttpResponse response = null;
		int count = 0;
        while (count++ < MAX_ATTEMPTS) {

            AndroidHttpSession session = (AndroidHttpSession) api;
            HttpURLConnection connection = null;

            try {
                connection = connect(session, request, timeout, flags, 
                		sslContext);
                send(session, connection, request, bodyLen, pinning, pins);
                response = receive(connection, request);
                // A RuntimeException thrown by onResponse goes to the caller, not to onFailure:
                // the request itself succeeded.
                if (callback != null) {
                	callback.onResponse(response);
                }
                return callback == null ? response : null;
            } catch (Exception e) {
                // Only onResponse throws once a response was received
                if (response != null) {
                    throw e;
                }

                session.close();

                /*
                 * Fail fast for permanent failures:
                 *      1. Malformed URL
                 *      2. SSL Certificate Exception
                 *      3. RuntimeException
                 * And return error.
                 */
                if (e instanceof SSLHandshakeException ||
                        e instanceof MalformedURLException ||
                        e instanceof RuntimeException) {
                    final String MSG="Request failed: {} for {}/{}";
                    final String error = e.getMessage();
                    LOGGER.error(MSG, error, session, request);
                    if (callback != null) {
                    	callback.onFailure(e);
                    	return null;
                    } else {
                    	throw e;
                    }
                }

                LOGGER.warn("Request error ({} of {}): {} for {}/{}", count,
                        MAX_ATTEMPTS, e.getMessage(), session, request);
                if (count < MAX_ATTEMPTS) {
                	continue;
                } else {
                	if (callback != null) {
                		callback.onFailure(e);
                        return null;
                	} else {
                		throw e;
                	}
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                // On the asynchronous path the session is closed after every attempt, successful
                // or not.
                if (!bUseSync) {
                    session.close();
                }
            }
        }
        DebugHelper.assertTrue(false);
        if (callback != null) {
        	callback.onFailure(new TimeoutException("No response for: " 
        			+ api + "/" + request));
        	return null;
		} else {
			throw new TimeoutException("No response for: " + api + "/" + 
					request);
		}
	}


    @Override
    public HttpResponse request(ConnectionType type, String carrier,
            String label, int slot, HttpRequest request, long timeout) {
        // Callers should check isExplicitConnectionTypeSupported first, because this always
        // throws.
        throw new UnsupportedOperationException(
                "Explicit connection type not supported on this platform");
    }
    
    @Override
    public boolean isExplicitConnectionTypeSupported() {
        return false;
    }
	
	private HttpURLConnection connect(AndroidHttpSession session,
            HttpRequest request, long timeout, int flags, Object context)
            throws IOException {
        HttpURLConnection connection = session.getConnection(request,
                timeout, context);
        // Without the flag, the connection keeps its default redirect handling.
        if (HttpRequesterAPI.Flag.NO_AUTO_REDIRECT.isFlagSet(flags)) {
            connection.setInstanceFollowRedirects(false);
        }
        return connection;
    }

    private void send(AndroidHttpSession session, HttpURLConnection connection,
            HttpRequest request, int bodyLen, PinningAPI pinning,
            Set<String> pins) throws IOException {
        OutputStream outputStream = null;
        try {
            // bodyLen 0 sends nothing, even when the request holds a body.
            if (bodyLen > 0) {
                DebugHelper.assertTrue(request.getBody() != null &&
                        request.getBody().length == bodyLen);
                connection.setDoOutput(true);
                // Fixed-length streaming has to be set before verifyCerts connects. A connected
                // HttpURLConnection rejects it.
                connection.setFixedLengthStreamingMode(bodyLen);
                // For HTTPS, the certificates are checked before any of
                //  the body is written.
                if (connection instanceof HttpsURLConnection) {
                    HttpsURLConnection sconn = (HttpsURLConnection) connection;
                    // A failed check throws SSLHandshakeException before any byte of the body is
                    // written.
                    verifyCerts(sconn, session._host, pinning, pins);
                }
                try {
                    outputStream = connection.getOutputStream();
                    outputStream.write(request.getBody(), 0, bodyLen);
                    outputStream.flush();
                } catch (IOException ex) {
                    LOGGER.error("Request body cannot be written to the " +
                            "output stream {} {}", connection.getURL(),
                            ex.getMessage());
                    throw ex;
                }
            } else {
                // Requests without a body get the same hostname and pinning checks.
                if (connection instanceof HttpsURLConnection) {
                    HttpsURLConnection sconn = (HttpsURLConnection) connection;
                    verifyCerts(sconn, session._host, pinning, pins);
                }
            }
        } finally {
            if (outputStream != null) {
                try {
                    // A close failure is only logged, so it cannot replace the outcome of the
                    // write.
                    outputStream.close();
                } catch (Exception e) {
                    LOGGER.error("Closing Output Stream - IOException " +
                            "{}", e.getMessage());
                }
            }
        }
    }

    private HttpResponse receive(HttpURLConnection connection,
            HttpRequest request) throws IOException, ParseException {
        InputStream inputStream = null;
        try {
            // getResponseCode sends the request if that has not happened yet. Error codes read
            // from getErrorStream, which may return null and leave the response without a body.
            if (connection.getResponseCode() <
                    HttpURLConnection.HTTP_BAD_REQUEST)  {
                inputStream = connection.getInputStream();
            } else {
                // 4xx and 5xx responses are read from the error stream.
                inputStream = connection.getErrorStream();
            }
            final HttpResponse response = getResponseHeaders(request,
                    connection);
            if (inputStream != null) {
                // The stream is closed right after this, and the caller disconnects the
                // connection, so setBody must take everything it needs before returning.
                response.setBody(inputStream);
            }
            return response;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    LOGGER.error("Closing Input Stream - IOException " +
                            "{}", e.getMessage());
                }
            }
        }
    }
    
    private void verifyCerts(HttpsURLConnection sconn, String host,
            PinningAPI pinning, Set<String> pins) throws IOException {
        sconn.connect(); // Handshake now so the certificates can be checked.
        // The hostname check runs on every HTTPS request. Pinning runs only when a pinning
        // callback is given.
        if (!new SocketUtils.ExtendedHostnameVerifier(host).verify(sconn)) {
            throw new SSLHandshakeException(
                    "Hostname verification failed " + sconn.getURL().getHost());
        }
        if (pinning != null) {
            if (!pinning.validateCerts(sconn, pins)) {
                throw new SSLHandshakeException(
                        "Certificate pinning failed for " +
                                sconn.getURL().getHost());
            }
        }
    }

    private HttpResponse getResponseHeaders(HttpRequest request,
            HttpURLConnection connection)
                    throws ParseException {
        // Get the map of header fields
        final Map<String, List<String>> headerFields =
                connection.getHeaderFields();
        // Check if we have obtained a null response
        if (headerFields == null || headerFields.get(null) == null) {
            // HttpURLConnection keeps the status line under the null key; without it there is no
            // response to parse.
            throw new ParseException("Missing Status Line", 0);
        }
        // Extract the status-line.
        final String statusLine = headerFields.get(null).get(0);
        // Extract the status code and the reason phrase.
        final HttpResponse.HttpStatusLine status =
                new HttpResponse.HttpStatusLine(statusLine);
        // Extract the response code
        final int responseCode = status.getStatusCode();
        // Extract the response message
        final String responseMessage = status.getReasonPhrase();
        final HttpResponse response = new HttpResponse(request,
                responseCode, responseMessage, null, null);
        // Process each header field
        for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
            final String key = entry.getKey();	// may be null
            // Skips the status line so it is not added as a header.
            if (key == null) {
                continue;
            }
            // Each value is added separately, so repeated headers keep every value.
            for (final String value : entry.getValue()) {
                response.getHeaders().addValue(key, value);
            }
        }
        return response;
    }
    
	/**
	 * Used to open sessions on an Android platform.
	 */
	private static class AndroidHttpSession implements HttpSessionAPI {

		protected final String _protocol;
		protected final String _host;
		protected final int _port;
		protected final String _user;
		protected final String _pw;
		private final SocketUtils.PrepSocketAPI _prepSocket;

		/**
		 * Constructor.
		 *
		 * @param protocol is the protocol
		 * @param host is the hostname
		 * @param port of HTTP service
		 * @param user is user name
		 * @param pw is the password
		 * @param mayReuseAddress inherit default socket behavior for time_wait
		 * @param prepSocket the callback preparing the sockets, may be null
		 */
		public AndroidHttpSession(String protocol, String host, int port,
				String user, String pw, boolean mayReuseAddress,
				SocketUtils.PrepSocketAPI prepSocket) {
			_protocol = protocol;
			_host = host;
			_port = port;
			_user = user;
			_pw = pw;
			_prepSocket = prepSocket;
		}

		/**
         * Creates a connection for the requested Http request.
         *
         * @param request the intended Http request
         * @param timeout in msec
         * @param context is the application dependent parameter to the
         * pinning callback.
         * @return a connection
         * @throws IOException if one occurs
         */
        public synchronized HttpURLConnection getConnection(HttpRequest request,long timeout, Object context)
                throws IOException {
            // Protocol, host and port come from the session; the request URI supplies only the
            // path and query.
            URL url = getUrl(request.getRequestLine().getUri());
            final String method = request.getRequestLine().getMethod();
            // Connection timeouts take int values.
            int timeoutMs = (int) timeout;
            HttpURLConnection connection = HttpHelper.makeHttpConnection(url, method, timeoutMs, _prepSocket, context);
            setRequestHeaders(connection, request);
            // The session's user, when one is set, is sent as Basic credentials.
            if (_user != null) {
                connection.setRequestProperty(HttpHeaders.HttpHeaderType.AUTHORIZATION.toString(), "Basic " +
                        ApacheCodecBase64.encodeBase64String((_user + ":" + (_pw == null ? "" : _pw)).getBytes(StandardCharsets.UTF_8)));
            }
            // The method has to be set before the connection is opened.
            connection.setRequestMethod(request.getRequestLine().getMethod());
            connection.setReadTimeout(timeoutMs);
            connection.setConnectTimeout(timeoutMs);
            return connection;
        }

		/**
		 * Called when the session is no longer needed. Does nothing here.
		 */
		@Override
		public void close() {
		}

		/**
		 * Gets a description of this session (for error reporting).
		 *
		 * @return A description of this session
		 */
		@Override
		public String toString() {
			return _protocol + "://" + _host + ":" + _port;
		}

		private URL getUrl(String uri) throws MalformedURLException {
			return new URL(_protocol, _host, _port, uri);
        }

		private void setRequestHeaders(final HttpURLConnection connection,
				HttpRequest request) {
			DebugHelper.assertTrue(request.getHeaders() != null);
			Set<Map.Entry<String, String>> headers =
					request.getHeaders().getHeadersMap().entrySet();
			for (final Map.Entry<String, String> current : headers) {
				// addRequestProperty adds values instead of replacing them, so properties set by
				// makeHttpConnection stay in place.
				connection.addRequestProperty(current.getKey(),
						current.getValue());
			}
		}
	}

	/**
	 * Proxy credentials are ignored on this platform.
	 */
	@Override
	public void setProxyAuth(String proxyUser, String proxyPassword) {
	}
}
