/*
 * Checks SocketUtils.getConnectedSocket against loopback servers: a plain listener, a TLS listener
 * from LocalServers (with and without a hostname verifier for another name) and a closed port. It
 * also checks InetHelper.testConnectivityBlocked on an open port and a closed one. The probe
 * answers through a callback, which each test turns into a CompletableFuture so it can wait with a
 * time limit. LibrarySetup.init and then LocalServers.trustByDefault run once, before any test
 * opens a connection.
 */
package com.velledex.web.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velledex.utilities.LibrarySetup;
import com.velledex.web.LocalServers;

import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.BeforeClass;
import org.junit.Test;

public class SocketUtilsTest {
    /** Connects to the address as given, as a caller's helper does outside a VPN. */
    private static final SocketUtils.SocketHelper DIRECT = new SocketUtils.SocketHelper() {
        @Override
        public InetSocketAddress getInetAddress(Socket socket, String hostAddress, int port) {
            return new InetSocketAddress(hostAddress, port);
        }

        @Override
        public boolean protectSocket(Socket socket, InetSocketAddress inetSocketAddress) {
            // Both protectSocket variants report success and setSni does nothing, so the probe
            // treats every socket as protected and sets no SNI.
            return true;
        }

        @Override
        public boolean protectSocket(DatagramSocket socket) {
            return true;
        }

        @Override
        public void setSni(SSLSocket socket, String remoteHost) {
        }
    };

    @BeforeClass
    public static void setUp() throws Exception {
        LibrarySetup.init();
        LocalServers.trustByDefault();
    }

    @Test
    public void connectsPlainAndTlsSocketsCheckingTheHostname() throws Exception {
        // Port 0 takes a free ephemeral port on loopback only. The server never calls accept,
        // because the TCP connect completes once the kernel queues the connection in the backlog
        // of 5.
        try (ServerSocket plain = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
             Socket socket = SocketUtils.getConnectedSocket("127.0.0.1", plain.getLocalPort(), false, 1000, 1000)) {
            assertTrue(socket.isConnected());
        }
        try (SSLServerSocket tls = LocalServers.tls()) {
            try (Socket socket = SocketUtils.getConnectedSocket("127.0.0.1", tls.getLocalPort(), true)) {
                // getSession starts the handshake if needed. When the handshake fails it returns
                // an invalid session instead of throwing, so isValid shows that the handshake went
                // through.
                assertTrue(((SSLSocket) socket).getSession().isValid());
            }
            try {
                SocketUtils.getConnectedSocket("127.0.0.1", tls.getLocalPort(), true, 1000, 1000,
                        new SocketUtils.ExtendedHostnameVerifier("other.example")).close();
                // Reached only if the connect returns. AssertionError is not an
                // SSLHandshakeException, so it escapes the catch below and fails the test.
                throw new AssertionError("a certificate for another name");
            } catch (SSLHandshakeException expected) {
                // the name is checked after the handshake
            }
        }
        try {
            SocketUtils.getConnectedSocket("127.0.0.1", LocalServers.closedPort(), false, 1000, 1000).close();
            throw new AssertionError("connected to a closed port");
        } catch (ConnectException expected) {
            // refused
        }
    }

    @Test
    public void probesWhetherConnectionsAreBlocked() throws Exception {
        try (ServerSocket open = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            CompletableFuture<Boolean> reachable = new CompletableFuture<>();
            InetHelper.testConnectivityBlocked("127.0.0.1", open.getLocalPort(), 1000, DIRECT, reachable::complete);
            // The bounded get throws TimeoutException instead of hanging if the callback never
            // comes. A result of false means the open port counts as not blocked.
            assertEquals(false, reachable.get(5, TimeUnit.SECONDS));
        }
        CompletableFuture<Boolean> blocked = new CompletableFuture<>();
        InetHelper.testConnectivityBlocked("127.0.0.1", LocalServers.closedPort(), 1000, DIRECT, blocked::complete);
        assertEquals(true, blocked.get(5, TimeUnit.SECONDS));
    }
}
