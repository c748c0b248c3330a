/*
 * Tests HttpHeaders parsing, case-insensitive lookup, copying and removal, then the incremental
 * header reader with its byte count, HTTP date conversion, and the HttpUtils helpers for body
 * lengths, status texts and raw lines.
 */
package com.velledex.web.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velledex.utilities.LibrarySetup;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class HttpHeadersTest {
    @BeforeClass
    public static void setUp() throws Exception {
        LibrarySetup.init();
    }

    @Test
    public void keepsHeadersByNameWhateverTheCase() throws Exception {
        // The blank line ends the block, so "Not: read" after it is never parsed; the X-Custom
        // value has spaces on both sides.
        HttpHeaders headers = new HttpHeaders("Content-Type: text/html; Charset=latin1\r\nSet-Cookie: a=1\r\n"
                + "set-cookie: b=2\r\nX-Empty:\r\nX-Custom:   spaced  \r\n\r\nNot: read\r\n");
        // Set-Cookie and set-cookie count as one header whose values keep their order.
        assertEquals(List.of("a=1", "b=2"), headers.getValues(HttpHeaders.HttpHeaderType.SET_COOKIE));
        assertEquals("spaced", headers.getValue("x-custom"));
        // A header with an empty value reads back as null.
        assertNull(headers.getValue("x-empty"));
        assertNull(headers.getValue("not"));
        // The parameter name matches even though the source wrote Charset.
        assertEquals(List.of("latin1"), headers.getSubValues(HttpHeaders.HttpHeaderType.CONTENT_TYPE, "charset"));
        // Each value gets its own line under one spelling of the name.
        assertEquals("Set-Cookie: a=1\r\nSet-Cookie: b=2\r\n", headers.getHeaderLine(HttpHeaders.HttpHeaderType.SET_COOKIE));
        // The map joins repeated values with ", ".
        assertEquals("a=1, b=2", headers.getHeadersMap().get("Set-Cookie"));
        // Three names count: Content-Type, Set-Cookie and X-Custom; neither the empty X-Empty nor
        // the line after the blank line is counted.
        assertEquals(3, headers.getCount());
        // The copy is changed and the original is then checked unchanged, so the two must not
        // share value lists.
        HttpHeaders copy = headers.cloneHttpHeaders();
        copy.addValue("Set-Cookie", "c=3");
        copy.remove("x-custom");
        assertEquals(List.of("a=1", "b=2"), headers.getValues(HttpHeaders.HttpHeaderType.SET_COOKIE));
        assertEquals("spaced", headers.getValue("x-custom"));

        // Setting null leaves both cookies in place.
        headers.setValue(HttpHeaders.HttpHeaderType.SET_COOKIE, null);
        assertEquals(2, headers.getValues("set-cookie").size());
        // The MOBO_MAXAGE type looks up this same name, as the next assertion relies on.
        headers.addValue("X-Mobo-Maxage", "60");
        assertEquals("60", headers.getValue(HttpHeaders.HttpHeaderType.MOBO_MAXAGE));
        // Removes X-Custom and X-Mobo-Maxage.
        headers.removeStartsWith("X-", true);
        assertNull(headers.getValue("x-custom"));
        assertNull(headers.getValue(HttpHeaders.HttpHeaderType.MOBO_MAXAGE));
        // Both matches ignore case: "set-.*" removes Set-Cookie, and "TYPE" removes Content-Type,
        // which leaves nothing to print.
        headers.removeMatch("set-.*");
        headers.removeContains("TYPE");
        assertEquals("", headers.toString());
    }

    @Test
    public void readsHeaderLinesAcrossCallsAndCountsTheirBytes() throws Exception {
        HttpHeaders headers = new HttpHeaders();
        ByteArrayOutputStream partial = new ByteArrayOutputStream();
        // The chunk ends inside "Accept", so the call returns false and the unfinished bytes wait
        // in partial for the next call.
        assertFalse(headers.addHeadersIncremental(HttpMessageTest.stream("Host: a\r\nAcc"), HttpHeaders.DEFAULT_CHARSET, partial));
        // The blank line completes the block and the call returns true; "body" after it is not
        // read as a header.
        assertTrue(headers.addHeadersIncremental(HttpMessageTest.stream("ept: */*\r\n\r\nbody"), HttpHeaders.DEFAULT_CHARSET, partial));
        assertEquals("*/*", headers.getValue(HttpHeaders.HttpHeaderType.ACCEPT));
        // 9 bytes for "Host: a\r\n", 13 for the Accept line and 2 for the blank line make 24.
        assertEquals("Host: a\r\nAccept: */*\r\n\r\n".length(), headers.getRawLength());
        try {
            new HttpHeaders("no colon here\r\n");
            throw new AssertionError("a line without a colon");
        } catch (ParseException expected) {
            // not a header
        }
    }

    @Test
    public void convertsHttpDates() throws Exception {
        // A one-digit day is accepted.
        assertEquals(784111777000L, HttpDate.getTimeFromHttpDate("Sun, 6 Nov 1994 08:49:37 GMT"));
        // Formatting pads the day to two digits.
        assertEquals("Sun, 06 Nov 1994 08:49:37 GMT", new HttpDate(784111777000L).toString());
        // CET is one hour ahead of GMT, so 09:49:37 CET is the same instant.
        assertEquals(784111777000L, new HttpDate("Sun, 6 Nov 1994 09:49:37 CET").getTime());
        assertEquals("Thu, 01 Jan 1970 00:00:00 GMT", HttpDate.getTimeString(0));
    }

    @Test
    public void describesLengthsStatusesAndRawLines() throws Exception {
        assertEquals("42", HttpUtils.getContentLengthDescription(new HttpResponse("HTTP/1.1 200 OK\r\nContent-Length: 42\r\n\r\n")));
        assertEquals("<chunked>", HttpUtils.getContentLengthDescription(new HttpResponse("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n")));
        // A 304 has no body, so its length reads <0> without any Content-Length header.
        assertEquals("<0>", HttpUtils.getContentLengthDescription(new HttpResponse("HTTP/1.1 304 Not Modified\r\n\r\n")));
        assertEquals("<unknown>", HttpUtils.getContentLengthDescription(new HttpResponse("HTTP/1.1 200 OK\r\n\r\n")));
        assertEquals("Service Unavailable", HttpUtils.getStatusText(503, Locale.US));
        // A code outside the catalog yields null.
        assertNull(HttpUtils.getStatusText(1000, Locale.US));
        // The method matches in any case, and a null request is simply not a POST.
        assertTrue(HttpUtils.isPostRequest(new HttpRequest("post", "/")));
        assertFalse(HttpUtils.isPostRequest(null));
        java.io.InputStream lines = HttpMessageTest.stream("one\r\ntwo");
        // Each line keeps its CRLF, a last line without one comes back as it stands, and null then
        // marks the end.
        assertEquals("one\r\n", new String(HttpUtils.readRawLine(lines), "US-ASCII"));
        assertEquals("two", new String(HttpUtils.readRawLine(lines), "US-ASCII"));
        assertNull(HttpUtils.readRawLine(lines));
        assertEquals(Map.of("Host", "h"), new HttpHeaders("Host: h\r\n\r\n").getHeadersMap());
    }
}
