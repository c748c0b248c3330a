/*
 * Tests SecureIO against a local TLS server in three areas: a non-blocking handshake loop over a
 * SocketChannel and a Selector, certificate name and pin checks, and a socket factory that invokes
 * a callback for the sockets it creates. A MitmState stub asks for the man-in-the-middle check on
 * every handshake, never allows it, and collects each detection message. The handshake helper
 * calls SecureIO.handshake until it reports FINISHED, waiting on the selector whenever the engine
 * needs more data. Each test then inspects what was reported.
 */
package com.velledex.web.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velledex.utilities.LibrarySetup;
import com.velledex.web.LocalServers;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SecureIOTest {
    private static SSLServerSocket server;

    @BeforeClass
    public static void setUp() throws Exception {
        LibrarySetup.init();
        LocalServers.trustByDefault();
        // One TLS server is shared by all tests and closed in tearDown.
        server = LocalServers.tls();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        server.close();
    }

    /** Reports what the handshake finds, checking certificates for a man in the middle. */
    static class MitmState implements MITMStateAPI {
        /**
         * Detection messages in arrival order; an empty list means nothing was flagged.
         */
        final List<String> detected = new ArrayList<>();

        @Override
        public void onMITMDected(String message) {
            detected.add(message);
        }

        @Override
        public void setMITMAllowed(String errorMessage) {
        }

        @Override
        public void setMITMDisallowed() {
        }

        @Override
        public boolean isMITMAllowed() {
            return false;
        }

        /**
         * Returning true asks for the check on every handshake, and isMITMAllowed above always
         * answers false.
         */
        @Override
        public boolean shouldCheckMITM() {
            return true;
        }

        @Override
        public void setIsCaptive(boolean isCaptive) {
        }

        @Override
        public void setIsWifi(boolean isWifi) {
        }
    }

    /** Handshakes as a caller does; over TLS 1.2 it lets the server's last flight and greeting arrive together. */
    private static SecureIO handshake(MitmState state, boolean simulateMitm, String host, boolean tls12) throws Exception {
        // Wraps verifyServerCert with no pins, so that an SSLException counts as a failed
        // verification instead of propagating.
        HostnameVerifier verifier = (name, session) -> {
            try {
                return SecureIO.verifyServerCert(name, null, session.getPeerCertificates());
            } catch (SSLException e) {
                return false;
            }
        };
        try (SocketChannel channel = SocketChannel.open(new InetSocketAddress("127.0.0.1", server.getLocalPort()));
             Selector selector = Selector.open()) {
            // Non-blocking mode, so the loop below waits through the selector rather than inside a
            // read.
            channel.configureBlocking(false);
            SelectionKey key = channel.register(selector, SelectionKey.OP_READ);
            SecureIO secureIO = new SecureIO(state, simulateMitm);
            // init receives the host name to verify and the port, and runs before sslEngine is
            // used below.
            secureIO.init(host, server.getLocalPort());
            if (tls12) secureIO.sslEngine.setEnabledProtocols(new String[] { "TLSv1.2" });
            HandshakeStatus status = null;
            // A 30-second cap stops a stalled handshake from looping forever; the assertion after
            // the loop then fails.
            long deadline = System.currentTimeMillis() + 30000;
            while (status != HandshakeStatus.FINISHED && System.currentTimeMillis() < deadline) {
                try {
                    status = secureIO.handshake(key, verifier);
                } catch (SecureIO.SSLHandshakeNeedDataException e) {
                    assertTrue(secureIO.isHandshakeWaitingForData());
                    key.interestOps(SelectionKey.OP_READ);
                    selector.select(100);
                    selector.selectedKeys().clear();
                    // Under TLS 1.2, the pause lets the server's greeting follow its last flight,
                    // so both are read together.
                    if (tls12) Thread.sleep(300);
                }
            }
            assertEquals(HandshakeStatus.FINISHED, status);
            // Once the handshake has finished, it is no longer waiting for data.
            assertFalse(secureIO.isHandshakeWaitingForData());
            return secureIO;
        }
    }

    @Test
    public void handshakesWithoutBlockingAndReportsAWrongCertificateName() throws Exception {
        MitmState plain = new MitmState(), simulated = new MitmState(), named = new MitmState();
        handshake(plain, false, "127.0.0.1", false);
        handshake(simulated, true, "127.0.0.1", false);
        handshake(named, false, "www.example.com", false);
        assertEquals(List.of(), plain.detected);
        assertEquals(List.of("203.0.113.10"), simulated.detected);
        assertEquals(List.of("www.example.com"), named.detected);
        // serverNames may fill in after the client finishes, so this polls up to 100 times at 50
        // ms, five seconds in all, before asserting.
        for (int i = 0; i < 100 && !LocalServers.serverNames.contains("www.example.com"); i++) Thread.sleep(50);
        assertTrue(LocalServers.serverNames.contains("www.example.com"));
        // getPeerAppData returns application bytes that arrived during the handshake, here the
        // server's hello.
        ByteBuffer early = handshake(new MitmState(), false, "tls12.example", true).getPeerAppData();
        assertEquals("hello", StandardCharsets.US_ASCII.decode(early).toString());
    }

    @Test
    public void checksCertificateNamesAndPins() throws Exception {
        // A wildcard matches one extra label regardless of case, and it also matches the bare
        // parent domain.
        assertTrue(SecureIO.verifyName("www.example.com", "*.Example.com") && SecureIO.verifyName("example.com", "*.example.com"));
        // A name that merely ends with the suffix text does not match, and a plain name does not
        // match its subdomains.
        assertFalse(SecureIO.verifyName("evil-example.com", "*.example.com") || SecureIO.verifyName("a.example.com", "example.com"));
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(LocalServers.keyStore())) {
            store.load(in, "changeit".toCharArray());
        }
        // A one-entry chain holding only the local server's certificate from its keystore.
        Certificate[] chain = { store.getCertificate("local") };
        // The chain passes with the server's own pin. It fails with an unrelated pin and for a
        // host the certificate does not name.
        assertTrue(SecureIO.verifyServerCert("127.0.0.1", Set.of(LocalServers.publicKeyPin()), chain));
        assertFalse(SecureIO.verifyServerCert("127.0.0.1", Set.of("bm90IHRoZSBwaW4="), chain));
        assertFalse(SecureIO.verifyServerCert("127.0.0.2", null, chain));
        // All-null input returns false instead of throwing.
        assertFalse(SecureIO.verifyServerCert(null, null, null));
        KeyStore cacerts = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"), "changeit".toCharArray());
        // A chain led by a different certificate fails even though the local one follows it, so
        // the entry at index 0 decides.
        Certificate[] otherLeaf = { cacerts.getCertificate(cacerts.aliases().nextElement()), chain[0] };
        assertFalse(SecureIO.verifyServerCert("127.0.0.1", null, otherLeaf));
    }

    @Test
    public void makesSecureSocketsPreparedByItsCallback() throws Exception {
        List<InetSocketAddress> prepared = new ArrayList<>();
        SecureIO.SSLSocketFactoryWithCallback factory = new SecureIO.SSLSocketFactoryWithCallback(
                (socket, address) -> prepared.add(address), LocalServers.sslContext());
        try (Socket socket = factory.createSocket("127.0.0.1", server.getLocalPort())) {
            ((SSLSocket) socket).startHandshake();
            // One callback, carrying the address that the socket was created for.
            assertEquals(List.of(new InetSocketAddress("127.0.0.1", server.getLocalPort())), prepared);
            // Only TLS 1.2 or 1.3 is negotiated.
            assertTrue(((SSLSocket) socket).getSession().getProtocol().matches("TLSv1\\.[23]"));
        }
        Socket handed = new Socket("127.0.0.1", server.getLocalPort());
        // With autoClose true, closing the layered socket also closes the socket it wraps.
        try (Socket own = factory.createSocket(handed, "127.0.0.1", server.getLocalPort(), true)) {
            assertTrue(handed.isClosed());
        }
        // A factory with a null callback still layers TLS over an existing socket.
        try (Socket tunnel = new Socket("127.0.0.1", server.getLocalPort());
             Socket layered = new SecureIO.SSLSocketFactoryWithCallback(null, LocalServers.sslContext()).createSocket(tunnel, "127.0.0.1", server.getLocalPort(), true)) {
            ((SSLSocket) layered).startHandshake();
            // The matching local port shows that the TLS socket runs over the socket it was
            // handed, not over a new connection.
            assertEquals(tunnel.getLocalPort(), layered.getLocalPort());
        }
        // Protocols older than TLS 1.2 are dropped when newer ones are offered.
        assertArrayEquals(new String[] { "TLSv1.2", "TLSv1.3" }, SecureIO.filterProtocols(new String[] { "TLSv1", "TLSv1.2", "TLSv1.3" }));
        // When nothing at TLS 1.2 or above is offered, SSLv3 comes back unfiltered.
        assertArrayEquals(new String[] { "SSLv3" }, SecureIO.filterProtocols(new String[] { "SSLv3" }));
    }
}
