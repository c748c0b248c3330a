/*
 * Starts local test servers for HTTP, HTTPS and raw TLS, and supplies one self-signed certificate
 * for them. Every TLS helper reads the same PKCS12 store. keyStore() makes that store with keytool
 * on first use and caches it, so server keys and client trust always share one key pair. http()
 * and https() bind to port 0 and start at once, and callers read the chosen port back through
 * url() or getAddress(). reply() and send() build handlers, and tls() runs its own accept loop
 * that records SNI names in the shared serverNames list.
 */
package com.velledex.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/** Local HTTP and HTTPS servers on 127.0.0.1 for the tests, and a self-signed certificate made for 127.0.0.1. */
public class LocalServers {
    /**
     * One password guards both the store and its private key, so load(), the key manager and the
     * trust-store properties all use it.
     */
    private static final String PASSWORD = "changeit";
    /**
     * Null until the first keyStore() call, then fixed for the rest of the JVM's life.
     */
    private static File keyStore;

    /** A PKCS12 key store with a new self-signed certificate for 127.0.0.1, made by the JDK's keytool. */
    public static synchronized File keyStore() throws Exception {
        // The null check runs inside a synchronized method, so concurrent first calls run keytool
        // only once.
        if (keyStore == null) {
            File file = File.createTempFile("local", ".p12");
            // The temp file only reserves a unique name; it is deleted so keytool creates the
            // store itself rather than finding an empty file there.
            assertTrue(file.delete());
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "local",
                    "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2",
                    "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .redirectErrorStream(true).start();
            // stderr is merged into stdout, so draining this one stream keeps keytool from
            // blocking on a full pipe before waitFor().
            keytool.getInputStream().readAllBytes();
            // A non-zero exit throws AssertionError and leaves keyStore null, so a later call
            // tries again.
            assertTrue(keytool.waitFor() == 0);
            keyStore = file;
        }
        return keyStore;
    }

    private static void assertTrue(boolean condition) {
        if (!condition) throw new AssertionError("keytool failed");
    }

    /**
     * Reads the file again on each call; the first call also creates it.
     */
    private static KeyStore load() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore())) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    /** A TLS context that presents the certificate and trusts it. */
    public static SSLContext sslContext() throws Exception {
        // The same store serves as key material here and as the trust anchor below, so a client
        // built from this context accepts a server built from it.
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(load(), PASSWORD.toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(load());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    /** Makes the JVM's default TLS context trust the certificate, as on a device that has it installed. */
    public static void trustByDefault() throws Exception {
        // These properties only affect a default TLS context that is created after they are set.
        System.setProperty("javax.net.ssl.trustStore", keyStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** The Base64 SHA-256 digest of the certificate's public key. */
    public static String publicKeyPin() throws Exception {
        X509Certificate certificate = (X509Certificate) load().getCertificate("local");
        // getEncoded() yields the DER SubjectPublicKeyInfo, so the pin covers the key and its
        // algorithm but not the rest of the certificate.
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(certificate.getPublicKey().getEncoded()));
    }

    public static HttpServer http(Map<String, HttpHandler> routes) throws IOException {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Each map key becomes a context path; HttpServer sends a request to the longest matching
        // path prefix.
        routes.forEach(server::createContext);
        server.start();
        return server;
    }

    public static HttpsServer https(Map<String, HttpHandler> routes) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        routes.forEach(server::createContext);
        server.start();
        return server;
    }

    /** A port on 127.0.0.1 where nothing listens. */
    public static int closedPort() throws IOException {
        // Binding to port 0 picks a free port, and closing the socket on return leaves nothing
        // there, so connections are refused unless another process binds it first.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return closed.getLocalPort();
        }
    }

    public static String url(HttpServer server, String path) {
        // HttpsServer extends HttpServer, so the instanceof test picks the scheme; the host is the
        // literal address that the certificate names.
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Answers with the status, the headers given as name, value pairs, and the body. */
    public static HttpHandler reply(int status, byte[] body, String... headers) {
        // Headers must come in name, value pairs, because send() reads headers[i + 1]. For
        // example, reply(302, "", "Location", "/page") adds one Location header.
        return exchange -> send(exchange, status, body, headers);
    }

    public static HttpHandler reply(int status, String body, String... headers) {
        return reply(status, body.getBytes(StandardCharsets.UTF_8), headers);
    }

    public static void send(HttpExchange exchange, int status, byte[] body, String... headers) throws IOException {
        // The request body is consumed before the answer even when the handler has no use for it.
        exchange.getRequestBody().readAllBytes();
        for (int i = 0; i < headers.length; i += 2) exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
        // For HttpServer a length of -1 means no body, while 0 would mean a chunked body of
        // unknown length.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The host names that TLS clients sent to tls() by SNI. */
    public static final List<String> serverNames = new CopyOnWriteArrayList<>();

    /** A TLS server on 127.0.0.1 that completes the handshake with each client, greets it with "hello" and reads until it closes. */
    public static SSLServerSocket tls() throws Exception {
        // Closing the returned socket is the only way to end the accept loop below.
        SSLServerSocket server = (SSLServerSocket) sslContext().getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            // Once the socket closes, accept() throws, the catch swallows it, and this check ends
            // the loop.
            while (!server.isClosed()) {
                try {
                    SSLSocket client = (SSLSocket) server.accept();
                    // Each client gets its own thread, so one slow client cannot hold up accept().
                    new Thread(() -> {
                        try (SSLSocket open = client) {
                            // The handshake is forced first so that the session, and any SNI host
                            // names the client sent, exist before the next line reads them.
                            open.startHandshake();
                            ((ExtendedSSLSession) open.getSession()).getRequestedServerNames().forEach(name -> serverNames.add(((SNIHostName) name).getAsciiName()));
                            open.getOutputStream().write("hello".getBytes(StandardCharsets.US_ASCII));
                            open.getOutputStream().flush();
                            // Reading to end of stream holds the connection open until the client
                            // closes it.
                            open.getInputStream().readAllBytes();
                        } catch (IOException e) {
                            // the client went away
                        }
                    }).start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        // A daemon thread, so an accept loop left running does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return server;
    }
}
