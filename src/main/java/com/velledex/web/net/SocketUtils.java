/*
 * Opens plain or TLS client sockets and connects them, trying each address that a host name
 * resolves to until one succeeds. The getConnectedSocket overloads fill in defaults and pass
 * everything to the fullest overload. That overload builds each socket with getUnconnectedSocket,
 * sets SNI through a SocketHelper, and hands off to connectSocket, which applies timeouts,
 * connects, runs an optional handshake function and then a hostname verifier. Two static hooks,
 * s_handshaker and s_hostnameVerifier, are shared process-wide and read at connect time, so they
 * only affect connections made after they are set. ExtendedHostnameVerifier checks peer
 * certificates against one normalised name through SecureIO.
 */
package com.velledex.web.net;

import com.velledex.utilities.DebugHelper;
import com.velledex.utilities.Platform;
import com.velledex.utilities.ReflectionHelper;
import com.velledex.utilities.SimpleFunctionAPI;
import com.velledex.utilities.logging.MoboLogger;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;

public class SocketUtils {

    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(SocketUtils.class.getSimpleName());

    /// If we are given no custom handshaker, we use this one by default when running unit tests.
    private static final SimpleFunctionAPI<SSLSocket, Boolean> s_forceHandshakeFunc = sslSocket -> {
        // Returns true only when the handshake completes; an IOException from setSSLParameters or
        // startHandshake gives false, which connectSocket turns into an SSLHandshakeException.
        try {
            final SSLParameters sslParameters = sslSocket.getSSLParameters();
            try {
                // Called reflectively so the code still runs where SSLParameters has no
                // setEndpointIdentificationAlgorithm; if the method is missing, it logs at info
                // and the handshake goes ahead without endpoint identification.
                ReflectionHelper.callMethod(
                        "setEndpointIdentificationAlgorithm",
                        SSLParameters.class,
                        sslParameters, "HTTPS");
            } catch (NoSuchMethodException nsme) {
                LOGGER.info("Can't set HTTPS identification algorithm");
            } catch (Exception e) {
                LOGGER.warn("Error setting HTTPS identification algorithm: " + e.getMessage());
            }
            // The socket only uses the new identification algorithm once the edited parameters are
            // written back to it.
            sslSocket.setSSLParameters(sslParameters);
            sslSocket.startHandshake();
            return true;
        } catch (IOException e) {
            return false;
        }
    };

    /**
     * When null, the three-argument connectSocket uses s_forceHandshakeFunc in unit tests and
     * passes no handshake function anywhere else.
     */
    private static SimpleFunctionAPI<SSLSocket, Boolean> s_handshaker = null;

    /**
     * Sets a plain static field, so it changes every later three-argument connectSocket call in
     * the process, not just one connection.
     */
    public static void setCustomHandshake(SimpleFunctionAPI<SSLSocket, Boolean> handshaker) {
        s_handshaker = handshaker;
    }

    public interface PrepSocketAPI {
        void prepSocket(Socket socket, InetSocketAddress inetSocketAddress);
    }

    /**
     * Neither branch connects. With secure set, the fullest getConnectedSocket casts the result to
     * SSLSocket, so SecureIO.getSecureSocket must return one there.
     */
    public static Socket getUnconnectedSocket(boolean secure) throws IOException {
        Socket socket;
        if (secure) {
            socket = SecureIO.getSecureSocket(null);
        } else {
            socket = new Socket();
        }
        return socket;
    }

    private static HostnameVerifier s_hostnameVerifier = null;
    /**
     * A non-null verifier replaces the per-host default for every host; null restores one new
     * ExtendedHostnameVerifier per makeHostnameVerifier call.
     */
    public static void setHostnameVerifier(HostnameVerifier verifier) {
        s_hostnameVerifier = verifier;
    }

    private static HostnameVerifier makeHostnameVerifier(String remoteHost) {
        return s_hostnameVerifier == null ? new ExtendedHostnameVerifier(remoteHost) : s_hostnameVerifier;
    }

    /**
     * Verifies against the name given at construction, not the hostname argument of verify. An
     * optional getter maps that name to the expected certificate fingerprints passed to
     * SecureIO.verifyServerCert.
     */
    public static class ExtendedHostnameVerifier implements HostnameVerifier {
        private final String _nameToCheck;
        private final SimpleFunctionAPI<String, Set<String>> _fingerprintsGetter;
        public ExtendedHostnameVerifier(String nameToCheck) {
            this(nameToCheck, null);
        }
        public ExtendedHostnameVerifier(String nameToCheck, SimpleFunctionAPI<String, Set<String>> fingerprintsGetter) {
            // The assertion rejects a fingerprint getter on Apple platforms; a getter of null is
            // accepted everywhere.
            DebugHelper.assertTrue(
                    fingerprintsGetter == null || !Platform.isApple(),
                    "this cert fingerprint verification is not used on iOS (see #3227)");
            // Normalised so " Example.COM " is checked as "example.com"; a null name throws
            // NullPointerException here.
            _nameToCheck = nameToCheck.trim().toLowerCase();
            _fingerprintsGetter = fingerprintsGetter;
        }
        public String getHostname() {
            return _nameToCheck;
        }
        public boolean verify(HttpsURLConnection urlConnection) {
            // Stays null if verifyServerCert returns null or throws something other than
            // SSLException; the finally block then logs a failure, and a thrown exception still
            // propagates.
            Boolean outcome = null;
            try {
                // getServerCertificates throws SSLPeerUnverifiedException, a subclass of
                // SSLException, when the peer is unauthenticated, so that case lands in the catch
                // and yields false.
                outcome = SecureIO.verifyServerCert(_nameToCheck,
                        _fingerprintsGetter == null ? null :
                                _fingerprintsGetter.func(_nameToCheck), urlConnection.getServerCertificates());
            } catch (SSLException e) {
                LOGGER.error("Verification failed for hostname: " + _nameToCheck, e);
                outcome = false;
            } finally {
                if (outcome == null) {
                    LOGGER.error("Verification failed for hostname: {}", _nameToCheck);
                } else if (outcome) {
                    LOGGER.info("Verified hostname: {}", _nameToCheck);
                }
            }
            // Both null and false map to false; only an explicit true passes.
            return outcome != null && outcome;
        }
        public boolean verify(SSLSession sslSession) {
            // Passing null is harmless because the two-argument verify reads _nameToCheck and
            // never the hostname argument.
            return verify(null, sslSession);
        }
        @SuppressWarnings("BooleanMethodIsAlwaysInverted")
        @Override
        public boolean verify(String hostname, SSLSession sslSession) {
            Boolean outcome = null;
            try {
                outcome = SecureIO.verifyServerCert(_nameToCheck,
                        _fingerprintsGetter == null ? null :
                                _fingerprintsGetter.func(_nameToCheck), sslSession.getPeerCertificates());
            } catch (SSLException e) {
                LOGGER.error("Verification failed for hostname: " + _nameToCheck, e);
                outcome = false;
            } finally {
                if (outcome == null) {
                    LOGGER.error("Verification failed for hostname: {}", _nameToCheck);
                } else if (outcome) {
                    LOGGER.info("Verified hostname: {}", _nameToCheck);
                }
            }
            return outcome != null && outcome;
        }
    }

    public static void connectSocket(Socket socket, String remoteHost, InetSocketAddress inetSocketAddress) throws IOException {
        final HostnameVerifier hostnameVerifier = makeHostnameVerifier(remoteHost);
        // On unit test runs, with no custom handshaker, we force the SSL handshake.
        SimpleFunctionAPI<SSLSocket, Boolean> handshakeFunc = s_handshaker;
        // Without a custom handshaker outside unit tests, handshakeFunc stays null and the
        // handshake happens implicitly when getSession is called for verification.
        if (s_handshaker == null && Platform.isUnitTest()) {
            handshakeFunc = s_forceHandshakeFunc;
        }
        // Passing -1 for both timeouts means no read timeout is set and the blocking connect
        // overload is used.
        connectSocket(socket, remoteHost, inetSocketAddress, -1, -1, hostnameVerifier, handshakeFunc);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static void connectSocket(Socket socket, String remoteHost, InetSocketAddress inetSocketAddress,
                                          int connectTimeoutInMs, int readTimeoutInMs,
                                   HostnameVerifier hostnameVerifier, SimpleFunctionAPI<SSLSocket,Boolean> handshakeFunc) throws IOException {
        // Negative values leave the socket's existing setting; zero is passed on and means no
        // timeout. For example, 5000 makes a stalled read throw SocketTimeoutException after five
        // seconds.
        if (readTimeoutInMs >= 0) {
            socket.setSoTimeout(readTimeoutInMs);
        }

        // The timeout is in milliseconds, and zero waits with no limit; a negative value falls
        // through to the untimed connect.
        if (connectTimeoutInMs >= 0) {
            socket.connect(inetSocketAddress, connectTimeoutInMs);
        } else {
            socket.connect(inetSocketAddress);
        }
        // Plain sockets skip both the handshake function and hostname verification.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket)socket;
            // The handshake function runs before the verifier, so its failure throws first, with
            // the same invalid-hostname message even if the cause was different.
            if (handshakeFunc != null && !handshakeFunc.func(sslSocket)) {
                SSLSession session = sslSocket.getSession();
                throw new SSLHandshakeException("Invalid hostname, got=" + session.getPeerHost() + " expected=" + remoteHost);
            }
            if (hostnameVerifier != null) {
                // getSession starts the handshake if it has not happened yet; if that handshake
                // fails, the verifier gets a session without peer certificates and rejects it.
                SSLSession session = sslSocket.getSession();
                // ExtendedHostnameVerifier ignores remoteHost here and checks the name it was
                // built with; makeHostnameVerifier builds it from the same host.
                if (!hostnameVerifier.verify(remoteHost, session)) {
                    LOGGER.warn("Hostname mismatch: {} {}", remoteHost, session.getPeerCertificates());
                    throw new SSLHandshakeException("Invalid hostname, got=" + session.getPeerHost() + " expected=" + remoteHost);
                } else if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("Hostname verified: {} {}", remoteHost, session.getPeerCertificates());
                }
            }
        }

        // Only runs with debug logging on; getInputStream or available can throw IOException here,
        // which reaches the caller like a connect failure.
        if (LOGGER.isDebugEnabled()) {
            boolean isClosed = socket.isClosed();
            boolean isConnected = socket.isConnected();
            final int available = socket.getInputStream().available();
            LOGGER.debug("socket: ports={}/{} bound={} closed={} connected={} shutdown={} available={}",
                    socket.getLocalPort(), socket.getPort(), socket.isBound(), isClosed, isConnected,
                    socket.isInputShutdown(), available);
        }
    }

    /**
     * Get a connected socket, and return it with no timeouts set.
     *
     * @param hostName the server name to connect to
     * @param port the port to connect to
     * @param useTls whether to use TLS or not
     *
     * @return the socket
     */
    public static Socket getConnectedSocket(final String hostName, final int port,
                                            final boolean useTls) throws IOException {
        // Uses -1 timeouts, so the connect blocks and no read timeout is set.
        return getConnectedSocket(hostName, port, useTls, -1, -1);
    }

    public static Socket getConnectedSocket(final String hostName, final int port,
                                            final boolean useTls,
                                            final int connectTimeoutInMs,
                                            final int readTimeoutInMs) throws IOException {
        // The default helper only logs for SNI, and the null verifier that follows means the
        // per-host default is used.
        return getConnectedSocket(hostName, port, useTls, connectTimeoutInMs, readTimeoutInMs, s_defaultSocketHelper);
    }

    /**
     * Get a connected socket with the given timeouts.
     *
     * @param hostName the server name to connect to
     * @param port the port to connect to
     * @param useTls whether to use TLS or not
     * @param connectTimeoutInMs the connect timeout in milliseconds
     * @param readTimeoutInMs the read timeout in milliseconds
     * @param hostnameVerifier the verifier to use, or null for the default one
     *
     * @return the socket
     */
    public static Socket getConnectedSocket(final String hostName, final int port,
                                     final boolean useTls,
                                     final int connectTimeoutInMs,
                                     final int readTimeoutInMs,
                                     final HostnameVerifier hostnameVerifier) throws IOException {
        // A null handshake function means none runs, unlike the three-argument connectSocket,
        // which picks the forced one in unit tests.
        return getConnectedSocket(hostName, port, useTls, connectTimeoutInMs, readTimeoutInMs, s_defaultSocketHelper, hostnameVerifier, null);
    }

    @SuppressWarnings("unused")
    public static Socket getConnectedSocket(final String hostName, final int port,
                                            final boolean useTls,
                                            final int connectTimeoutInMs,
                                            final int readTimeoutInMs,
                                            SocketHelper socketHelper) throws IOException {
        return getConnectedSocket(hostName, port, useTls, connectTimeoutInMs, readTimeoutInMs, socketHelper, null, null);
    }

    public static Socket getConnectedSocket(final String hostName, final int port,
                                            final boolean useTls,
                                            final int connectTimeoutInMs,
                                            final int readTimeoutInMs,
                                            SocketHelper socketHelper,
                                            final HostnameVerifier hostnameVerifier,
                                            final SimpleFunctionAPI<SSLSocket,Boolean> handshakeFunc) throws IOException {
        // A hostname may resolve to several addresses; try each in turn and keep
        // the first one that connects.
        final InetAddress[] inetAddresses = socketHelper.getInetAddresses(hostName);
        // Built once for hostName and reused for every address attempt.
        HostnameVerifier verifierOrDefault = hostnameVerifier == null ? makeHostnameVerifier(hostName) : hostnameVerifier;
        Socket socket = null;
        IOException capturedException = null;
        // Example: the host resolves to A and B; A times out, its socket is closed and the
        // exception is kept; B connects, the loop breaks and B's socket is returned. If both fail,
        // B's exception is thrown.
        for (InetAddress inetAddress : inetAddresses) {
            try {
                socket = getUnconnectedSocket(useTls);
                if (useTls) {
                    // The cast relies on getUnconnectedSocket returning an SSLSocket when useTls
                    // is true.
                    socketHelper.setSni((SSLSocket)socket, hostName);
                }
                connectSocket(socket, hostName,
                        socketHelper.getInetAddress(socket, inetAddress.getHostAddress(), port),
                        connectTimeoutInMs, readTimeoutInMs, verifierOrDefault, handshakeFunc);
                // Breaking here skips the close below, so the connected socket survives.
                break;
            } catch (IOException t) {
                capturedException = t;
            }
            // Socket is null here only when getUnconnectedSocket threw; if close throws, the
            // remaining addresses are not tried.
            if (socket != null) {
                socket.close();
            }
            socket = null;
        }
        // Also reached when the helper returns no addresses, which gives the generic exception
        // because nothing was captured.
        if (socket == null) {
            throw (capturedException == null ?
                    new IOException("Unable to connect socket:" + " host=" + hostName + ":" + port) :
                    capturedException);
        }
        return socket;
    }

    /**
     * Lets callers replace address lookup, per-socket address building and SNI setup;
     * getInetAddresses defaults to InetAddress.getAllByName, which throws UnknownHostException
     * rather than returning nothing.
     */
    public static abstract class SocketHelper {

        public InetAddress[] getInetAddresses(String hostname) throws UnknownHostException {
            return InetAddress.getAllByName(hostname);
        }

        public abstract InetSocketAddress getInetAddress(
                Socket socket, String hostAddress, int port) throws UnknownHostException;

        public abstract boolean protectSocket(Socket socket, InetSocketAddress inetSocketAddress);

        public abstract boolean protectSocket(DatagramSocket socket);

        public abstract void setSni(SSLSocket socket, String remoteHost);
    }

    /**
     * Used when callers give no helper: it builds plain addresses, only logs for SNI, and throws
     * for both protectSocket methods.
     */
    final private static SocketHelper s_defaultSocketHelper = new SocketHelper() {
        @Override
        public InetSocketAddress getInetAddress(Socket socket, String hostAddress, int port) {
            // hostAddress is the IP literal from getHostAddress, so building this address does not
            // trigger another name lookup.
            return new InetSocketAddress(hostAddress, port);
        }
        @Override
        public void setSni(SSLSocket socket, String remoteHost) {
            LOGGER.error("Unable to set SNI");
        }
        @Override
        public boolean protectSocket(Socket socket, InetSocketAddress inetSocketAddress) {
            throw new IllegalStateException("protectSocket not supported");
        }
        @Override
        public boolean protectSocket(DatagramSocket socket) {
            throw new IllegalStateException("protectSocket not supported");
        }
    };
}
