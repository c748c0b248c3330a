/*
 * Integration tests for AndroidHttpRequester and HttpFile against servers from LocalServers. A
 * plain server with fixed routes and an HTTPS server with the self-signed certificate start once
 * for the class and stop after it. Each request opens its own session. The tests cover redirects,
 * error bodies, callbacks, refused connections, public-key pinning, the handshake listener, and
 * HttpFile uploads and credentials.
 */
package com.velledex.web.http;

import static com.velledex.web.LocalServers.reply;
import static com.velledex.web.LocalServers.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.velledex.utilities.LibrarySetup;
import com.velledex.web.LocalServers;
import com.velledex.web.net.SecureIO;

import java.io.IOException;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLHandshakeException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpRequesterTest {
    /**
     * Shared by all tests and started once in setUp, so a test must not rely on any change made to
     * them by another.
     */
    private static HttpServer server, secure;
    /**
     * JUnit makes a new instance for each test, so each test gets its own requester.
     */
    private final AndroidHttpRequester requester = new AndroidHttpRequester();

    @BeforeClass
    public static void setUp() throws Exception {
        LibrarySetup.init();
        // /moved answers 302 with an empty body and a relative Location; /echo returns the method,
        // the Content-Type and the body so a test can see what was sent.
        server = LocalServers.http(Map.of(
                "/page", reply(200, "hello", "Content-Type", "text/plain"),
                "/moved", reply(302, "", "Location", "/page"),
                "/missing", reply(404, "no such page"),
                "/made", reply(201, "made"),
                "/echo", exchange -> LocalServers.send(exchange, 200, (exchange.getRequestMethod() + " "
                        + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                        + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8)),
                "/private", exchange -> {
                    // The header is compared with one fixed Basic value; any other value, or none,
                    // gets 401.
                    boolean allowed = "Basic ZHJ2OnB3MQ==".equals(exchange.getRequestHeaders().getFirst("Authorization"));
                    LocalServers.send(exchange, allowed ? 200 : 401, (allowed ? "in" : "out").getBytes(StandardCharsets.UTF_8));
                }));
        // This server presents the certificate from LocalServers.sslContext().
        secure = LocalServers.https(Map.of("/page", reply(200, "secret")));
    }

    @AfterClass
    public static void tearDown() {
        // A delay of 0 stops each server at once.
        server.stop(0);
        secure.stop(0);
    }

    private HttpResponse get(String path, int flags) throws Exception {
        // A fresh session on the plain server for every call.
        HttpSessionAPI session = requester.openSession("http", "127.0.0.1", server.getAddress().getPort(), null, null, false);
        // 5000 is the timeout; null pinning, pins and TLS context suit plain HTTP.
        return requester.request(session, new HttpRequest("GET", path), 5000, flags, null, null, null);
    }

    @Test
    public void requestsThroughASessionFollowingRedirectsAndReadingErrorBodies() throws Exception {
        HttpResponse page = get("/page", 0);
        assertEquals(200, page.getStatusLine().getStatusCode());
        assertEquals("text/plain", page.getHeaders().getValue(HttpHeaders.HttpHeaderType.CONTENT_TYPE));
        assertEquals("hello", page.getBodyString());
        // By default the 302 from /moved is followed to /page.
        assertEquals("hello", get("/moved", 0).getBodyString());
        // With NO_AUTO_REDIRECT the 302 itself comes back, with its Location.
        HttpResponse moved = get("/moved", HttpRequesterAPI.Flag.createMask(HttpRequesterAPI.Flag.NO_AUTO_REDIRECT));
        assertEquals(302, moved.getStatusLine().getStatusCode());
        assertEquals("/page", moved.getHeaders().getValue(HttpHeaders.HttpHeaderType.LOCATION));
        HttpResponse missing = get("/missing", 0);
        assertEquals(404, missing.getStatusLine().getStatusCode());
        // A 404 body is still read, not turned into an exception.
        assertEquals("no such page", missing.getBodyString());
        assertEquals("made", get("/made", 0).getBodyString());

        HttpRequest post = new HttpRequest("POST", "/echo", "Content-Type: text/plain\r\n", "data".getBytes(StandardCharsets.UTF_8));
        HttpSessionAPI session = requester.openSession("http", "127.0.0.1", server.getAddress().getPort(), null, null, false);
        // The echo shows that the method, the Content-Type from the header text and the body all
        // arrived.
        assertEquals("POST text/plain data", requester.request(session, post, 5000, 0, null, null, null).getBodyString());
    }

    @Test
    public void reportsToACallbackAndGivesUpOnARefusedConnection() throws Exception {
        AtomicReference<Object> outcome = new AtomicReference<>();
        HttpCallback callback = new HttpCallback() {
            @Override
            public void onResponse(HttpResponse response) {
                outcome.set(response);
            }

            @Override
            public void onFailure(Exception e) {
                outcome.set(e);
            }
        };
        HttpSessionAPI session = requester.openSession("http", "127.0.0.1", server.getAddress().getPort(), null, null, false);
        // The assertion right after this call expects the callback to have run by the time request
        // returns.
        requester.request(session, new HttpRequest("GET", "/page"), 5000, 0, null, null, null, callback);
        assertEquals("hello", ((HttpResponse) outcome.get()).getBodyString());

        // closedPort() gives a loopback port with no listener, so the connection is refused.
        HttpSessionAPI refused = requester.openSession("http", "127.0.0.1", LocalServers.closedPort(), null, null, false);
        requester.request(refused, new HttpRequest("GET", "/"), 1000, 0, null, null, null, callback);
        // The failure reaches onFailure as a ConnectException.
        assertTrue(outcome.get() instanceof ConnectException);
        try {
            requester.request(refused, new HttpRequest("GET", "/"), 1000, 0, null, null, null);
            throw new AssertionError("no error for a refused connection");
        } catch (IOException expected) {
            // after the last attempt
        }
    }

    @Test
    public void checksTheHostnameAndThePinsOverHttps() throws Exception {
        PinningAPI pinning = (connection, pins) -> {
            try {
                // The check gets the server's certificate chain, and an IOException counts as a
                // mismatch.
                return SecureIO.verifyServerCert(null, pins, connection.getServerCertificates());
            } catch (IOException e) {
                return false;
            }
        };
        HttpSessionAPI session = requester.openSession("https", "127.0.0.1", secure.getAddress().getPort(), null, null, false);
        // The right pin and a context that trusts the self-signed certificate let the request
        // through.
        HttpResponse response = requester.request(session, new HttpRequest("GET", "/page"), 5000, 0, pinning,
                Set.of(LocalServers.publicKeyPin()), LocalServers.sslContext());
        assertEquals("secret", response.getBodyString());
        try {
            // A pin other than the certificate's makes the handshake fail.
            requester.request(session, new HttpRequest("GET", "/page"), 5000, 0, pinning, Set.of("bm90IHRoZSBwaW4="), LocalServers.sslContext());
            throw new AssertionError("a wrong pin was accepted");
        } catch (SSLHandshakeException expected) {
            // pinning failed
        }
        AtomicReference<Object> handshake = new AtomicReference<>();
        // handshake::set is the listener, so after the request it holds the handshake event.
        java.net.HttpURLConnection connection = HttpUtils.configureSafeConnection(new java.net.URL(url(secure, "/page")), true,
                handshake::set, LocalServers.sslContext());
        // getResponseCode() opens the connection and so runs the handshake.
        assertEquals(200, connection.getResponseCode());
        assertTrue(handshake.get() instanceof javax.net.ssl.HandshakeCompletedEvent);
    }

    @Test
    public void downloadsAndUploadsAsAnHttpFile() throws Exception {
        HttpFile download = new HttpFile(url(server, "/page"));
        assertEquals("hello", download.request(5000).getBodyString());
        // HttpFile takes the method, URL, content type and body, and /echo sends them back.
        HttpFile upload = new HttpFile("POST", url(server, "/echo"), "application/json", "{\"a\":1}".getBytes(StandardCharsets.UTF_8));
        assertEquals("POST application/json {\"a\":1}", upload.request(5000).getBodyString());
        upload.close();
        // A null content type and body suit a HEAD, whose response has no body.
        HttpFile head = new HttpFile("HEAD", url(server, "/page"), null, null);
        HttpResponse headers = head.request(5000);
        assertEquals(200, headers.getStatusLine().getStatusCode());
        assertEquals(0, headers.getBody().length);
        // setRequest reuses the same object for a new POST.
        head.setRequest("POST", url(server, "/echo"), "text/plain", "again".getBytes(StandardCharsets.UTF_8));
        assertEquals("POST text/plain again", head.request(5000).getBodyString());
        HttpFile secret = new HttpFile(url(server, "/private"));
        // With these credentials /private answers "in", so its Authorization check passed.
        secret.setAuth("drv", "pw1");
        assertEquals("in", secret.request(5000).getBodyString());
    }
}
