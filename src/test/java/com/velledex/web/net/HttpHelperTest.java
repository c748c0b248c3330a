/*
 * Exercises HttpHelper against a local HTTP server that is started once for the class and stopped
 * after all tests. It covers a raw-socket GET that also fills in the Host header, gzip unpacking,
 * and a multipart POST over HttpURLConnection. It also covers a request through
 * AndroidHttpRequester with a small timeout argument, and helpers that build responses from files
 * or read caching, host and redirect information.
 */
package com.velledex.web.net;

import static com.velledex.web.LocalServers.reply;
import static com.velledex.web.LocalServers.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.velledex.utilities.LibrarySetup;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.LocalServers;
import com.velledex.web.http.AndroidHttpRequester;
import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;
import com.velledex.web.http.MultiPartBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpHelperTest {
    /**
     * Shared by every test: it is created in setUp and stopped in tearDown.
     */
    private static HttpServer server;

    @BeforeClass
    public static void setUp() throws Exception {
        LibrarySetup.init();
        // Compresses the page up front. Closing the stream in try-with-resources writes the gzip
        // trailer before toByteArray is read.
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
            out.write("<html>packed</html>".getBytes(StandardCharsets.UTF_8));
        }
        // /page serves plain HTML, /packed serves the gzip bytes with Content-Encoding gzip, /slow
        // answers after 300 ms, and /echo returns the request body with its Content-Type.
        server = LocalServers.http(Map.of(
                "/page", reply(200, "<html>plain</html>", "Content-Type", "text/html"),
                "/packed", reply(200, gzip.toByteArray(), "Content-Type", "text/html; charset=UTF-8", "Content-Encoding", "gzip"),
                "/slow", exchange -> {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        // If interrupted, the handler returns without sending any reply.
                        return;
                    }
                    LocalServers.send(exchange, 200, "late".getBytes(StandardCharsets.UTF_8));
                },
                "/echo", exchange -> LocalServers.send(exchange, 200, exchange.getRequestBody().readAllBytes(),
                        "Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"))));
    }

    @AfterClass
    public static void tearDown() {
        server.stop(0);
    }

    @Test
    public void requestsOverARawSocketAndUnpacksGzip() throws Exception {
        HttpRequest request = new HttpRequest("GET", "/page");
        HttpResponse page = HttpHelper.makeRequest(new URL(url(server, "/page")), request, 5000);
        // makeRequest writes the Host header into the request object it was given, taken from the
        // URL's host, and no port appears in the value.
        assertEquals("127.0.0.1", request.getHeaders().getValue(HttpHeaders.HttpHeaderType.HOST));
        assertEquals("<html>plain</html>", HttpHelper.getHtml(page));

        HttpResponse packed = HttpHelper.makeRequest(new URL(url(server, "/packed")), 5000);
        // getHtml returns decompressed text, so it deals with the gzip encoding itself.
        assertEquals("<html>packed</html>", HttpHelper.getHtml(packed));
        assertEquals("<html>packed</html>", HttpHelper.gunzipResponse(packed).getBodyString());
        // Afterwards packed carries no Content-Encoding header, so the unpacking alters the
        // response passed in.
        assertNull(packed.getHeaders().getValue(HttpHeaders.HttpHeaderType.CONTENT_ENCODING));
        try {
            // Any Content-Type other than text/html makes getHtml throw NotFoundException.
            HttpHelper.getHtml(new HttpResponse("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\n\r\n"));
            throw new AssertionError("HTML from an image");
        } catch (NotFoundException expected) {
            // not text/html
        }
    }

    @Test
    public void postsAMultipartBodyOverHttpUrlConnection() throws Exception {
        // The connection is opened for POST with a 5000 timeout before any body is attached.
        HttpURLConnection connection = HttpHelper.makeHttpConnection(new URL(url(server, "/echo")), "POST", 5000);
        HttpRequest request = new HttpRequest("POST", "/echo");
        // The boundary in Content-Type must match the one given to MultiPartBody, b0 in both
        // places.
        request.getHeaders().setValue(HttpHeaders.HttpHeaderType.CONTENT_TYPE, "multipart/form-data; boundary=b0");
        request.setMultiPartBody(new MultiPartBody(Map.of("name", "value"), "b0"));
        HttpResponse response = HttpHelper.makeRequest(connection, request);
        assertEquals(200, response.getStatusLine().getStatusCode());
        // The echo returns the body unchanged, and its tail shows the field value followed by the
        // closing boundary --b0--.
        assertTrue(response.getBodyString().endsWith("\r\n\r\nvalue\r\n--b0--\r\n"));
    }

    @Test
    public void givesTheRequesterItsTimeoutInMilliseconds() throws Exception {
        // Taken as milliseconds, 2 would be far shorter than the server's 300 ms delay. The reply
        // still arrives, so makeRequest converts the value before the requester uses it.
        HttpResponse late = HttpHelper.makeRequest(new AndroidHttpRequester(), new HttpRequest("GET", "/slow"), false, "127.0.0.1",
                server.getAddress().getPort(), 2, null, null);
        assertEquals("late", late.getBodyString());
    }

    @Test
    public void servesFilesAndReadsCachingAndHostHeaders() throws Exception {
        File css = File.createTempFile("style", ".css");
        Files.write(css.toPath(), "p {}".getBytes(StandardCharsets.UTF_8));
        // The Content-Type comes from the .css extension, and Last-Modified is an HTTP date ending
        // in GMT.
        HttpResponse fromFile = HttpHelper.getResponseFromFile(css.getPath());
        assertEquals("text/css", fromFile.getHeaders().getValue(HttpHeaders.HttpHeaderType.CONTENT_TYPE));
        assertEquals("p {}", fromFile.getBodyString());
        assertTrue(fromFile.getHeaders().getValue(HttpHeaders.HttpHeaderType.LAST_MODIFIED).endsWith(" GMT"));
        try {
            // A path with no file behind it raises NotFoundException.
            HttpHelper.getResponseFromFile(css.getPath() + ".missing");
            throw new AssertionError("a response from no file");
        } catch (NotFoundException expected) {
            // no such file
        }

        assertTrue(HttpHelper.hasNoStoreHeader(new HttpResponse("HTTP/1.1 200 OK\r\nPragma: No-Store\r\n\r\n")));
        assertFalse(HttpHelper.hasNoStoreHeader(new HttpResponse("HTTP/1.1 200 OK\r\nCache-Control: max-age=5\r\n\r\n")));
        HttpRequest request = new HttpRequest("GET", "/");
        request.getHeaders().setValue(HttpHeaders.HttpHeaderType.HOST, "example.com:8080");
        // With no hostname given, it is taken from the Host header, and the port after the colon
        // is dropped.
        assertEquals("example.com", HttpHelper.getHostname(null, request));
        // A non-null first argument takes precedence over the Host header.
        assertEquals("given", HttpHelper.getHostname("given", request));
        // 302 counts as a redirect and 307 does not.
        assertTrue(HttpHelper.isRedirect(302) && !HttpHelper.isRedirect(307));
    }
}
