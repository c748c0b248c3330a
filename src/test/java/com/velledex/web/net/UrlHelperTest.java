package com.velledex.web.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velledex.utilities.LibrarySetup;
import com.velledex.utilities.exceptions.NotFoundException;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class UrlHelperTest {
    @BeforeClass
    public static void setUp() throws Exception {
        LibrarySetup.init();
    }

    @Test
    public void comparesUrlsHostsAndPaths() throws Exception {
        // isUrlSame ignores case in the scheme, host and path, treats :80 as the default http port
        // and drops a trailing slash. It still tells schemes apart and tells 8080 from the default
        // port.
        assertTrue(UrlHelper.isUrlSame("HTTP://Example.com:80/Path/", "http://example.com/path"));
        assertFalse(UrlHelper.isUrlSame("http://example.com/a", "https://example.com/a"));
        assertFalse(UrlHelper.isUrlSame("http://example.com:8080/a", "http://example.com/a"));
        assertTrue(UrlHelper.isUrlSame("about:blank", "about:blank"));
        // A true fourth argument lets the ports differ. The three-argument form below compares
        // ports, so 8080 against the default fails.
        assertTrue(UrlHelper.isSameHost("http://example.com:8080/a", null, "http://EXAMPLE.com/b", true));
        assertFalse(UrlHelper.isSameHost("http://example.com:8080/a", null, "http://example.com/b"));
        // isSameDoc drops the fragment and the default port but keeps the query. Unlike isUrlSame,
        // it tells /a from /A.
        assertTrue(UrlHelper.isSameDoc("http://example.com/a?q#top", "http://example.com:80/a?q"));
        assertFalse(UrlHelper.isSameDoc("http://example.com/a?q", "http://example.com/A?q"));
        // The file name of the base is dropped, so /docs/ is the base and /docs/api/x lies under
        // it.
        assertTrue(UrlHelper.isSubPath("http://example.com/docs/index.html", null, "http://example.com/docs/api/x", true));
        assertFalse(UrlHelper.isSubPath("http://example.com/docs/", null, "http://example.com/blog/", true));
        assertFalse(UrlHelper.isSubPath("http://example.com/docs/", null, "javascript:void(0)", true));
        // Even with true as the fourth argument, a port of 8080 against the default port is not a
        // sub path.
        assertFalse(UrlHelper.isSubPath("http://example.com:8080/docs/", null, "http://example.com/docs/x", true));
        // Both hosts reduce to example.co.uk, and the ports are not compared.
        assertTrue(UrlHelper.isDomainMatch("http://mail.example.co.uk/", "http://www.example.co.uk:8080/"));
        assertEquals("example.com", UrlHelper.findDomainSubstring("a.b.example.com"));
    }

    @Test
    public void matchesHostsThroughSiteAliases() throws Exception {
        List<SiteAliasPatterns> aliases = Arrays.asList(new SiteAliasPatterns("*.cdn.example"), new SiteAliasPatterns("*://static.example:*"));
        // An alias with no scheme or port matches only the default port, so img.cdn.example:8080
        // fails.
        assertTrue(UrlHelper.isSameHost("http://example.com/", aliases, "http://img.cdn.example/"));
        assertFalse(UrlHelper.isSameHost("http://example.com/", aliases, "http://img.cdn.example:8080/"));
        assertTrue(UrlHelper.isSameHost("http://example.com/", aliases, "http://static.example:8443/"));
        assertTrue(UrlHelper.isUrlSame("http://example.com/a", aliases, "https://static.example/a"));
        // With no port given, a wildcard scheme allows the default ports of http and https.
        assertEquals("(80|443)", new SiteAliasPatterns("*://*.example").getPortAliasPattern().pattern());
        assertTrue(SiteAliasPatterns.validateAlias("https://*.example.com:443"));
        assertFalse(SiteAliasPatterns.validateAlias("example.com/path") || SiteAliasPatterns.validateAlias(".example.com"));
    }

    @Test
    public void escapesSplitsAndRewritesUrls() throws Exception {
        // The query encoding writes a space as +, percent-encodes & and =, and encodes characters
        // outside ASCII as UTF-8 bytes (the euro sign gives three).
        assertEquals("a+b%26c%3D", UrlHelper.encodeUriQuerySegment("a b&c="));
        assertEquals("line1%0Aline2%E2%82%AC", UrlHelper.encodeUriQuerySegment("line1\nline2\u20ac"));
        // escapePath leaves everything from ? onward as it is, including the space in the query.
        assertEquals("/my%20file%09%E2%82%AC.html?q=a b", UrlHelper.escapePath("/my file\t\u20ac.html?q=a b"));
        // A surrogate pair is encoded as one four-byte UTF-8 sequence, not as two separate
        // surrogates.
        assertEquals("%F0%9F%98%80", UrlHelper.encodeUriQuerySegment("\ud83d\ude00"));
        assertEquals("/%F0%9F%98%80", UrlHelper.escapePath("/\ud83d\ude00"));
        assertEquals("/a%20b", UrlHelper.normalizeUri("/a b"));
        // Resolving "c/" against /a/b gives /a/c/, and the trailing slash is then dropped.
        assertEquals("http://example.com/a/c", UrlHelper.normalizeHref("http://example.com/a/b", "c/"));
        assertEquals("http://example.com/a/", UrlHelper.getNextParent("http://example.com/a/b"));
        assertNull(UrlHelper.getNextParent("http://example.com/"));
        assertEquals("c/d", UrlHelper.getSubPath("http://example.com/a/", "http://example.com/a/c/d"));
        try {
            UrlHelper.getSubPath("http://example.com/a/", "http://other.example/a/");
            throw new AssertionError("a sub path of another site");
        } catch (NotFoundException expected) {
            // not under the base
        }
        assertEquals("/x?y", UrlHelper.hrefToFile("http://example.com/x?y"));
        assertEquals("page", UrlHelper.removeFragment("page#top"));
        assertEquals(new URL("http://example.com/"), UrlHelper.normalizeUrl("http://example.com"));
        // Repeated keys collect their values in order. "a=" and a bare "c" both give null, and %20
        // is decoded to a space.
        Map<String, List<String>> query = UrlHelper.splitQuery(new URL("http://e.x/?a=1&b=x%20y&a=&c"));
        assertEquals(Arrays.asList("1", null), query.get("a"));
        assertEquals(List.of("x y"), query.get("b"));
        assertEquals(Arrays.asList((String) null), query.get("c"));
        assertTrue(UrlHelper.splitQuery(new URL("http://e.x/a")).isEmpty());
        // URL.getPort gives -1 when no port is written, so the expected 443 is the default port of
        // https.
        assertEquals(443, UrlHelper.getUrlPort(new URL("https://e.x/")));
        // Surrounding spaces are trimmed before the address is checked, and a host with no dot is
        // rejected.
        assertTrue(UrlHelper.isEmailValid(" someone@example.com ") && UrlHelper.isEmailToValid("mailto:a.b@example.org"));
        assertFalse(UrlHelper.isEmailValid("someone@example") || UrlHelper.isUrlScripted("http://x"));
        assertTrue(UrlHelper.isUrlScripted(" javascript:alert(1)"));

        String hidden = new ObfuscatedUrl("http://example.com/private/report.pdf?id=7#p2").toString();
        // The path, with its leading slash, is replaced by the hash of its text plus the original
        // extension. The query and fragment are kept. String.hashCode can be negative, so the name
        // may begin with a minus sign.
        assertEquals("http://example.com/" + "/private/report.pdf".hashCode() + ".pdf?id=7#p2", hidden);
        assertEquals("http://example.com/", new ObfuscatedUrl("http://example.com/").toString());
    }
}
