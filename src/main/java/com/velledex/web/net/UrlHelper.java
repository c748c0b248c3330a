package com.velledex.web.net;

import com.velledex.utilities.StringHelper;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Utility methods for URL manipulation.
 */
public final class UrlHelper {
    private static final Logger     LOGGER          = MoboLogger.INSTANCE
                                                            .getLogger(UrlHelper.class
                                                                    .getName());

    public static Pattern           EMAIL_PATTERN;

    public static final String      EMAIL_REGEX     = "[\\w!#$%&\u2019*+"
                                                            +
                                                            "/=?`{|}~^-]+(?:\\.[\\w!#$%&\u2019*+/=?`{|}~^-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,6}$";

    public static Pattern           EMAILTO_PATTERN;

    /**
     * These are lookup tables indexed by code point. A non-space entry at index c means code point
     * c is kept as is (the safe tables) or replaced by that entry (the remap table). Code points
     * at or beyond a table's length are always percent-escaped.
     */
    private static final String     remapQueryCharStr =
                                                              "                                +                                                                                                                                                                                                                               ";
    private static final String     safePathCharStr  =
                                                              "                                 !  $ &'()*+,-./0123456789:; = ?@ABCDEFGHIJKLMNOPQRSTUVWXYZ    _ abcdefghijklmnopqrstuvwxyz                                                                                                                                     ";
    private static final String     safeQueryCharStr  =
                                                              "                                     %          0123456789       ABCDEFGHIJKLMNOPQRSTUVWXYZ      abcdefghijklmnopqrstuvwxyz                                                                                                                                     ";
    private static final char[]     safeQueryChars   = safeQueryCharStr
                                                             .toCharArray();
    private static final char[]     remapQueryChars  = remapQueryCharStr
                                                             .toCharArray();
    public static final String      DEFAULT_ENCODING = "UTF-8";

    private static final String[]   SCRIPT_SCHEMES  = { "javascript:" };
    private static final char[]     safePathChars    = safePathCharStr
                                                             .toCharArray();

    public static String encodeUriQuerySegment(final String input)
                                                                  throws UnsupportedEncodingException {
        return encodeUriQuerySegment(input, DEFAULT_ENCODING);
    }

    /**
     * Encodes given query segment.
     * <p>
     * Assumes that input is in UTF-8 encoding
     * <p>
     * Digits, ASCII letters and '%' are kept as they are, spaces are written
     * as '+', and every other character is written as its UTF-8 bytes, each
     * as '%' followed by two hex digits.
     * 
     * @param input
     *            Query segment to encode
     * @param encoding
     *            Encoding used (UTF-8 assumed if left out)
     * @return encoded query segment
     */
    public static String encodeUriQuerySegment(final String input,
            final String encoding) throws UnsupportedEncodingException {
        // Only the name "UTF-8", in any letter case, is accepted. Any other name throws before
        // input is read.
        if (!encoding.equalsIgnoreCase(DEFAULT_ENCODING)) {
            throw new UnsupportedEncodingException("Only works for UTF-8");
        }
        final StringBuilder result = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); ++i) {
            final int curChar = input.codePointAt(i);
            // Only code points inside the tables can be kept or remapped. The safe table is
            // checked before the remap table, so a character marked in both is kept unchanged.
            if (curChar < safeQueryChars.length) {
                if (safeQueryChars[curChar] != ' ') {
                    result.append(input.charAt(i));
                    continue;
                }
                if (remapQueryChars[curChar] != ' ') {
                    result.append(remapQueryChars[curChar]);
                    continue;
                }
            }
            // A character outside the basic plane takes two chars; both are escaped here.
            i += Character.charCount(curChar) - 1;
            appendEscaped(result, curChar);
        }
        return result.toString();
    }

    /** Appends the code point as its UTF-8 bytes, each as '%' and two hex digits. */
    private static void appendEscaped(final StringBuilder result, final int codePoint) {
        for (final byte b : new String(Character.toChars(codePoint)).getBytes(StandardCharsets.UTF_8)) {
            result.append('%').append(StringHelper.toHexString(b));
        }
    }

    public static String escapePath(final String input)
                                                       throws UnsupportedEncodingException {
        return escapePath(input, DEFAULT_ENCODING);
    }

    /**
     * Helper method that can be used to escape path segment of a URl, if it
     * needs to be escaped (for example if it has space characters at the end).
     * Most of the time you shouldn't need this method to use, code should be
     * able to deal with fully escaped path. But for time being, this can be
     * used as additional fault-tolerant measure.
     * <p>
     * For now, assumes that we are using UTF-8.
     **/
    public static String escapePath(final String input, final String encoding)
                                                                              throws UnsupportedEncodingException {
        if (!encoding.equalsIgnoreCase(DEFAULT_ENCODING)) {
            throw new UnsupportedEncodingException("Only works for UTF-8");
        }
        // Only the part before the first '?' is escaped. The query, if any, is appended unchanged.
        int queryIndex = input.indexOf('?');
        if (queryIndex < 0) {
            queryIndex = input.length();
        }
        final StringBuilder result = new StringBuilder(input.length());
        for (int i = 0; i < queryIndex; i++) {
            final int curChar = input.codePointAt(i);
            if ((curChar < safePathChars.length && safePathChars[curChar] != ' ')) {
                result.append(input.charAt(i));
                continue;
            }
            i += Character.charCount(curChar) - 1;
            appendEscaped(result, curChar);
        }
        if (queryIndex < input.length()) {
            result.append(input.substring(queryIndex));
        }
        return result.toString();
    }

    public static String getNextParent(final String urlString)
                                                              throws MalformedURLException {
        final URL url = new URL(urlString);
        try {
            return getNextParent(url).toString();
        } catch (final NotFoundException e) {
            return null;
        }
    }

    public static URL getNextParent(final URL url)
                                                  throws MalformedURLException,
                                                  NotFoundException {
        final String newFile = getNextFileParent(url.getFile());
        if (newFile == null) {
            throw new NotFoundException("No parent found: " + url);
        }
        return new URL(url, newFile);
    }

    /**
     * Returns the "next" parent path for the given file. Assumes argument is a
     * URL file property -- starts with forward slash and only has forward
     * slashes.
     * 
     * @return <code>filename</code>'s next parent, or null if the filename has
     *         no valid parent
     */
    public static String getNextFileParent(final String filename) {
        if (filename.length() < 1) {
            return null;
        }
        // Steps back over one trailing slash so that the slash found next is the one before the
        // last segment. For example, "/a/b/" and "/a/b" both give "/a/", "/a" gives "/", and "/"
        // or "" gives null.
        int n = filename.length() - 1;
        if (filename.charAt(n) == '/') {
            --n;
        }
        if (n >= 0) {
            n = filename.lastIndexOf('/', n);
        }
        if (n < 0 || n >= filename.length()) {
            return null;
        }
        return filename.substring(0, n + 1);
    }

    public static String getSubPath(final String baseUrl,
            final String currentUrl) throws NotFoundException {
        try {
            final String url = new URL(currentUrl).toString();
            final String base = new URL(baseUrl).toString();
            if (url.indexOf(base) == 0) {
                return url.substring(base.length(), url.length());
            }
        } catch (final MalformedURLException e) {
            // shouldn't be getting bad ones
            throw new NotFoundException("Bad URLs: base=" + baseUrl
                    + " current=" + currentUrl);
        }
        throw new NotFoundException("No subpath match: base=" + baseUrl
                + " current=" + currentUrl);
    }

    public static String hrefToFile(final String href) {
        try {
            // A string that does not parse as an absolute URL is returned unchanged.
            return new URL(href).getFile();
        } catch (final MalformedURLException e) {
        }
        return href;
    }

    public static String hrefToUrl(final String baseUrl, final String href)
                                                                           throws MalformedURLException {
        return new URL(new URL(baseUrl), href).toString();
    }

    public static boolean isDomainMatch(final String urlString, final String patternUrl) {
        try {
            return isDomainMatch(new URL(urlString), patternUrl);
        } catch (final MalformedURLException e) {
            return false;
        }
    }

    public static boolean isDomainMatch(final URL url, final String patternUrl) {
        try {
            return isDomainMatch(url, new URL(patternUrl));
        } catch (final MalformedURLException e) {
        }
        return false;
    }

    public static boolean isDomainMatch(final URL urlValue,
            final URL patternUrl) {
        final String pattern = findDomainSubstring(patternUrl.getHost());
        return urlValue.getHost().endsWith(pattern);
    }

    public synchronized static boolean isEmailValid(final String email) {
        // The pattern is compiled on first use under the class lock. Each call trims its input
        // before matching.
        if (EMAIL_PATTERN == null) {
            // The pattern is anchored at both ends: "^" here and "$" at the end of EMAIL_REGEX.
            // The top-level domain must be 2 to 6 letters.
            EMAIL_PATTERN = Pattern.compile("^" + EMAIL_REGEX);
        }
        return EMAIL_PATTERN.matcher(email.trim()).matches();
    }

    public synchronized static boolean isEmailToValid(final String email) {
        if (EMAILTO_PATTERN == null) {
            EMAILTO_PATTERN = Pattern.compile("^mailto:" + EMAIL_REGEX);
        }
        return EMAILTO_PATTERN.matcher(email.trim()).matches();
    }

    public static boolean isUrlSame(final String url1, final String url2) {
        return isUrlSame(url1, null, url2);
    }

    public static boolean isUrlSameIgnoreCase(final String url1,
            final String url2) {
        return isUrlSame(url1, null, url2);
    }

    public static boolean isUrlSame(final String url1,
            final List<SiteAliasPatterns> siteAliases, final String url2) {
        return isUrlSame(url1, siteAliases, url2, true, true, false);
    }

    /**
     * Check if url seems to point to the same resource. Conditions match if
     * both have same:
     * <ol>
     * <li>Protocol (or a matching protocol alias)
     * <li>Host (compared ignoring case, or a matching host alias)
     * <li>Port (if port missing, uses default for protocol)
     * <li>File (or only path if <code>matchPathOnly</code> is set)
     * </ol>
     */
    public static boolean isUrlSame(String url1,
            final List<SiteAliasPatterns> siteAliases, String url2,
            final boolean ignoreCase, final boolean ignoreTrailingSlash,
            final boolean matchPathOnly) {
        try {
            // Optimisation for internal pages
            if (url1.startsWith("about:") || url2.startsWith("about:")) {
                return url1.equals(url2);
            }
            if (ignoreTrailingSlash) {
                url1 = trimUrl(url1);
                url2 = trimUrl(url2);
            } else {
                url1 = url1.trim();
                url2 = url2.trim();
            }
            final URL current = new URL(url1);
            final URL target = new URL(url2);
            if (!matchProtocol(current, siteAliases, target)) {
                return false;
            }
            // The target's port is resolved to its default before the call, so an omitted port and
            // the protocol's default port are treated as the same.
            final boolean isPortMatch = matchHostPort(current, siteAliases,
                    target.getHost(),
                    getUrlPort(target));
            if (!isPortMatch) {
                return false;
            }
            final String file1;
            final String file2;
            if (matchPathOnly) {
                file1 = current.getPath();
                file2 = target.getPath();
            } else {
                file1 = current.getFile();
                file2 = target.getFile();
            }
            // need to check ignore case; but may want to use case-sensitive
            // match (for example for files)?
            return file1.regionMatches(ignoreCase, 0, file2, 0, Math.max(
                    file1.length(), file2.length()));
        } catch (final MalformedURLException e) {
            LOGGER.warn("Error parsing URL(s), using simple compare: url1="
                    + url1 + " url2=" + url2);
            // url1 and url2 were already trimmed above, so this fallback compares the trimmed
            // forms, ignoring case.
            return url1.equalsIgnoreCase(url2);
        }
    }

    /**
     * Check if url seems to point to a javascript resource
     */
    public static boolean isUrlScripted(final String url) {
        final String urlTrimmed = url.trim();
        // The prefix test is case-sensitive and is applied after trimming surrounding whitespace.
        for (final String script : SCRIPT_SCHEMES) {
            if (urlTrimmed.startsWith(script)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSameHost(final String url1,
            final List<SiteAliasPatterns> siteAliases, final String url2) {
        return isSameHost(url1, siteAliases, url2, false);
    }

    public static boolean isSameHost(final String url1,
            final List<SiteAliasPatterns> siteAliases, final String url2,
            final boolean ignorePort) {
        try {
            if (url1.equals("about:blank") && url2.equals("about:blank")) {
                return true;
            }
            final URL base = new URL(url1);
            final URL target = new URL(url2);
            final Integer port;
            // A null port makes matchHostPort skip the port checks entirely and compare hosts
            // only.
            if (ignorePort) {
                port = null;
            } else {
                port = getUrlPort(target);
            }

            return matchHostPort(base, siteAliases, target.getHost(), port);
        } catch (final MalformedURLException e) {
            // either of the two URLs may be malformed
            LOGGER.warn("Bad URL, no match: url1=" + url1 + " url2=" + url2);
            return false;
        }
    }

    public static boolean isSameDoc(final String url1, final String url2) {
        try {
            // Optimisation for internal pages like about:blank
            if (url1.equals("about:blank") && url2.equals("about:blank")) {
                return true;
            }
            final URL base = new URL(url1);
            final URL target = new URL(url2);
            final int port1 = getUrlPort(base);
            final int port2 = getUrlPort(target);
            // The file is compared case-sensitively and includes the query. getFile() never
            // includes the fragment, so "#" anchors do not separate documents.
            return base.getProtocol().equalsIgnoreCase(target.getProtocol())
                    && base.getHost().equalsIgnoreCase(target.getHost())
                    && port1 == port2 && base.getFile().equals(target.getFile());
        } catch (final MalformedURLException e) {
            LOGGER.warn("Bad URL, no match: url1=" + url1 + " url2=" + url2);
            return false;
        }
    }

    /**
     * Check if <code>url</code> represents a "subpath" of <code>baseUrl</code>.
     * Once both are turned into {@link URL} objects, this method returns
     * <code>true</code> if:
     * <ol>
     * <li>Protocols are the same, ignoring case</li>
     * <li>Host names are the same, ignoring case</li>
     * <li>Ports are the same; if not, it uses port alias patterns to determine
     * if they match</li>
     * <li><code>baseUrl.getFile().regionMatches(ignoreCase, 0, url.getFile(), 0,
     * baseUrl.getFile().length())</code></li>
     * </ol>
     * 
     * @param baseUrl
     *            - Base url to check
     * @param siteAliases
     *            - site aliases, used for matching ports if required
     * @param url
     *            - url that will be considered a subpath if it matches
     *            <code>baseUrl</code> according to the conditions above
     */
    public static boolean isSubPath(final String baseUrl,
            final List<SiteAliasPatterns> siteAliases, final String url,
            final boolean ignoreCase) {
        try {
            return isSubPath(new URL(baseUrl), siteAliases, new URL(url),
                    ignoreCase);
        } catch (final MalformedURLException e) {
            // Empty, "about:" and "javascript:" URLs are expected not to parse, so they return
            // false without a warning.
            if (url.length() > 0 && (!url.startsWith("about:"))
                    && (!url.startsWith("javascript:"))) {
                LOGGER.warn("Invalid url: base=" + baseUrl + " url=" + url);
            }
            return false;
        }
    }

    private static boolean matchProtocol(final URL base,
            final List<SiteAliasPatterns> siteAliases, final URL current) {
        // need to do case insensitive match
        if (base.getProtocol().equalsIgnoreCase(current.getProtocol())) {
            return true;
        }
        if (siteAliases != null) {
            for (final SiteAliasPatterns siteAliasPattern : siteAliases) {
                // A protocol alias counts only when the alias has a protocol pattern and its host
                // pattern also matches the target host.
                if (siteAliasPattern.getProtocolAliasPattern() != null
                        && siteAliasPattern.getProtocolAliasPattern().matcher(
                                current.getProtocol()).matches()
                        && siteAliasPattern.getHostAliasPattern().matcher(
                                current.getHost()).matches()) {
                    // TODO: may also want to match port?
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isSubPath(final URL base,
            final List<SiteAliasPatterns> siteAliases,
            final URL currentURL,
            final boolean ignoreCase) {
        // a base that doesn't end with a slash is replaced by its parent
        URL url = base;
        if (url.getFile().length() > 1 && !url.getFile().endsWith("/")) {
            try {
                url = getNextParent(url);
            } catch (final Exception e) {
                LOGGER.warn("Unable to normalize base URL: " + url);
            }
        }
        if (!matchProtocol(url, siteAliases, currentURL)) {
            return false;
        }
        // The prefix test runs on getFile(), which includes the query. A base file with a query
        // matches only URLs carrying that same query text.
        if (!url.getFile().regionMatches(ignoreCase, 0, currentURL.getFile(),
                0, url.getFile().length())) {
            return false;
        }
        // Same host and port; a different port may still match through an alias below
        if (url.getHost().equalsIgnoreCase(currentURL.getHost()) && getUrlPort(url) == getUrlPort(currentURL)) {
            return true;
        }
        final Integer port = getUrlPort(currentURL);
        return matchHostPort(url, siteAliases, currentURL.getHost(), port);
    }

    public static boolean matchHostPort(final String urlStr,
            final List<SiteAliasPatterns> siteAliases,
            final String host,
            final Integer port) {
        try {
            return matchHostPort(new URL(urlStr), siteAliases, host, port);
        } catch (final MalformedURLException e) {
            LOGGER.warn("Bad URL, no match: url=" + urlStr + " host=" + host
                    + ":" + port);
            return false;
        }
    }

    public static boolean matchHostPort(final URL url,
            final List<SiteAliasPatterns> siteAliases,
            final String host,
            final Integer port) {
        if (port == null) { // host aliases don't care about port
        } else {
            final int urlPort = getUrlPort(url);
            // A port of -1 stands for the URL's own default port. Both sides are resolved the same
            // way, so an explicit 80 matches a default http port.
            final int iPort = port == -1 ? url.getDefaultPort() : port;
            // An alias match on host and port wins even when the host names differ.
            if (matchHostPort(host, iPort, urlPort, siteAliases)) {
                return true;
            }
            // Without an alias match the ports must be equal before hosts are compared at all.
            if (urlPort != iPort) { // if ports don't match, must match a pattern
                return false;
            }
        }
        /* port matches, either specified or default */
        if (url.getHost().equalsIgnoreCase(host)) {
            return true;
        }
        return matchHost(host, siteAliases);
    }

    private static boolean matchHostPort(final String host, final int port,
            final int uPort, final List<SiteAliasPatterns> siteAliases) {
        if (siteAliases == null || siteAliases.isEmpty()) {
            return false;
        }
        for (SiteAliasPatterns siteAliasPattern : siteAliases) {
            if (siteAliasPattern.getHostAliasPattern().matcher(host).matches()) {
                // An alias with no port pattern still requires equal ports. An alias with a port
                // pattern is matched against the decimal port string, such as "8080".
                if ((siteAliasPattern.getPortAliasPattern() == null && uPort == port)
                        || (siteAliasPattern.getPortAliasPattern() != null && siteAliasPattern
                                .getPortAliasPattern().matcher(
                                        Integer.toString(port)).matches())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean matchHost(final String host,
            final List<SiteAliasPatterns> siteAliases) {
        if (siteAliases == null || siteAliases.isEmpty()) {
            return false;
        }
        for (SiteAliasPatterns siteAliasPattern : siteAliases) {
            if (siteAliasPattern.getHostAliasPattern().matcher(host).matches()) {
                LOGGER.trace("Matched alias: " + siteAliasPattern);
                return true;
            }
        }
        return false;
    }

    public static String normalizeHref(final String baseUrl, final String href)
                                                                              throws MalformedURLException {
        return trimUrl(normalizeUri(hrefToUrl(baseUrl, href)));
    }

    /**
     * Normalize URI that contains space characters by escaping its path.
     */
    public static String normalizeUri(final String value) {
        // Escaping happens only when a space occurs after the first character. A string whose only
        // space is at index 0 is returned unchanged.
        if (value.indexOf(' ') > 0) {
            try {
                return escapePath(value);
            } catch (final UnsupportedEncodingException e) {
                // can never happen
            }
        }
        return value;
    }

    /**
     * Method that can be used to determine what is the part of domain host that
     * should match an input pattern.
     */
    public static String findDomainSubstring(String host) {
        int i = host.lastIndexOf('.');
        // two-letter last level (e.g. ".uk"): need one more level
        if (i > 0 && i == host.length() - 3) {
            i = host.lastIndexOf('.', i - 1);
        }
        if (i > 0) {
            final int previousDot = host.lastIndexOf('.', i - 1);
            if (previousDot != -1) {
                host = host.substring(previousDot + 1);
            }
        }
        return host;
    }

    private static String trimUrl(final String url) {
        final String urlNormalized = url.trim();
        if (urlNormalized.endsWith("/")) {
            return urlNormalized.substring(0, urlNormalized.length() - 1);
        }
        return urlNormalized;
    }

    private UrlHelper() {
        super();
        // Throwing here means even a reflective call cannot create an instance.
        throw new AssertionError();
    }

    /**
     * Removes URL Fragment.
     */
    public static String removeFragment(final String urlString) {
        final int pos = urlString.indexOf('#');
        // A '#' at index 0 is not treated as a fragment marker, so such a string is returned
        // whole. "page#top" gives "page".
        if (pos > 0) {
            return urlString.substring(0, pos);
        }
        return urlString;
    }

    /**
     * Normalized URL ensures that both url "http://www.example.com" and
     * "http://www.example.com/" are treated as the root path.
     * 
     * By ensuring that the URL is first resolved as "http://www.example.com/"
     * before further modification, users get the same experience regardless of
     * whether they use a trailing slash.
     * 
     * Patterns like "about:" and "chrome:" cannot be parsed as URLs; they fail
     * with a MalformedURLException.
     * 
     * @return normalizedUrl - which ensures there is at least a trailing slash
     *         for the root path.
     * @throws MalformedURLException
     */
    public static URL normalizeUrl(final String urlString)
                                                          throws MalformedURLException {
        String basePath = "/";
        final URL url = new URL(urlString);
        if (url.getPath().length() == 0) {
            return new URL(url, basePath);
        }
        return url;
    }

    /**
     * Takes query parameters and splits them into a map
     * 
     * @param url
     *            server generated URL
     * @throws UnsupportedEncodingException
     */
    public static Map<String, List<String>> splitQuery(final URL url)
                                                                     throws UnsupportedEncodingException {
        // A URL without a query gives no pairs.
        return url.getQuery() == null ? new LinkedHashMap<String, List<String>>() : splitQuery(url.getQuery());
    }

    /**
     * Takes query parameters and splits them into a map. The query parameter
     * should be the portion of the URL after the first '?'.
     * 
     * @param query
     *            query part of a server generated URL
     * @throws UnsupportedEncodingException
     */
    public static Map<String, List<String>> splitQuery(final String query)
                                                                          throws UnsupportedEncodingException {
        final Map<String, List<String>> queryPairs = new LinkedHashMap<String, List<String>>();
        // An empty query still yields one pair, so the result maps "" to a list holding a single
        // null.
        final String[] pairs = query.split("&");
        for (final String pair : pairs) {
            final int idx = pair.indexOf("=");
            final String value;
            // A pair without '=' becomes an undecoded key whose only value is null. A pair
            // starting with '=' also uses the whole pair, undecoded, as its key.
            final String key = idx > 0 ? URLDecoder.decode(pair.substring(0, idx), DEFAULT_ENCODING)
                    : pair;
            // Repeated keys collect their values in one list, in query order. The LinkedHashMap
            // keeps keys in the order they first appear.
            if (!queryPairs.containsKey(key)) {
                queryPairs.put(key, new LinkedList<String>());
            }
            // An empty value, as in "a=", is stored as null rather than "".
            if (idx > 0 && pair.length() > idx + 1) {
                value = URLDecoder.decode(pair.substring(idx + 1), DEFAULT_ENCODING);
            } else {
                value = null;
            }
            queryPairs.get(key).add(value);
        }
        return queryPairs;
    }

    public static int getUrlPort(URL url) {
        // -1 means no explicit port. getDefaultPort() then gives the protocol's default, such as
        // 80 for http or 443 for https.
        return url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
    }
}
