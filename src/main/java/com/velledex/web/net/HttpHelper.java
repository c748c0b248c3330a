/*
 * Static helpers for building and sending HTTP requests and reading responses. Responses can be
 * built from a local file on top of DEFAULT_HEADER, checked for HTML, gzip, content length and
 * no-store, and decompressed. Requests go out along three paths: an HttpURLConnection from
 * makeHttpConnection passed to makeRequest, a raw socket where header text and body are written
 * and the reply is parsed incrementally, or an HttpRequesterAPI session. The many makeRequest
 * overloads fill in defaults and lead into those paths; a URL, for instance, is turned into host,
 * port, TLS flag and Host header before the socket path runs.
 */
package com.velledex.web.net;

import com.velledex.apache.commons.IOUtils;
import com.velledex.utilities.DebugHelper;
import com.velledex.utilities.StringHelper;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.DefaultIncrementalBodyHandler;
import com.velledex.web.http.HttpCallback;
import com.velledex.web.http.HttpDate;
import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpRequesterAPI;
import com.velledex.web.http.HttpResponse;
import com.velledex.web.http.HttpSessionAPI;
import com.velledex.web.http.PinningAPI;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.text.ParseException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;

/**
 * Helper functions for doing HTTP requests
 */
public final class HttpHelper {
	/**
	 * Carries its own CRLF so it can be joined straight into a raw header block such as
	 * DEFAULT_HEADER.
	 */
	public static final String ACCESS_CONTROL_ALLOW_HEADER_VAL = "Access-Control-Allow-Origin: *\r\n";

	/**
	 * Base for file responses: a 200 status line and two header lines, each ending in CRLF;
	 * getResponseFromFile parses it and then adds Content-Type and Last-Modified.
	 */
	public static final String DEFAULT_HEADER = "HTTP/1.1 200 OK\r\n"
			+ "Server: ExampleServer\r\n"
			+ ACCESS_CONTROL_ALLOW_HEADER_VAL;

	private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(HttpHelper.class.getSimpleName());
	/**
	 * Matched as a substring of Content-Encoding, so a value such as "x-gzip" also triggers
	 * decompression.
	 */
	private static final String GZIP_VALUE = "gzip";

	/**
	 * Throwing here blocks instantiation even through reflection; every member of the class is
	 * static.
	 */
	private HttpHelper() {
		throw new AssertionError();
	}

	/**
	 * Reads value as a file, returns success/failure
	 * @param fileName File to read
	 * @return Get a response with the body set from file
	 * @throws NotFoundException File was not found
	 */
	public static HttpResponse getResponseFromFile(String fileName) throws NotFoundException, IOException {
		HttpResponse resp;
		try {
			resp = new HttpResponse(DEFAULT_HEADER);
		} catch (ParseException e) {
			// DEFAULT_HEADER is a fixed constant, so a parse failure counts as a programming error
			// and becomes an unchecked exception instead of a declared one.
			throw new IllegalStateException("Bad headers");
		}

		// Content-Type is chosen by name suffix only: names ending in "js" get text/javascript,
		// names ending in "css" get text/css, and any other name gets no Content-Type.
		if (fileName.endsWith("js")) {
			resp.getHeaders().addValue(HttpHeaders.HttpHeaderType.CONTENT_TYPE, "text/javascript");
		} else if (fileName.endsWith("css")) {
			resp.getHeaders().addValue(HttpHeaders.HttpHeaderType.CONTENT_TYPE, "text/css");
		}

		return getResponseFromFile(resp, fileName);
	}

	/**
	 * Reads value as a file, returns success/failure
	 * @param resp Response to write
	 * @param fileName File to read
	 * @return Get a response with the body set from file
	 * @throws NotFoundException File was not found
	 */
	public static HttpResponse getResponseFromFile(HttpResponse resp, String fileName) throws NotFoundException,
			IOException {
		FileInputStream fileInputStream = null;
		BufferedInputStream bis = null;

		File file = new File(fileName);
		try {
			fileInputStream = new FileInputStream(file);
			bis = new BufferedInputStream(fileInputStream);
			// Last-Modified comes from the file's modification time as formatted by HttpDate.
			resp.getHeaders().addValue(HttpHeaders.HttpHeaderType.LAST_MODIFIED,
					HttpDate.getTimeString(file.lastModified()));

			// Both streams are closed in the finally block right after this call, so setBody has
			// to read the file completely for the response to keep it.
			resp.setBody(bis);
		} catch (FileNotFoundException e) {
			// Only the bare file name goes into the message, not the full path that was opened.
			throw new NotFoundException("File not found: " + file.getName());
		} finally {
			if (fileInputStream != null) {
				fileInputStream.close();
			}

			if (bis != null) {
				bis.close();
			}
		}
		return resp;
	}

	public static String getHtml(HttpResponse resp) throws NotFoundException, IOException {
		// A missing Content-Type, or one without text/html such as application/json, is reported
		// as NotFoundException, and so is a missing body.
		String htmlHeaderLine = resp.getHeaders().getHeaderLine(HttpHeaders.HttpHeaderType.CONTENT_TYPE);
		if (htmlHeaderLine == null || !htmlHeaderLine.contains("text/html")) {
			throw new NotFoundException("Response does not contain HTML.");
		}
		byte[] body = resp.getBody();
		if (body == null) {
			throw new NotFoundException("Response has no body.");
		}
		String contentEncoding = resp.getHeaders().getHeaderLine(HttpHeaders.HttpHeaderType.CONTENT_ENCODING);
		// Only the local copy is decompressed; resp keeps its compressed body and
		// Content-Encoding, unlike gunzipResponse.
		if (contentEncoding != null && contentEncoding.contains(GZIP_VALUE)) {
			body = gunzipData(body);
		}
		return new String(body, HttpResponse.getCharset(resp.getHeaders()));
	}

	/**
	 * Decompresses a whole gzip byte array in memory; data that is not valid gzip surfaces as
	 * IOException, and the stream is closed quietly whether or not reading succeeded.
	 */
	public static byte[] gunzipData(byte[] data) throws IOException {
		GZIPInputStream gunzip = null;
		try {
			gunzip = new GZIPInputStream(new ByteArrayInputStream(data));
			return IOUtils.toByteArray(gunzip);
		} finally {
			IOUtils.closeQuietly(gunzip);
		}
	}

	/**
	 * A null response, a missing header or an unparsable value all become NotFoundException. For
	 * example "1024" gives 1024, "-5" gives -5 because parseInt accepts a sign, and "3000000000"
	 * fails because it exceeds Integer.MAX_VALUE.
	 */
	public static int getContentLength(HttpResponse resp) throws NotFoundException {
		if (resp == null) {
			throw new NotFoundException("No response headers");
		}

		String contentLengthStr = resp.getHeaders().getValue(HttpHeaders.HttpHeaderType.CONTENT_LENGTH);
		if (contentLengthStr == null) {
			throw new NotFoundException("No content-length header");
		}

		try {
			return Integer.parseInt(contentLengthStr);
		} catch (NumberFormatException e) {
			throw new NotFoundException("Invalid content-length value: " + contentLengthStr + " error: "
					+ e.getMessage());
		}
	}

	/**
	 * Same parsing as the HttpResponse overload, but applied to a headers object directly and
	 * without a null check on it.
	 */
	public static int getContentLength(HttpHeaders headers) throws NotFoundException {
		String contentLengthStr = headers.getValue(HttpHeaders.HttpHeaderType.CONTENT_LENGTH);
		if (contentLengthStr == null) {
			throw new NotFoundException("No content-length header");
		}

		try {
			return Integer.parseInt(contentLengthStr);
		} catch (NumberFormatException e) {
			throw new NotFoundException("Invalid content-length value: " + contentLengthStr + " error: "
					+ e.getMessage());
		}
	}

	/**
	 * Unzips the response in place
	 */
	public static HttpResponse gunzipResponse(HttpResponse resp) throws IOException {
		// With no body or no gzip encoding nothing changes; the same object is returned either
		// way.
		byte[] body = resp.getBody();
		if (body != null) {
			String contentEncoding = resp.getHeaders().getValue(HttpHeaders.HttpHeaderType.CONTENT_ENCODING);
			if (contentEncoding != null && contentEncoding.contains(GZIP_VALUE)) {
				resp.setBody(gunzipData(body));
				// Dropping Content-Encoding keeps the headers consistent with the now plain body,
				// so a second call leaves it alone instead of trying to decompress again.
				resp.getHeaders().remove(HttpHeaders.HttpHeaderType.CONTENT_ENCODING);
			}
		}
		return resp;
	}

	/**
	 * Case-insensitive substring test over each value of one header, so "private, NO-STORE"
	 * matches; a null list means the header is absent and yields false.
	 */
	private static boolean hasNoStoreValue(List<String> headers) {
		if (headers == null) {
			return false;
		}

		for (String header : headers) {
			if (header.toLowerCase().contains("no-store")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Determines if the no-store header value exists
	 */
	public static boolean hasNoStoreHeader(HttpResponse resp) {
		// check the pragma header if cache-control has no no-store value
		boolean isNoStore = hasNoStoreValue(resp.getHeaders().getValues(HttpHeaders.HttpHeaderType.CACHE_CONTROL));
		if (!isNoStore) {
			isNoStore = hasNoStoreValue(resp.getHeaders().getValues("pragma"));
		}

		return isNoStore;
	}

	/**
	 * A non-null hostname is returned unchanged; only a null one is replaced by the Host header
	 * passed through InetHelper.getHostnameOnly. The result is null when neither supplies a value,
	 * and request must be non-null in that case.
	 */
	public static String getHostname(String hostname, HttpRequest request) {
		if (hostname == null && request.getHeaders() != null) {
			hostname = request.getHeaders().getValue(HttpHeaders.HttpHeaderType.HOST);
			if (hostname != null) {
				hostname = InetHelper.getHostnameOnly(hostname);
			}
		}
		return hostname;
	}

	/**
	 * Creates an HttpURLConnection
	 */
	public static HttpURLConnection makeHttpConnection(URL url, String requestMethod) throws IOException {
		// A timeout of -1 skips setting timeouts, so the connection keeps its defaults.
		return makeHttpConnection(url, requestMethod, -1, null);
	}

	/**
	 * Creates an HttpURLConnection
	 */
	public static HttpURLConnection makeHttpConnection(URL url, String requestMethod, int timeoutMs) throws IOException {
		return makeHttpConnection(url, requestMethod, timeoutMs, null);
	}

	/**
	 * Creates an HttpURLConnection with a socket preparation callback
	 */
	public static HttpURLConnection makeHttpConnection(URL url, String requestMethod, int timeoutMs,
			SocketUtils.PrepSocketAPI prepSocket) throws IOException {
		return makeHttpConnection(url, requestMethod, timeoutMs, prepSocket, null);
	}

	/**
	 * Creates an HttpURLConnection with a socket preparation callback
	 */
	public static HttpURLConnection makeHttpConnection(URL url, String requestMethod, int timeoutMs,
			SocketUtils.PrepSocketAPI prepSocket, Object callbackArgument) throws IOException {
		// The cast assumes an http or https URL; for other protocols openConnection returns a type
		// that is not an HttpURLConnection and the cast fails.
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod(requestMethod);
		// Only POST enables output, and makeRequest uses getDoOutput to decide whether to write a
		// body, so every other method is sent without one.
		if (requestMethod.equals("POST")) {
			connection.setDoOutput(true);
		}

		// Negative values keep the defaults, while zero is passed on and HttpURLConnection treats
		// it as no timeout; one value bounds both connecting and each read.
		if (timeoutMs >= 0) {
			connection.setConnectTimeout(timeoutMs);
			connection.setReadTimeout(timeoutMs);
		}

		// Plain http connections ignore prepSocket and callbackArgument.
		if (connection instanceof HttpsURLConnection) {
			// Use an ssl socket factory that runs the callback
			SecureIO.SSLSocketFactoryWithCallback sslSocketFactory = new SecureIO.SSLSocketFactoryWithCallback(prepSocket,
					callbackArgument);
			((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
		}

		return connection;
	}

	public static HttpResponse makeRequest(HttpURLConnection connection, HttpRequest request) throws IOException,
			ParseException {
		return makeRequest(connection, request, null);
	}

	/**
	 * Makes an http(s) request on the connection and reads the response
	 */
	public static HttpResponse makeRequest(HttpURLConnection connection, HttpRequest request,
			PinningAPI pinningCallback) throws IOException, ParseException {
		// The headers map holds one value per name, and each entry becomes one request property.
		for (Map.Entry<String, String> headerEntry : request.getHeaders().getHeadersMap().entrySet()) {
			connection.setRequestProperty(headerEntry.getKey(), headerEntry.getValue());
		}

		// verify with an extended hostname verifier if one is set; pinning callbacks are not supported here
		if (connection instanceof HttpsURLConnection) {
			HttpsURLConnection httpsUrl = (HttpsURLConnection) connection;
			HostnameVerifier hostnameVerifier = httpsUrl.getHostnameVerifier();
			// The explicit check runs only when the connection already carries a
			// SocketUtils.ExtendedHostnameVerifier.
			if (hostnameVerifier instanceof SocketUtils.ExtendedHostnameVerifier) {
				SocketUtils.ExtendedHostnameVerifier verifier = (SocketUtils.ExtendedHostnameVerifier) hostnameVerifier;
				// Connecting first completes the TLS handshake, so the verifier has a live
				// connection to inspect, and a failed check throws before any body is sent.
				connection.connect();
				if (!verifier.verify(httpsUrl)) {
					throw new IOException("Certificate verification failed" + connection);
				}
			}
			DebugHelper.assertTrue(pinningCallback == null);
		}

		if (connection.getDoOutput()) {
			LOGGER.debug("HttpHelper: makeRequest: sending POST body");

			try (OutputStream outputStream = connection.getOutputStream()) {
				// A multipart body is streamed by the request itself; otherwise the single body
				// array is written unchanged, and try-with-resources closes the stream after the
				// flush.
				if (request.hasMultiPartBody()) {
					LOGGER.debug("HttpHelper: makeRequest: writeMultiPartBody");
					request.writeMultiPartBody(outputStream);
				} else {

					outputStream.write(request.getBody());
				}
				outputStream.flush();
			}
		}

		// build an http response
		HttpResponse response = new HttpResponse(request);
		LOGGER.debug("HttpHelper: makeRequest: retrieving headers");

		for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
			// HttpURLConnection reports the status line under a null key, so that entry becomes
			// the status line, and every other key adds each of its values as a header.
			if (entry.getKey() == null) {
				DebugHelper.assertTrue(response.getStatusLine() == null);
				response.setStatusLine(entry.getValue().get(0));
			} else {
				for (String fieldValue : entry.getValue()) {
					LOGGER.debug("HttpHelper: retrieved header {}", fieldValue);
					response.getHeaders().addValue(entry.getKey(), fieldValue);
				}
			}
		}

		// getErrorStream is non-null only when the server answered with an error status, and it
		// then carries the error body; trying it first avoids getInputStream, which throws for
		// such statuses.
		InputStream inputStream = connection.getErrorStream();
		if (inputStream == null) {
			inputStream = connection.getInputStream();
		}

		if (inputStream == null) {
			throw new IOException("No response inputstream");
		} else {
			// The connection's stream is closed once setBody returns, so the body has to be read
			// inside setBody.
			try (BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream)) {
				LOGGER.debug("HttpHelper: makeRequest: reading body");

				response.setMultiPartBody(null);
				response.setBody(bufferedInputStream);
			} catch (IOException e) {
				// A read failure is swallowed only for status 200, which keeps the headers already
				// gathered; any other status rethrows it.
				if (response.getStatusLine().getStatusCode() == 200) {
					LOGGER.warn("Ignoring IOException for good response");
				} else {
					throw e;
				}
			}
		}

		LOGGER.debug("HttpHelper: makeRequest: response\n{}", response);
		return response;
	}

	public static HttpResponse makeRequest(HttpRequest request, InetAddress address, int port) throws IOException,
			ParseException {
		// TLS is chosen only when port equals InetHelper.DEFAULT_HTTPS_PORT; any other port sends
		// plain HTTP.
		return makeRequest(request, address, port, port == InetHelper.DEFAULT_HTTPS_PORT);
	}

	public static HttpResponse makeRequest(HttpRequest request, InetAddress dest, int port, boolean isHttps)
			throws IOException, ParseException {
		return makeRequest(request, dest.getHostName(), port, isHttps, -1, -1);
	}

	public static HttpResponse makeRequest(HttpRequest request, String hostname, int port, boolean overSsl,
			int connTimeout, int readTimeout) throws IOException {
		return makeRequest(request, hostname, port, overSsl, connTimeout, readTimeout, null);
	}

	public static HttpResponse makeRequest(HttpRequest request, String hostname, int port, boolean overSsl,
			int connTimeout, int readTimeout, HostnameVerifier verifier) throws IOException {
		Socket socket;
		// Without a verifier the plain overload is used; with one, the verifier is handed on to
		// SocketUtils.
		if (verifier == null) {
			socket = SocketUtils.getConnectedSocket(hostname, port, overSsl, connTimeout, readTimeout);
		} else {
			socket = SocketUtils.getConnectedSocket(hostname, port, overSsl, connTimeout, readTimeout, verifier);
		}
		// try-with-resources closes the socket as soon as the response is parsed, so the whole
		// reply must be read inside the inner call.
		try (Socket s = socket) {
			return makeRequest(request, s);
		}
	}

	public static HttpResponse makeRequest(HttpRequesterAPI proxy, HttpRequest request, boolean isHttps, String dest,
			int port, int timeoutSeconds, PinningAPI pinningCallback, Set<String> whiteList) throws IOException,
			TimeoutException, ParseException {
		return makeRequest(proxy, request, isHttps, dest, port, timeoutSeconds, pinningCallback, whiteList, null);
	}

	public static HttpResponse makeRequest(HttpRequesterAPI proxy, HttpRequest request, boolean isHttps, String dest,
			int port, int timeoutSeconds, PinningAPI pinningCallback, Set<String> whiteList,
			Object callbackArgument) throws IOException, TimeoutException, ParseException {
		HttpSessionAPI session = proxy.openSession(isHttps ? "https" : "http", dest, port, null, null, false);
		// Seconds become milliseconds through a long multiply, so large values do not overflow
		// int: 5 becomes 5000L, and 3000000 becomes 3000000000L, which is beyond
		// Integer.MAX_VALUE.
		return proxy.request(session, request, timeoutSeconds * 1000L, 0, pinningCallback, whiteList, callbackArgument);
	}

	/**
	 * A failure to open the session goes to callback.onFailure and the method returns, so opening
	 * errors reach the caller through the callback instead of being thrown.
	 */
	public static void makeRequest(HttpRequesterAPI proxy, HttpRequest request, boolean isHttps, String dest, int port,
			int timeoutSeconds, PinningAPI pinningCallback, Set<String> whiteList, Object callbackArgument,
			HttpCallback callback) {
		HttpSessionAPI session;
		try {
			session = proxy.openSession(isHttps ? "https" : "http", dest, port, null, null, false);
		} catch (IOException e) {
			callback.onFailure(e);
			return;
		}

		proxy.request(session, request, timeoutSeconds * 1000L, 0, pinningCallback, whiteList, callbackArgument, callback);
	}

	public static HttpResponse makeRequest(URL url) throws IOException {
		return makeRequest(url, 0);
	}

	public static HttpResponse makeRequest(URL url, int timeoutMs) throws IOException {
		return makeRequest(url, new HttpRequest("GET", url.getFile()), timeoutMs);
	}

	/**
	 * Sends a request to the url's host, with the host header set
	 */
	public static HttpResponse makeRequest(URL url, HttpRequest request, int timeoutMs) throws IOException {
		return makeRequest(url, request, timeoutMs, null);
	}

	/**
	 * Sends a request to the url's host, with the host header set to hostname, or to the url's host if null
	 */
	public static HttpResponse makeRequest(URL url, HttpRequest request, int timeoutMs, final String hostname)
			throws IOException {

		// The Host header takes hostname when one is given, yet the socket always connects to the
		// URL's host, so a request can go to one address while naming another host.
		String hostHeader = hostname;

		if (hostHeader == null) {
			hostHeader = url.getHost();

		}

		request.getHeaders().setValue(HttpHeaders.HttpHeaderType.HOST, hostHeader);
		// An absent port (-1) falls back to the protocol default, 80 for http or 443 for https;
		// TLS is chosen when the protocol name ends in "s", and timeoutMs serves as both the
		// connect and the read timeout.
		return makeRequest(request, url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort(),
				url.getProtocol().endsWith("s"), timeoutMs, timeoutMs);
	}

	/**
	 * Makes a request using a raw socket
	 */
	public static HttpResponse makeRequest(String header, byte[] body, Socket socket) throws IOException {
		// The stream is flushed but not closed, since closing a socket's stream closes the socket
		// while the reply still has to be read from it.
		BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());
		// The header string must already hold the complete header block, ending blank line
		// included, because the body is written directly after it.
		out.write(header.getBytes(StringHelper.CHARSET_UTF_8));
		if (body != null && body.length > 0) {
			out.write(body);
		}
		out.flush();
		HttpResponse response = new HttpResponse();
		try {
			// A false result means no valid response was assembled and becomes IOException; a
			// ParseException is wrapped the same way.
			if (!response.addIncrementalData(socket.getInputStream(), LOGGER,
					DefaultIncrementalBodyHandler.INSTANCE, null)) {
				throw new IOException("Invalid response: " + response.getHeaders());
			}
		} catch (ParseException e) {
			throw new IOException("Bad response", e);
		}
		return response;
	}

	public static HttpResponse makeRequest(HttpRequest request, Socket socket) throws IOException {
		// Turns the request's headers into text and sends them with its body over the raw-socket
		// path.
		return makeRequest(request.getHeadersString(), request.getBody(), socket);
	}

	public static boolean isHeadRequest(HttpRequest request) {
		// Each step is null-checked, and the method must equal "HEAD" exactly, so "head" returns
		// false.
		return request != null && request.getRequestLine() != null && request.getRequestLine().getMethod() != null
				&& request.getRequestLine().getMethod().equals("HEAD");
	}

	public static boolean isRedirect(int statusCode) {
		// Only 301 and 302 count; 303, 307 and 308 return false.
		return statusCode == 301 || statusCode == 302;
	}
}
