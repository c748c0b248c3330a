package com.velledex.web.http;

import com.velledex.apache.commons.StringUtils;
import com.velledex.utilities.Platform;
import org.apache.http.impl.EnglishReasonPhraseCatalog;
import com.velledex.web.net.SecureIO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Static helpers for the HTTP code; the private constructor keeps the class from being
 * instantiated.
 */
public final class HttpUtils {

	/**
	 * Header bytes are read and written as US-ASCII.
	 */
	public static final Charset HEADER_CHARSET = StandardCharsets.US_ASCII;
	
	private HttpUtils() { }
	
	/**
	 * Get a common status text for the status code
	 * @param statusCode http status code
	 * @param locale locale
	 * @return status text if found, otherwise null
	 */
	public static String getStatusText(final int statusCode, final Locale locale) {
		// Negative codes throw here, while unknown non-negative codes yield null below.
		if (statusCode < 0) {
			throw new IllegalArgumentException("Status code may not be negative. sc=" + statusCode);
		}
		
		// The catalog throws IllegalArgumentException for codes it does not cover, and that is
		// turned into the documented null.
		try {
			return EnglishReasonPhraseCatalog.INSTANCE.getReason(statusCode, locale);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Read a raw binary line
	 * @param stream input stream
	 * @return bytes from raw line or return null if eof
	 * @throws IOException if readiing the steam fails
	 */
	public static byte[] readRawLine(final InputStream stream) throws IOException {
		// Reads one byte at a time so nothing past the line end is taken from the stream.
		final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

		int read;
		do {
			read = stream.read();
			if (read < 0) {
				break;
			}
			
			// The terminating '\n' is kept in the returned bytes, as is any '\r' before it.
			byteStream.write(read);
			
		} while (read != '\n');
		
		// Null only when end of stream comes before any byte; a last line without '\n' is still
		// returned.
		return (byteStream.size() == 0) ? null : byteStream.toByteArray();
	}
	
	/**
	 * Get content length description from the response.<BR>
	 * Rules are:<BR>
	 * 	if headers has content-length, return value<BR>
	 *  else if headers has transfer-encoding, return &lt;value&gt;<BR>
	 * 	else if status code is 100-199 or status code is 204 or 304 return "&lt;0&gt;"<BR>
	 *  else return "&lt;unknown&gt;"
	 * 
	 * @param response http response
	 * @return content length description
	 */
	public static String getContentLengthDescription(final HttpResponse response) {
		final HttpHeaders headers = response.getHeaders();
		
		String contentLen = headers.getValue(HttpHeaders.HttpHeaderType.CONTENT_LENGTH);
		// A blank Content-Length falls through to the next rule, like a missing one.
		if (!StringUtils.isBlank(contentLen)) {
			return contentLen;
		}
		
		contentLen = headers.getValue(HttpHeaders.HttpHeaderType.TRANSFER_ENCODING);
		if (!StringUtils.isBlank(contentLen)) {
			return "<" + contentLen + ">";
		}
		
		int status = response.getStatusLine().getStatusCode();
		// 1xx, 204 and 304 responses carry no body, so the length is known to be zero.
		if ((status >= 100 && status < 200) || status == 204 || status == 304) {
			return "<0>";
		}
		
		return "<unknown>";
	}
	
	/**
	 * Configure a connection per safety rules
	 * @param url url
	 * @param isSecure is connection secure
	 * @return http connection
	 * @throws IOException if url.open fails
	 */
	public static HttpURLConnection configureSafeConnection(final URL url, final boolean isSecure)
			throws IOException {
		return configureSafeConnection(url, isSecure, null);
	}

	/**
	 * configure safe connection with a secure socket factory if it is safe to do so.
	 * @param url url
	 * @param isSecure is connection secure
	 * @param handshakeListener socket factory listener
	 * @return http connection
	 * @throws IOException if url.open fails 
	 */
	public static HttpURLConnection configureSafeConnection(final URL url, final boolean isSecure,
			final HandshakeCompletedListener handshakeListener) throws IOException {

		return configureSafeConnection(url, isSecure, handshakeListener, null);
	}

	/**
	 * configure safe connection with a secure socket factory if it is safe to do so.
	 * 
	 * @param url url
	 * @param isSecure is connection secure
	 * @param handshakeListener socket factory listener
	 * @param context ssl socket factory ssl context
	 * @return http connection
	 * @throws IOException if url.open fails 
	 */
	public static HttpURLConnection configureSafeConnection(final URL url, final boolean isSecure,
			final HandshakeCompletedListener handshakeListener, SSLContext context) throws IOException {

		// only add SSL socket factory for secure connections on non-Apple platforms
		if (!isSecure || Platform.isApple()) {
			// Non-secure requests, and all requests on Apple platforms, get the connection as
			// opened, with platform defaults.
			return (HttpURLConnection) url.openConnection();
		}

		// The listener goes on each secure socket as the factory prepares it
		SecureIO.SSLSocketFactoryWithCallback socketFactory = new SecureIO.SSLSocketFactoryWithCallback(handshakeListener == null ? null
				: (socket, address) -> ((SSLSocket) socket).addHandshakeCompletedListener(handshakeListener), context);
        // When isSecure is set, the URL must be https, or this cast throws ClassCastException.
        final HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setSSLSocketFactory(socketFactory);
        connection.setRequestProperty("charset", "utf-8");
        return connection;
	}
	
	/**
	 * Check if a request is a post request.
	 * @param request request to check
	 * @return true if request is post request
	 */
	public static boolean isPostRequest(final HttpRequest request) {
		// A null request or request line gives false rather than throwing; the method name matches
		// without regard to case.
		return (request != null && request.getRequestLine() != null &&
				"POST".equalsIgnoreCase(request.getRequestLine().getMethod()));
	}
	
}
