/*
 * Tests HttpRequest and HttpResponse. It covers parsing whole messages from a stream, feeding them
 * in pieces with IncrementalWorkVars and response callbacks, building and writing them, multipart
 * and gzip bodies, and rejecting malformed start lines. All wire text goes through stream(), and
 * later steps in a test often reuse objects built earlier.
 */
package com.velledex.web.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velledex.utilities.LibrarySetup;
import com.velledex.utilities.logging.MoboLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;

public class HttpMessageTest {
    /**
     * Set once in setUp and passed to every incremental call.
     */
    private static Logger logger;

    @BeforeClass
    public static void setUp() throws Exception {
        LibrarySetup.init();
        logger = MoboLogger.INSTANCE.getLogger("HttpMessageTest");
    }

    static InputStream stream(String text) {
        // ISO-8859-1 turns each char into exactly one byte, so byte counts such as Content-Length
        // equal string lengths.
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void parsesAWholeRequestAndItsResponse() throws Exception {
        // Content-Length 5 limits the body, so only "hello" is taken from "hello and more".
        HttpRequest request = new HttpRequest(stream("POST http://example.com/a?b=1 HTTP/1.1\r\nHost: example.com\r\n"
                + "Content-Length: 5\r\nX-Tag: one\r\nx-tag: two\r\n\r\nhello and more"));
        assertEquals("POST", request.getRequestLine().getMethod());
        // For an absolute request URI, getUri gives only the path and query, while
        // isFullyQualifiedUrl reports the absolute form.
        assertEquals("/a?b=1", request.getRequestLine().getUri());
        assertTrue(request.getRequestLine().isFullyQualifiedUrl());
        // The two spellings of X-Tag merge, and the lookup ignores case.
        assertEquals(List.of("one", "two"), request.getHeaders().getValues("X-TAG"));
        assertEquals("hello", request.getBodyString());

        HttpResponse response = new HttpResponse(request, stream("HTTP/1.1 404 Not Found\r\n"
                + "Content-Type: text/html; charset=UTF-8\r\nContent-Length: 4\r\n\r\nbodyMore"));
        assertEquals(404, response.getStatusLine().getStatusCode());
        assertEquals("Not Found", response.getStatusLine().getReasonPhrase());
        assertEquals(StandardCharsets.UTF_8, response.getCharset());
        assertEquals(4, response.getBody().length);

        // A missing reason phrase reads as empty, and with no length the body runs to the end of
        // the stream.
        HttpResponse untilEnd = new HttpResponse(request, stream("HTTP/1.0 200\r\n\r\nall of it"));
        assertEquals("", untilEnd.getStatusLine().getReasonPhrase());
        assertEquals("all of it", untilEnd.getBodyString());
        // A response to HEAD has no body, whatever its Content-Length says.
        HttpResponse toHead = new HttpResponse(new HttpRequest("HEAD", "/"), stream("HTTP/1.1 200 OK\r\nContent-Length: 9\r\n\r\n"));
        assertEquals(0, toHead.getBody().length);
        // A 204 has no body, so the trailing bytes are ignored and the body string is null.
        HttpResponse noContent = new HttpResponse(request, stream("HTTP/1.1 204 No Content\r\n\r\nignored"));
        assertNull(noContent.getBodyString());

        // Both requests share one stream; the first has no length and must stop at its blank line,
        // so the second constructor finds GET /b.
        InputStream two = stream("POST /a HTTP/1.1\r\nHost: h\r\n\r\nGET /b HTTP/1.1\r\n\r\n");
        assertEquals(0, new HttpRequest(two).getBody().length);
        assertEquals("/b", new HttpRequest(two).getRequestLine().getUri());
        // The chunk extension ";x=1" is skipped, size 5 takes "hello", and the 0 chunk ends the
        // body.
        HttpResponse chunked = new HttpResponse(request, stream("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5;x=1\r\nhello\r\n0\r\n\r\n"));
        assertEquals("hello", chunked.getBodyString());
        HttpResponse pieces = new HttpResponse();
        // Exactly 4 bytes are read, two from each joined stream.
        pieces.setBody(new java.io.SequenceInputStream(stream("ab"), stream("cd")), 4);
        assertEquals("abcd", pieces.getBodyString());
        // Offset 2 and length 3 of "xxabc" give "abc".
        pieces.setBody(java.nio.ByteBuffer.wrap("xxabc".getBytes(StandardCharsets.US_ASCII)), 2, 3);
        assertEquals("abc", pieces.getBodyString());
        try {
            pieces.setBody(java.nio.ByteBuffer.wrap(new byte[2]), 0, 3);
            throw new AssertionError("a body longer than the buffer");
        } catch (java.nio.BufferUnderflowException expected) {
            // too few bytes
        }

        // The Java text holds a backslash and a letter where line breaks would be; with true the
        // request still splits lines there, as the Host lookup shows.
        HttpRequest escaped = new HttpRequest("GET /x HTTP/1.1\\r\\nHost: h\\r\\n\\r\\n", true);
        assertEquals("h", escaped.getHeaders().getValue(HttpHeaders.HttpHeaderType.HOST));
    }

    @Test
    public void parsesARequestAndAResponseFedInPiecesChunkedIncluded() throws Exception {
        // Chunks of 5 and 6 bytes give the 11-byte body "hello world".
        String wire = "POST /upload HTTP/1.1\r\nHost: h\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n6\r\n world\r\n0\r\n\r\n";
        HttpRequest request = new HttpRequest();
        // vars carries the parse state from one call to the next, so the same object goes to every
        // call for this request.
        IncrementalWorkVars vars = new IncrementalWorkVars();
        boolean complete = false;
        // Pieces of 7 characters cut lines and chunks in the middle; the assertion at the top of
        // each pass shows that only the last piece completes the request.
        for (int i = 0; i < wire.length(); i += 7) {
            assertFalse(complete);
            complete = request.addIncrementalData(stream(wire.substring(i, Math.min(wire.length(), i + 7))), vars, logger,
                    DefaultIncrementalBodyHandler.INSTANCE);
        }
        assertTrue(complete);
        // a later call, here with the last line's end on its own, keeps the body
        assertTrue(request.addIncrementalData(stream("\r\n"), vars, logger, DefaultIncrementalBodyHandler.INSTANCE));
        assertEquals("hello world", request.getBodyString());
        // Once dechunked, the length moves to Content-Length and Transfer-Encoding is gone, so the
        // request writes back with a plain length.
        assertEquals("11", request.getHeaders().getValue(HttpHeaders.HttpHeaderType.CONTENT_LENGTH));
        assertNull(request.getHeaders().getValue(HttpHeaders.HttpHeaderType.TRANSFER_ENCODING));
        assertTrue(request.toString().endsWith("\r\n\r\nhello world"));

        List<String> events = new ArrayList<>();
        // Records callback events in order, so the whole sequence can be checked at the end.
        ResponseHandler handler = new ResponseHandler() {
            @Override
            public void onResponseHeaders(HttpResponse response) {
                events.add("headers " + response.getStatusLine().getStatusCode());
            }

            @Override
            public void onResponseComplete(HttpResponse response, int size) {
                events.add("complete " + size);
            }
        };
        HttpResponse response = new HttpResponse();
        // The piece ends inside a header name, so nothing is complete.
        assertFalse(response.addIncrementalData(stream("HTTP/1.1 200 OK\r\nContent-Le"), logger, DefaultIncrementalBodyHandler.INSTANCE, handler));
        // The headers are complete, but only 3 of the 6 body bytes have arrived.
        assertFalse(response.addIncrementalData(stream("ngth: 6\r\n\r\nabc"), logger, DefaultIncrementalBodyHandler.INSTANCE, handler));
        assertFalse(response.isResponseComplete());
        assertTrue(response.addIncrementalData(stream("def"), logger, DefaultIncrementalBodyHandler.INSTANCE, handler));
        assertTrue(response.isResponseComplete());
        assertEquals("abcdef", response.getBodyString());
        assertEquals("headers 200", events.get(0));
        assertEquals("complete 6", events.get(events.size() - 1));
        HttpResponse chunked = new HttpResponse();
        // A whole chunked message in one call completes at once.
        assertTrue(chunked.addIncrementalData(stream("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n6\r\nvelvet\r\n0\r\n\r\n"),
                logger, DefaultIncrementalBodyHandler.INSTANCE, handler));
        // An empty call after completion still returns true and fires onResponseComplete once
        // more.
        assertTrue(chunked.addIncrementalData(stream(""), logger, DefaultIncrementalBodyHandler.INSTANCE, handler));
        assertEquals("velvet", chunked.getBodyString());
        assertEquals("complete 6", events.get(events.size() - 1));
        // Headers and completion for each response, then the extra completion from the empty call.
        assertEquals(List.of("headers 200", "complete 6", "headers 200", "complete 6", "complete 6"), events);
        // The byte-array overload also treats a HEAD response as complete once its headers end,
        // despite Content-Length 9.
        assertTrue(new HttpResponse(new HttpRequest("HEAD", "/")).addIncrementalData("HTTP/1.1 200 OK\r\nContent-Length: 9\r\n\r\n".getBytes(StandardCharsets.US_ASCII)));

        HttpRequest get = new HttpRequest("GET", "/");
        get.setHeaders((HttpHeaders) null);
        // With the headers set to null, this call fills in new ones; the 8-byte buffer is shorter
        // than either header line, so reading spans several refills.
        assertTrue(get.setHeadersIncremental(new java.io.BufferedInputStream(stream("Host: a\r\nAccept: b\r\n\r\n"), 8)));
        assertEquals("b", get.getHeaders().getValue(HttpHeaders.HttpHeaderType.ACCEPT));
    }

    @Test
    public void buildsAndWritesMessagesWithTheCatalogsReason() throws Exception {
        // A null reason takes the catalog text for 201, Created; the header text must bring its
        // own CRLF.
        HttpResponse response = new HttpResponse(201, null, "Content-Type: text/plain\r\n", "made".getBytes(StandardCharsets.UTF_8));
        assertEquals("HTTP/1.1 201 Created\r\nContent-Type: text/plain\r\n\r\nmade", response.toString());
        // The header string is the status line, the headers and the blank line, without the body.
        assertEquals("HTTP/1.1 201 Created\r\nContent-Type: text/plain\r\n\r\n", response.getHeadersString());
        try {
            // The catalog has no reason for 799, so the call throws, and the error offset carries
            // the code.
            response.setStatusLine("HTTP/1.1", 799, null);
            throw new AssertionError("a reason for 799");
        } catch (ParseException e) {
            assertEquals(799, e.getErrorOffset());
        }

        // For a direct request an absolute URL is written as its path and query; for a proxy it is
        // written whole.
        HttpRequest request = new HttpRequest("GET", "http://example.com/page?q=1");
        request.getHeaders().setValue(HttpHeaders.HttpHeaderType.HOST, "example.com");
        assertEquals("GET /page?q=1 HTTP/1.1\r\nHost: example.com\r\n\r\n", request.getHeadersString());
        assertEquals("GET http://example.com/page?q=1 HTTP/1.1\r\nHost: example.com\r\n\r\n", request.getHeadersStringForProxy());
        HttpRequest relative = new HttpRequest("GET", "/page");
        relative.getHeaders().setValue(HttpHeaders.HttpHeaderType.HOST, "example.com");
        // For a proxy, a relative path gets an absolute form built from http and the Host header.
        assertEquals("GET http://example.com/page HTTP/1.1\r\nHost: example.com\r\n\r\n", relative.getHeadersStringForProxy());

        HttpRequest upload = new HttpRequest("POST", "/form");
        // "XyZ" is the boundary, as the delimiters below show.
        upload.setMultiPartBody(new MultiPartBody(java.util.Map.of("field", "value"), "XyZ"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        upload.writeMultiPartBody(out);
        String body = out.toString("UTF-8");
        assertTrue(body.startsWith("--XyZ\r\nContent-Disposition: form-data; name=\"field\"\r\n"));
        assertTrue(body.endsWith("\r\n\r\nvalue\r\n--XyZ--\r\n"));
        // size() matches the exact number of bytes written.
        assertEquals(new MultiPartBody(java.util.Map.of("field", "value"), "XyZ").size(), out.size());
        java.io.File file = java.io.File.createTempFile("part", ".zip");
        // On Linux /proc/self/fd lists the process's open descriptors; the same count after
        // writing a file part shows the file was closed.
        int open = new java.io.File("/proc/self/fd").list().length;
        upload.setMultiPartBody(new MultiPartBody(java.util.Map.of("file", file), "XyZ"));
        upload.writeMultiPartBody(new ByteArrayOutputStream());
        assertEquals(open, new java.io.File("/proc/self/fd").list().length);

        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (java.util.zip.GZIPOutputStream gzip = new java.util.zip.GZIPOutputStream(zipped)) {
            gzip.write("<p>decoded</p>".getBytes(StandardCharsets.US_ASCII));
        }
        // Content-Length here is the compressed size.
        HttpResponse encoded = new HttpResponse(200, null, "Content-Type: text/html\r\nContent-Encoding: gzip\r\nContent-Length: " + zipped.size() + "\r\n", zipped.toByteArray());
        HttpResponse decoded = encoded.getContentDecodedResponse();
        assertEquals("<p>decoded</p>", decoded.getBodyString());
        // After decoding, Content-Length is the 14 bytes of "<p>decoded</p>".
        assertEquals("14", decoded.getHeaders().getValue(HttpHeaders.HttpHeaderType.CONTENT_LENGTH));
    }

    @Test
    public void refusesMalformedStartLines() {
        // "GET /" has no version and "GET / FTP/1.0" names another protocol, so both must throw.
        for (String line : new String[] { "GET /", "GET / FTP/1.0" }) {
            try {
                new HttpRequest.HttpRequestLine(line);
                throw new AssertionError("parsed " + line);
            } catch (ParseException expected) {
                // no HTTP version
            }
        }
        try {
            // "OK" stands where the status code belongs, so parsing fails.
            new HttpResponse.HttpStatusLine("HTTP/1.1 OK fine");
            throw new AssertionError("a status without a number");
        } catch (ParseException e) {
            assertEquals(2, e.getErrorOffset());
        }
    }
}
