package com.velledex.web.net;

import com.velledex.apache.commons.StringUtils;
import com.velledex.utilities.ApacheCodecBase64;
import com.velledex.utilities.ByteBufferHelper;
import com.velledex.utilities.DebugHelper;
import com.velledex.utilities.Platform;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;

/**
 * TLS support: non-blocking handshaking through an SSLEngine, secure socket creation,
 * and hostname / public key checks on server certificates.
 */
public class SecureIO {
	protected static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(SecureIO.class.getSimpleName());
	
	/** Creates an unconnected socket from the given context, the shared context, or the HttpsURLConnection default factory */
	public static SSLSocket getSecureSocket(SSLContext sslContext) throws IOException {
		SSLSocket sslSocket = (SSLSocket) getSocketFactory(sslContext).createSocket();
		// Only TLSv1.2 and TLSv1.3 stay enabled when the platform offers either of them. If it
		// offers neither, the socket keeps its own defaults.
		sslSocket.setEnabledProtocols(filterProtocols(sslSocket.getEnabledProtocols()));
		return sslSocket;
	} 

	/** The given context's factory, else the shared context's, else the platform default */
	private static SSLSocketFactory getSocketFactory(SSLContext sslContext) {
		SSLSocketFactory sslSocketFactory;
		if (sslContext != null) {
			sslSocketFactory = sslContext.getSocketFactory();
		} else if (SecureIO.sslContext != null)  {
			sslSocketFactory = SecureIO.sslContext.getSocketFactory();
		} else {
			sslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		}
		return sslSocketFactory;
	}
	
	private boolean handshakeWaitingForData;

	private static final String  X509_PREFIX_COMMONNAME = "CN=";
	private static final String WILDCARD_PREFIX = "*.";
	@SuppressWarnings("PMD.AvoidUsingShortType")
	private static final int ALTERNATIVE_NAME_DNSNAME_TYPE = 2;

	/**
	 * Runs on the executor. It drains the engine's delegated tasks, then re-arms the key for the
	 * read or write the engine needs next and wakes the selector. For any other status the
	 * interest ops stay at 0, as doTasks left them.
	 */
	private class SSLTasker implements Runnable {
		private SelectionKey key;

		public SSLTasker(SelectionKey key) {
			this.key = key;
		}

		@Override
		public void run() {
			try {
				Runnable task;
				// This is a loop because one task may be followed by another. The engine reports
				// NEED_TASK until the queue is empty.
				while ((task = sslEngine.getDelegatedTask()) != null) {
					LOGGER.trace("SecureIO getDelegatedTask non-null");
					task.run();
				}

				switch (sslEngine.getHandshakeStatus()) {
				case NEED_UNWRAP:
					key.interestOps(SelectionKey.OP_READ);
					break;

				case NEED_WRAP:
					key.interestOps(SelectionKey.OP_WRITE);
					break;
				default:
					break;
				}
				// The selector may be blocked in select, which does not see new interest ops until
				// it wakes.
				key.selector().wakeup();

			} catch (Throwable t) {
				// Failures in delegated tasks are ignored
			}
		}
	}

	/**
	 * Protocols allowed on created sockets and engines
	 */
	public static final String[] SUPPORTED_PROTOCOLS = { 
		"TLSv1.2", "TLSv1.3"
	};

	/** Get the size of the largest application data buffer of the session */
	public int getApplicationSizeBuffer() {
		SSLSession sslSession = sslEngine.getSession();
		return sslSession.getApplicationBufferSize();
	}

	/** Get the size of the largest network packet buffer of the session */
	public int getPacketBufferSize() {
		SSLSession sslSession = sslEngine.getSession();
		return  sslSession.getPacketBufferSize();
	}

	private static SSLContext sslContext;

	private static final int NO_THREADS = 5;
	/**
	 * One fixed pool of 5 threads, created when the class loads and shared by every instance.
	 */
	private static Executor executor = getDefaultExecutor();
	/** Public so that multiple SecureIO can use the same executor */
	public static Executor getDefaultExecutor() {
		return Executors.newFixedThreadPool(NO_THREADS);
	}
	private void doTasks(SelectionKey key) {
		// Delegated tasks are not expected in packet tunnel mode
		DebugHelper.assertTrue(!Platform.isPacketTunnel());

		// Clears interest so the selector does not fire for this channel while tasks run on
		// another thread. Without this, the handshake could be driven at the same time as the
		// engine's tasks.
		key.interestOps(0);

		// Delegated tasks may be lengthy, run them on the executor;
		// the tasker restores the interest ops when done
		executor.execute(new SSLTasker(key));
	}

	/**
	 * Client-mode engine driving the handshake; the caller performs the I/O.
	 * The handshake status tells what the engine needs next:
	 *  <p>
	 *  NEED_UNWRAP - data from the peer has to be read and unwrapped
	 *  <p>
	 *  NEED_WRAP   - handshake data has to be wrapped and sent to the peer
	 *  <p>
	 *  NEED_TASK   - delegated tasks have to be run, done in a separate thread
	 *  <p>
	 *  FINISHED / NOT_HANDSHAKING - the handshake is over
	 */
	public SSLEngine sslEngine;
	/**
	 * Both arguments are required, but only the host name is stored. The engine gets both, so it
	 * can send the host name (SNI) and resume sessions. The shared context is created on the first
	 * call and reused by every later instance.
	 */
	public void init(String hostName, Integer port) throws NoSuchAlgorithmException  {
		if (hostName == null || port == null) {
			throw new NullPointerException("must set a hostname and/or port");
		}
		if (sslContext == null) {
			initSSLContext();
		}

		this.hostName = hostName;
		sslEngine =  sslContext.createSSLEngine(hostName, port);
		sslEngine.setUseClientMode(true);
		sslEngine.setEnabledProtocols(filterProtocols(sslEngine.getEnabledProtocols()));
	}

	private static void initSSLContext() throws NoSuchAlgorithmException {
		// The "Default" context comes already initialised by the platform, so no init call
		// follows.
		sslContext = SSLContext.getInstance("Default");
	}

	private ByteBuffer 	hsMyAppData; 		// data that is to be wrapped and sent
	private ByteBuffer 	hsMyNetData; 		// data that is wrapped and sent by me
	private ByteBuffer 	hsPeerAppData; 		// data that is unwrapped by me, for receiving
	private ByteBuffer 	hsPeerNetData; 		// network packets read from peer, requires unwrapping
	private MITMStateAPI mitmState;
	/**
	 * When mitmSimulate is set, the check after the handshake verifies a fixed, different address
	 * instead of the host name, so the detection path can be exercised.
	 */
	private boolean mitmSimulate;

	public SecureIO(MITMStateAPI mitmState, boolean mitmSimulate) {
		this.mitmState = mitmState;
		// Enable for testing
		this.mitmSimulate = mitmSimulate;
	}
	/** Keeps the supported protocols of the given ones, or returns them all if none is supported */
	public static String[]  filterProtocols(String[] enabledProtocols) {
		// Examples: {"TLSv1", "TLSv1.2", "TLSv1.3"} gives {"TLSv1.2", "TLSv1.3"}. {"SSLv3"} comes
		// back unchanged, and null gives null. Case is ignored when comparing, but the caller's
		// spelling is kept.
		List<String> supportedProtocols = new ArrayList<>();
		if (enabledProtocols != null) {
			for (String enabledProtocol : enabledProtocols) {
				for (String supportedProtocol : SUPPORTED_PROTOCOLS) {
					if (StringUtils.equalsIgnoreCase(enabledProtocol, supportedProtocol)) {
						supportedProtocols.add(enabledProtocol);
					}
				}
			}
		}
		return supportedProtocols.isEmpty() ? enabledProtocols : supportedProtocols.toArray(new String[0]);
	}
	/**
	 * Do the actual handshaking
	 * @throws IOException 
	 */
	public HandshakeStatus handshake(SelectionKey key, HostnameVerifier hostnameVerifier) throws  IOException {
		// Drives the handshake as far as the data at hand allows. It returns FINISHED or
		// NOT_HANDSHAKING when done, or the last status when the peer closes or the stream ends.
		// It throws SSLHandshakeNeedDataException when it has to wait for the channel to become
		// readable, or for the delegated tasks to end. The buffers live in fields, so a partial record survives that throw and the
		// next call resumes.
		this.key = key;
		SocketChannel socketChannel = (SocketChannel) key.channel();

		// Null buffers mark the first call. They are reset only after FINISHED, so beginHandshake
		// runs once per handshake.
		if (hsMyAppData == null) {
			// One-time allocate of the work buffers for the peers
			DebugHelper.assertTrue(hsMyAppData == null && hsMyNetData == null && 
					hsPeerAppData == null && hsPeerNetData == null);
			hsMyAppData = ByteBuffer.allocate(getApplicationSizeBuffer());
			hsMyNetData = ByteBuffer.allocate(getPacketBufferSize());

			hsPeerAppData = ByteBuffer.allocate(getPacketBufferSize());
			hsPeerNetData = ByteBuffer.allocate(getPacketBufferSize());

			handshakeWaitingForData = false;
			// Do the initial startup of the state machine
			sslEngine.beginHandshake();
		}

		HandshakeStatus hsStatus = sslEngine.getHandshakeStatus();
		LOGGER.debug("Handshake: status {}", hsStatus);

		// Keep on handshaking (state machine) until
		//
		// A. We have FINISHED the handshake
		// B. We are NOT_HANDSHAKING
		//
		while (hsStatus != HandshakeStatus.FINISHED 
				&& hsStatus != HandshakeStatus.NOT_HANDSHAKING) {
			switch (hsStatus) {

			case NEED_TASK:
				doTasks(key);
				hsStatus = sslEngine.getHandshakeStatus();
				if (hsStatus == HandshakeStatus.NEED_TASK) {
					// The tasks still run on the executor, whose tasker re-arms the key when done
					handshakeWaitingForData = true;
					throw new SSLHandshakeNeedDataException("Waiting for delegated tasks");
				}
				break;

			case NEED_WRAP:
				// hsMyAppData stays empty during the handshake, so wrap produces handshake records
				// only.
				ByteBufferHelper.clear(hsMyNetData);  // prepare for network packets to be sent out

				SSLEngineResult res = sslEngine.wrap(hsMyAppData, hsMyNetData);
				LOGGER.debug("Handshake wrap: status={} res=[{}] app=[{}] net=[{}] keyops={}", hsStatus, res, hsMyAppData, hsMyNetData, key.interestOps());
				hsStatus = res.getHandshakeStatus();

				switch (res.getStatus()) {
				case OK :
					// send the wrapped packets out
					ByteBufferHelper.limit(hsMyAppData, 0);
					ByteBufferHelper.flip(hsMyNetData);

					// A non-blocking write may send only part of the record, so this loops until
					// all of it is out.
					while (hsMyNetData.hasRemaining()) {
						int nbrBytes = socketChannel.write(hsMyNetData); // Blocks unless we're mode nonblocking
						LOGGER.trace("wrote {}", nbrBytes);
						if (nbrBytes < 0) {
							socketChannel.close();
						}
					}
					if (res.getHandshakeStatus() == HandshakeStatus.NEED_TASK) {
						doTasks(key);
					}
					break;
				case CLOSED:
					sslEngine.closeInbound();
					sslEngine.closeOutbound();
					return hsStatus;
				default:
					break;
				}
				break;

			case NEED_UNWRAP:
			{
				// The read appends after any partial record that compact kept from the previous
				// round.
				int nbrBytesRead = socketChannel.read(hsPeerNetData); // Blocks unless we're mode nonblocking
				if (nbrBytesRead > 0) {
					LOGGER.trace("read {}", nbrBytesRead);
				}
				if (nbrBytesRead < 0) {
					// handle end-of-stream
					sslEngine.closeOutbound();
					return hsStatus;
				}
				ByteBufferHelper.flip(hsPeerNetData);

				// This reads from hsPeerNetData and writes to hsPeerAppData
				SSLEngineResult r = sslEngine.unwrap(hsPeerNetData, hsPeerAppData);
				LOGGER.debug("Handshake unwrap: status={} read={} res=[{}] net=[{}] app=[{}] keyops={}", hsStatus, nbrBytesRead, r, hsPeerNetData, hsPeerAppData, key.interestOps());
				// Moves unconsumed bytes to the front and puts the buffer back in fill mode for
				// the next read.
				hsPeerNetData.compact();
				hsStatus = r.getHandshakeStatus();

				switch (r.getStatus()){                
				case OK :
					if (r.getHandshakeStatus() == HandshakeStatus.NEED_TASK) {
						doTasks(key);
					}
					break;
				case CLOSED:
					sslEngine.closeInbound();
					sslEngine.closeOutbound();
					return hsStatus;
				// The buffered bytes do not yet form a whole record.
				case BUFFER_UNDERFLOW:
					if (getPacketBufferSize() > hsPeerAppData.capacity()) {
						// Grow the network buffer to the session's packet size
						ByteBuffer buffer = ByteBuffer.allocate(getPacketBufferSize());
						ByteBufferHelper.flip(hsPeerNetData);
						buffer.put(hsPeerNetData);
						hsPeerNetData = buffer;
					}
					// Nothing was read and the engine made no progress, so the channel is drained.
					// Throwing hands control back to the selector instead of spinning. If this
					// round did read bytes, the loop reads again first.
					if (nbrBytesRead == 0 && hsStatus == HandshakeStatus.NEED_UNWRAP
							&& r.bytesProduced() == 0
							&& r.bytesConsumed() == 0) {
						LOGGER.debug("Handshake: waiting for data, read={} net=[{}] app=[{}]", nbrBytesRead, hsPeerNetData, hsPeerAppData);
						handshakeWaitingForData = true;
						// Interrupt the handshake until more data arrives
						throw new SSLHandshakeNeedDataException("Waiting for data to read");
					}
					break;
				default:
					break;
				}
			}
			break;

			default:
				break;
			}
		}

		if (hsStatus == HandshakeStatus.FINISHED) {
			handshakeWaitingForData = false;
			// Unwrap whatever is left over in the network buffer; getPeerAppData hands it on
			if (hsPeerNetData.remaining() > 0) {
				ByteBufferHelper.flip(hsPeerNetData);
				SSLEngineResult r = sslEngine.unwrap(hsPeerNetData, hsPeerAppData);
				LOGGER.warn("Unwrap after handshake consumed={}, produced={}, status={}, handshake={}", 
						r.bytesConsumed(), r.bytesProduced(), r.getStatus(), r.getHandshakeStatus());
			}

			ByteBufferHelper.flip(hsPeerAppData);
			peerAppData = hsPeerAppData;
			// Releasing the buffers also means the next call to handshake allocates new ones and
			// starts a new handshake.
			hsPeerNetData = null;
			hsPeerAppData = null;
			hsMyNetData = null;
			hsMyAppData = null;

			// SSLSession is a container of authenticated data
			SSLSession session = sslEngine.getSession();
			LOGGER.debug("handshake finished cipher suite: {} hostname: {} session host: {} session principal: {}", 
					session.getCipherSuite(),
					hostName,
					session.getPeerHost(),
					session.getPeerPrincipal().toString());

			String mitmCheckHostName;
			if (mitmSimulate) {
				// Test by verifying against a different host name
				mitmCheckHostName = "203.0.113.10";
			} else {
				mitmCheckHostName = hostName;
			}
			// A failed verification only reports to mitmState. The status returned stays FINISHED
			// either way.
			if (mitmState.shouldCheckMITM()) {
				// Verify the host name against the session's peer certificate
				if (!hostnameVerifier.verify(mitmCheckHostName, session)) {
					mitmState.onMITMDected(mitmCheckHostName);
				}
			}

		}

		return hsStatus;
	}
	/**
	 * The last key passed to handshake, exposed through getKey.
	 */
	private SelectionKey key;

	/**
	 * Arms the key for the engine's next need without doing any I/O. NOT_HANDSHAKING enables both
	 * read and write for application data. For NEED_TASK, the tasker restores interest when it is
	 * done.
	 */
	public HandshakeStatus checkHandshake(SelectionKey key) {
		HandshakeStatus hsStatus = sslEngine.getHandshakeStatus();

		switch (hsStatus) {

		case NEED_TASK:
			doTasks(key);
			break;

		case FINISHED:
			break;


		case NEED_WRAP:
			key.interestOps(SelectionKey.OP_WRITE);
			break;

		case NEED_UNWRAP:
			key.interestOps(SelectionKey.OP_READ);
			break;

		case NOT_HANDSHAKING:
			key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
			break;

		default:
			throw new IllegalStateException("Unsupported handshake status: " + hsStatus);
		}

		return hsStatus;
	}

	public String getHostName() {
		return hostName;
	}
	private String hostName;

	public SelectionKey getKey() {
		return key;
	}

	/** Returns the HttpsURLConnection default hostname verifier */
	public static HostnameVerifier getDefaultHostnameVerifier() {
		return HttpsURLConnection.getDefaultHostnameVerifier();
	}
	
	/** Returns the first X509TrustManager of the default trust manager factory */
	public static X509TrustManager getTrustManager ()throws NotFoundException {
		// Initialising with a null KeyStore uses the platform's default trust store. A factory
		// failure, or the absence of an X509 manager, becomes NotFoundException.
		X509TrustManager x509TrustManager = null;

		try {
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init((KeyStore) null);	
			for ( TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
				if (trustManager instanceof X509TrustManager) {
					x509TrustManager = (X509TrustManager) trustManager ;
					break;
				}
			}
		} catch (Exception e) {
			throw new NotFoundException(e);
		}
		if (x509TrustManager != null) {
			return x509TrustManager;
		}
		throw new NotFoundException("No trust manager found");
	}

	/**
	 * @param host				Hostname to verify against the peer certificates, or null to skip
	 * @param trustedServers	Base64 SHA-256 pins of trusted public keys, null or empty to skip
	 * @param peerCertificates	Certificates presented by the peer
	 * @return true if one certificate passes both checks; only the first, the server's own, can
	 *         pass the host check
	 */
	public static boolean verifyServerCert(String host, Set<String> trustedServers, Certificate[] peerCertificates) throws SSLException {
		// Both checks must pass on the same certificate. With a null host and no pins, the first
		// X509 certificate is enough. Entries that are not X509 are skipped.
		if (peerCertificates == null) {
			return false;
		}
		for (Certificate certificate : peerCertificates) {
			if (certificate instanceof X509Certificate) {
				X509Certificate cert = (X509Certificate) certificate;
				if (host != null && (certificate != peerCertificates[0] || !verifyName(host, cert))) {
					continue;
				}
				if (trustedServers != null && !trustedServers.isEmpty()
						&& !verifyPublicKey(trustedServers, cert)) {
					continue;
				}
				// success
				return true;
			}
		}
		return false;
	}

	/** True if any of the certificates matches the name */
	public static boolean  verifyName(String name, List<X509Certificate> certs) {
		for (X509Certificate cert : certs) {
			if (cert != null) {
				if (verifyName(name, cert)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks the host against the subject's common name and the DNS subject alternative names
	 */
	public static boolean verifyName(String host, X509Certificate cert) {
		boolean isVerified = false;
		try {
			isVerified = verifyName(host, cert.getSubjectX500Principal()) 
					|| verifyName(host, cert.getSubjectAlternativeNames());
		} catch (CertificateParsingException e) {
			// Fall-through and return false
		}
		return isVerified;
	}

	public static boolean verifyName(String host, X500Principal x500principal) {
		String[] tokens = x500principal.toString().split(",");
		for (String token : tokens) {
			int index = token.indexOf(X509_PREFIX_COMMONNAME);
			if (index >= 0) {
				index += X509_PREFIX_COMMONNAME.length();
				// Once we get X509_PREFIX_COMMONNAME, We'll take whatever comes next
				return verifyName(host, token.substring(index));
			}
		}
		return false;
	}

	/**
	 * Each entry is a [type, value] list, where type 2 is the X.509 dNSName. A null collection,
	 * meaning the certificate has no such extension, gives false.
	 */
	public static boolean verifyName(String host, Collection<List<?>> subjectAlternativeNames)  {
		if (subjectAlternativeNames != null) {
			for (List<?> list : subjectAlternativeNames) {
				// Only DNS names are checked
				Integer altNameType = (Integer) list.get(0);
				if (altNameType == ALTERNATIVE_NAME_DNSNAME_TYPE) {
					String altName = (String) list.get(1);
					if (verifyName(host, altName)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public static boolean verifyName(String host, String cn) {
		host = host.trim().toLowerCase(Locale.ENGLISH);
		cn = cn.trim().toLowerCase(Locale.ENGLISH);
		boolean ret;
		if (cn.startsWith(WILDCARD_PREFIX)) {
			// The CN had a wild card, e.g. '*.example.com', so it will match example.com and everything below it
			cn = cn.substring(2);
			ret = host.equals(cn) || host.endsWith("." + cn);	// Wild card match
		} else {
			ret = host.equals(cn);							// Exact match
		}

		return ret;
	}
	private static final String FINGERPRINT_ALG_NAME = "SHA-256";
	/** 
	 * The pin is the Base64 encoded SHA-256 digest of the encoded public key of the certificate
	 * 
	 * @param trustedServers
	 * @param cert 
	 * @return true if the certificate's pin is in trustedServers
	 * @throws SSLException
	 */
	public static boolean verifyPublicKey(Set<String> trustedServers, X509Certificate cert) throws SSLException {
		// The pin hashes the encoded public key rather than the certificate, so it survives
		// reissue with the same key. A SHA-256 digest is 32 bytes, which gives a 44-character
		// Base64 pin ending in a single '='. Pins are compared exactly, including case.
		boolean trustedServer;
		try {
			MessageDigest md = MessageDigest.getInstance(FINGERPRINT_ALG_NAME);
			byte[] serverPublicKey = cert.getPublicKey().getEncoded();
			md.update(serverPublicKey, 0, serverPublicKey.length);
			String pin = ApacheCodecBase64.encodeBase64String(md.digest());
			trustedServer = trustedServers.contains(pin);
		} catch (NoSuchAlgorithmException e) {
			// An unavailable digest surfaces as an SSL failure rather than as a mismatch.
			throw new SSLException(e);
		}
		return trustedServer;
	}

	public boolean isHandshakeWaitingForData() {
		return handshakeWaitingForData;
	}

	/** Application data that came in the same read as the peer's last handshake message */
	public ByteBuffer getPeerAppData() {
		return peerAppData;
	}
	private ByteBuffer peerAppData;

	/**
	 *  Socket factory that creates connected secure sockets and logs completed handshakes
	 */
	public static class SSLSocketFactoryWithCallback extends SSLSocketFactory implements HandshakeCompletedListener {
		private final  SSLContext sslContext;
		private final SocketUtils.PrepSocketAPI prepSocket;

			/**
			 * object must be an SSLContext or null. With null, sockets fall back to the shared
			 * context or the platform default.
			 */
			public SSLSocketFactoryWithCallback(SocketUtils.PrepSocketAPI prepSocket, Object object) {
				this.prepSocket = prepSocket;
				sslContext = (SSLContext) object;
			}

			public SSLSocketFactoryWithCallback(SocketUtils.PrepSocketAPI prepSocket) {
				this(prepSocket, null);
			}

		@Override
		public void handshakeCompleted(HandshakeCompletedEvent event) {
			SSLSession session = event.getSession();
			if (LOGGER.isDebugEnabled()) {
				String protocol = session.getProtocol();
				String cipherSuite = session.getCipherSuite();
				LOGGER.debug("Handshake complete: protocol: {}, cipherSuite: {}", protocol, cipherSuite);
			}
		}

		/**
		 * Used only for cipher suite queries. With no context given, every call builds a fresh TLS
		 * context with default keys and trust.
		 */
		private SSLContext getSslContext() throws NoSuchAlgorithmException, KeyManagementException {
			if (sslContext != null) {
				return sslContext;
			}
			SSLContext localSslContext = SSLContext.getInstance("TLS");
			localSslContext.init(null, null, null);
			return localSslContext;
		}

		@Override
		public String[] getDefaultCipherSuites() {
			try {
				return filterProtocols(getSslContext().getSocketFactory().getDefaultCipherSuites());
			} catch (Exception e) {
				throw new AssertionError(e.getMessage());
			}
		}
		@Override
		public String[] getSupportedCipherSuites() {
			try {
				return filterProtocols(getSslContext().getSocketFactory().getSupportedCipherSuites());
			} catch (Exception e) {
				throw new AssertionError(e.getMessage());
			}
		}

		private Socket getConnectedSecureSocket(InetSocketAddress sa) throws IOException {
			return getConnectedSecureSocket(null, sa);
		}

		/**
		 * Creates a secure socket, lets prepSocket prepare it, binds it if a local address
		 * is given and connects it.
		 *  
		 * @param localAddress the local address in multi-homed network, or null
		 * @param sa the remote address
		 * @throws IOException
		 * @return the connected socket
		 */
		private Socket getConnectedSecureSocket(InetSocketAddress localAddress, InetSocketAddress sa) throws IOException {
			// Protocol filtering happens inside getSecureSocket.
			SSLSocket sslSocket = SecureIO.getSecureSocket(sslContext); 

			sslSocket.addHandshakeCompletedListener(this);
			if (prepSocket != null) {
				// prepSocket runs before bind and connect, so it can set options that have to
				// precede them.
				prepSocket.prepSocket(sslSocket, sa);						
			}
			if (localAddress != null) {
				sslSocket.bind(localAddress);
			}
			sslSocket.connect(sa);																	
			return sslSocket;
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
				throws IOException {
			// Without prepSocket, TLS goes over the given socket, e.g. a proxy tunnel, from the same
			// factory as getSecureSocket
			if (prepSocket == null) {
				SSLSocket layered = (SSLSocket) getSocketFactory(sslContext).createSocket(socket, host, port, autoClose);
				layered.setEnabledProtocols(filterProtocols(layered.getEnabledProtocols()));
				layered.addHandshakeCompletedListener(this);
				return layered;
			}
			// prepSocket must run before connect, so the factory connects its own socket; that is
			// how HttpsURLConnection's sockets get prepared. The given socket is then not used, and
			// is closed if it was handed over.
			Socket s = getConnectedSecureSocket(new InetSocketAddress(host, port));															
			if (autoClose) {
				socket.close();
			}
			return s;
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException {
			return getConnectedSecureSocket(new InetSocketAddress(host, port));
		}

		@Override
		public Socket createSocket(InetAddress address, int port)
				throws IOException {
			// The address becomes a host name, which may need a reverse lookup, and
			// InetSocketAddress then resolves that name again.
			return getConnectedSecureSocket(new InetSocketAddress(address.getHostName(), port));
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localhost, int localPort)
				throws IOException {
			// Create an address for the local part of the connection (localhost)
			return getConnectedSecureSocket(new InetSocketAddress(localhost, localPort),
					new InetSocketAddress(host,						
							port));
		}

		@Override
		public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
			return getConnectedSecureSocket(
					new InetSocketAddress(localAddress, localPort),
					new InetSocketAddress(address.getHostName(), port));
		}
	}

	/** Thrown when the handshake has to wait for more data from the peer */
	public static class SSLHandshakeNeedDataException extends SSLHandshakeException {
		/**
		 * Extends SSLHandshakeException, so callers that catch handshake failures also catch this
		 * one. isHandshakeWaitingForData tells the two apart.
		 */
		public SSLHandshakeNeedDataException(String reason) {
			super(reason);
		}
	}
}
