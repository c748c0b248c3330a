package com.velledex.web.net;

import org.apache.commons.net.util.SubnetUtils;
import org.apache.commons.validator.routines.InetAddressValidator;
import com.velledex.net.CIDRUtils;
import com.velledex.utilities.ApacheDigestUtils;
import com.velledex.utilities.CommonTaskScheduler;
import com.velledex.utilities.DebugHelper;
import com.velledex.utilities.Platform;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.SimpleFunctionAPI;
import com.velledex.utilities.StringHelper;
import com.velledex.utilities.ValidAddressResponse;
import com.velledex.utilities.exceptions.InvalidInputException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.DNSInput;
import org.xbill.DNS.EDNSOption;
import org.xbill.DNS.Header;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.OPTRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class InetHelper {
	private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(InetHelper.class.getSimpleName());
	
	/**
	 * IPv6 wildcard (all zeroes) address.
	 */
	public static final String ADDR_WILDCARD_IPV6 = "::0"; //"::" is a valid formatted address
	
	/**
	 * Kind of IP address expected when parsing or resolving an address.
	 */
	public enum InetAddressType { UNKNOWN, IPv4, IPv6;

		/**
		 * IPv4 and IPv6 force the address family and throw when the name has no address of that
		 * family. UNKNOWN lets InetSocketAddress resolve, and a failed lookup leaves the address
		 * unresolved rather than throwing.
		 */
		public InetSocketAddress getSocketAddress(String addr, int port) throws UnknownHostException {
			
			switch (this) {
				case IPv4: return new InetSocketAddress(InetHelper.getInet4Address(addr), port);
				case IPv6: return new InetSocketAddress(InetHelper.getInet6Address(addr), port);
				default: return new InetSocketAddress(addr, port);
			}
		}
	}
	
	public static final int TYPE_WIFI = 0;
	public static final int TYPE_CELL = 1;

	//IP protocol numbers and platform address families
	public static final byte PROTOCOL_ICMP = 0x01, PROTOCOL_TCP = 0x06, PROTOCOL_UDP = 0x11, PROTOCOL_ICMP6 = 0x3A;
	/**
	 * These are the address family values of BSD-derived platforms such as Darwin; Linux uses 10
	 * for AF_INET6.
	 */
	public static final int AF_INET = 2, AF_INET6 = 30, AF_LINK = 18;
	
	public static final String IPV4_SUBNETMASK_HOST = "255.255.255.255";
	
	public static final String PROTOCOL_HTTP = "http", PROTOCOL_HTTPS = "https";

	public static final int INET6ADDRESS_BYTES = 16, INET4ADDRESS_BYTES = 4;
	public static final int IPV6_NETWORKPREFIXLENGTH_ALL = 128;
	
	public static final int DEFAULT_HTTP_PORT = 80, DEFAULT_HTTPS_PORT = 443;
	public static final int DOH_PORT = 443, DOT_PORT = 853; //DNS over network encryption
	public static final int DNS_UDP_PORT = 53;
	public static final int DNSHEADER_ID_BITS = 16;
	public static final int DNS_HTTPS_RR_TYPE = 65;
	
	public enum DnsProtocol {
		NATIVE("native"), IP("ip"), DOH("doh"), DOT("dot");
		
		private final String _name;
		DnsProtocol(String name) { _name = name; }
		
		public boolean matches(String name) {
			return _name.equalsIgnoreCase(name);
		}
		
		public static DnsProtocol fromName(String name) throws NotFoundException {
			for (DnsProtocol protocol : values()) {
				// Matching ignores case, so 'DoH' gives DOH.
				if (protocol.matches(name)) return protocol;
			}
			throw new NotFoundException("Unknown protocol: " + name);
		}
	};
	
	public static int getDefaultPort(DnsProtocol protocol) {
		
		switch (protocol) {
			case DOH: return DOH_PORT;
			case DOT: return DOT_PORT;
			// NATIVE and IP both fall back to port 53.
			default: return DNS_UDP_PORT;
		}
	}
	
	static final String[] INTERFACE_RESERVED_ADDRESSES = {
		"192.0.0.1"
	};
	
	/**
	 * Holds an address with an absolute expiry time. Equality and hash use only the textual
	 * address, so two entries for the same IP with different expiries are equal and collapse into
	 * one in a set.
	 */
	public static class IpAddrWithTtl {
		private static final long TTL_INFINITE = -1L;
		
		private final InetAddress inetAddress;
		private final long expirationTimeMs;
		
		public IpAddrWithTtl(InetAddress inetAddr, long ttlSeconds,
				boolean infiniteIfNonPositive) {

			// The TTL in seconds becomes an absolute time, e.g. 300 s expires 300000 ms from now.
			// With infiniteIfNonPositive, a TTL of 0 or less never expires. Without it, such a TTL
			// gives an expiry that is now or already past.
			if (infiniteIfNonPositive) {
				expirationTimeMs = ttlSeconds > 0 ?
					System.currentTimeMillis() + (ttlSeconds * 1000) : TTL_INFINITE;
			} else {
				expirationTimeMs = System.currentTimeMillis() + (ttlSeconds * 1000);				
			}
			inetAddress = inetAddr;
		}
		
		public IpAddrWithTtl(String ipAddr, boolean isIpv6, long ttlSeconds,
				boolean infiniteIfNonPositive) throws InvalidInputException {
			
			this(getInetAddressFromIP(ipAddr, isIpv6 ? InetAddressType.IPv6 : InetAddressType.IPv4),
					ttlSeconds, infiniteIfNonPositive);
		}

		public IpAddrWithTtl(String ipAddr, boolean isIpv6, long ttlSeconds) throws InvalidInputException {
			this(ipAddr, isIpv6, ttlSeconds, false);
		}
		
		public IpAddrWithTtl(InetAddress inetAddr, long ttlSeconds) {
			this(inetAddr, ttlSeconds, false);
		}
		
		public IpAddrWithTtl(String ipAddr, boolean isIpv6) throws InvalidInputException {
			// A TTL of 0 without the infinite flag gives an entry that expires at construction
			// time.
			this(ipAddr, isIpv6, 0L);
		}
		
		public InetAddress getInetAddress() { return inetAddress; }
		
		public String getAddress() { return inetAddress.getHostAddress(); }
		
		/**
		 * Checks if this IP has an expiration time that has passed.
		 * @return <code>True</code> if the expiration time has passed.
		 */
		public boolean isExpired() {
			return isExpired(System.currentTimeMillis());
		}
		
		/**
		 * Used to check multiple entries, such as within a collection, without the
		 * need to obtain the system time each time.
		 * @param timeMs At time expressed in milliseconds since the epoch.
		 * @return <code>True</code> if the expiration time is before the given time.
		 */
		public boolean isExpired(long timeMs) {
			
			if (expirationTimeMs == TTL_INFINITE) return false;
			// The comparison is strict, so an entry is still live at exactly its expiration
			// millisecond.
			return timeMs > expirationTimeMs;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj == null || getClass() != obj.getClass()) return false;
			
			IpAddrWithTtl that = (IpAddrWithTtl) obj;
			
			//Address only
			return inetAddress.getHostAddress().equals(that.inetAddress.getHostAddress());
		}
		
		@Override
		public int hashCode() {
			return inetAddress.getHostAddress().hashCode();
		}
		
		@Override
		public String toString() {
			// Prints the remaining milliseconds, which turn negative once expired, or -1 for an
			// infinite entry.
			return (inetAddress.getHostAddress() + '/') +
				(expirationTimeMs != TTL_INFINITE ? (expirationTimeMs - System.currentTimeMillis()) : TTL_INFINITE);
		}
	}


	//Core definitions for whether a domain name is valid or not

	private static final String domainPatternStr = "^(?:(?:(?:[a-zA-Z0-9]|[^\\x00-\\x7F])|(?=.{1,63}$)" +
			"(?:(?:[a-zA-Z0-9]|[^\\x00-\\x7F])+(?:[a-zA-Z0-9_-]|[^\\x00-\\x7F])*(?:[a-zA-Z0-9]|[^\\x00-\\x7F])+))" +
			"|(?:(?:(?:[a-zA-Z0-9]|[^\\x00-\\x7F])|(?=.{1,63}\\.)(?:(?:[a-zA-Z0-9]|[^\\x00-\\x7F])+" +
			"(?:[a-zA-Z0-9_-]|[^\\x00-\\x7F])*(?:[a-zA-Z0-9]|[^\\x00-\\x7F])+))\\.){1,126}(?:(?:[a-zA-Z]|" +
			"[^\\x00-\\x7F])|(?=.{1,63}$)(?:(?:[a-zA-Z]|[^\\x00-\\x7F])+(?:[a-zA-Z0-9_-]|[^\\x00-\\x7F])*" +
			"(?:[a-zA-Z0-9]|[^\\x00-\\x7F])+)))$";
	
	//Support international character sets
	private static Pattern VALID_DOMAIN_PATTERN;
	private static final int SDDP_PORT = 1900;
	private static final List<InetSocketAddress> SDDP_ADDRS = new LinkedList<>();
	
	public static boolean isSddp(InetSocketAddress addr) {
		
		for (InetSocketAddress sddpInetAddr : SDDP_ADDRS) { // List has only 5 items
			// InetSocketAddress equality needs both address and port to match, so only port 1900
			// on these groups counts.
			if (sddpInetAddr.equals(addr)) return true;
		}
		return false;
	}

	private static int NORMALIZED_DOMAINS_MAX = 10000;
	private static final Object normalizedDomainsLock = new Object();

	/**
	 * The map keeps insertion order and is capped by removeEldestEntry. Once it holds more than
	 * NORMALIZED_DOMAINS_MAX entries, the earliest inserted entry is dropped, and reads do not
	 * refresh an entry. All access goes through normalizedDomainsLock.
	 */
	private static final Map<String, String> normalizedDomains = new LinkedHashMap<String, String>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry eldest) {
			return size() > NORMALIZED_DOMAINS_MAX;
		}
	};
	
	static {
		try {
			VALID_DOMAIN_PATTERN = Pattern.compile(domainPatternStr);
			
		} catch (PatternSyntaxException pse) {
			//Can't happen
		}
		// removeEldestEntry reads the limit on every insert, so lowering it here after the map is
		// built still takes effect.
		if (Platform.isOS(Platform.OS.IOS_ANY)) NORMALIZED_DOMAINS_MAX = 100;
		
		//Initialize constant values
		try {
			// Well-known multicast groups on port 1900: the IPv4 group, then the IPv6 FF0x::C
			// group at link, site, organization and global scope.
			SDDP_ADDRS.add(new InetSocketAddress(getInetAddressFromIP("239.255.255.250", InetAddressType.IPv4), SDDP_PORT));
			SDDP_ADDRS.add(new InetSocketAddress(getInetAddressFromIP("FF02::C",InetAddressType.IPv6), SDDP_PORT));
			SDDP_ADDRS.add(new InetSocketAddress(getInetAddressFromIP("FF05::C",InetAddressType.IPv6), SDDP_PORT));
			SDDP_ADDRS.add(new InetSocketAddress(getInetAddressFromIP("FF08::C",InetAddressType.IPv6), SDDP_PORT));
			SDDP_ADDRS.add(new InetSocketAddress(getInetAddressFromIP("FF0E::C",InetAddressType.IPv6), SDDP_PORT));
			
		} catch (InvalidInputException e) { //Can't happen
			throw new IllegalStateException("Can't happen, coding error");
		}
	}
	
	public static boolean isCidrValid(String cidr) {
		
		try {
			new CIDRUtils(cidr);
			return true;
			
		} catch (UnknownHostException unknownHost) {
			return false;
		}
	}
	
	public static boolean isIpAddress(String value) {
		return InetAddressValidator.getInstance().isValid(value);
	}
	
	public static boolean isIp4Address(String value) {
		return InetAddressValidator.getInstance().isValidInet4Address(value);
	}

	public static boolean isIp6Address(String value) {
		return InetAddressValidator.getInstance().isValidInet6Address(value);
	}
	
	public static InetAddress getInetAddressFromIP(String ipaddr, InetAddressType addrType)
			throws InvalidInputException {

		boolean isValid;
		switch (addrType) {
			case IPv4: isValid = isIp4Address(ipaddr); break;
			case IPv6: isValid = isIp6Address(ipaddr); break;
			default:
				isValid = isIpAddress(ipaddr);
				break;
		}

		if (isValid) {
			try {

				// The text has already matched an IP literal pattern, so getByName only parses it
				// and does no DNS lookup.
				return InetAddress.getByName(ipaddr);

			} catch (UnknownHostException unknownHost) {
			}
		}
		//Can't happen as long as pattern of an IP address is correct
		DebugHelper.assertTrue(false);
		throw new InvalidInputException("Invalid IP address: "+ipaddr);
	}
	
	public static int getAddressFamilyFromIP(String ipaddr) throws InvalidInputException {
		
		if (isIp4Address(ipaddr)) return AF_INET;
		if (isIp6Address(ipaddr)) return AF_INET6;
		
		throw new InvalidInputException("Invalid IP address: "+ipaddr);
	}
	
	/**
	 * Provides an IPv6 address for a given host name/s.
	 * @param hostName A host name (not an IP address).
	 * @return An IPv6 address.
	 * @throws UnknownHostException If an address cannot be found.
	 */
	public static Inet6Address getInet6Address(String hostName) throws UnknownHostException {
		
		// Returns the first IPv6 result in resolver order. IPv4 results are skipped, so an IPv4
		// literal always throws.
		for (InetAddress addr : InetAddress.getAllByName(hostName)) {
			
			if (addr instanceof Inet6Address) return (Inet6Address) addr;
		}
		throw new UnknownHostException("Unable to get IPv6 address for " + hostName);
	}
	
	/**
	 * Provides an IPv4 address for a given host name/s.
	 * @param hostName A host name (not an IP address).
	 * @return An IPv4 address.
	 * @throws UnknownHostException If an address cannot be found.
	 */
	public static Inet4Address getInet4Address(String hostName) throws UnknownHostException {
		
		// Returns the first IPv4 result in resolver order, so an IPv6 literal always throws.
		for (InetAddress addr : InetAddress.getAllByName(hostName)) {
			
			if (addr instanceof Inet4Address) return (Inet4Address) addr;
		}
		throw new UnknownHostException("Unable to get IPv4 address for " + hostName);
	}
	
	private static InetAddress IPV4_BROADCAST_ADDR;
	static {
		try {
			// The argument is a literal, so no lookup happens.
			IPV4_BROADCAST_ADDR = InetAddress.getByName(IPV4_SUBNETMASK_HOST);
			
		} catch (UnknownHostException uhoe) {
			//Can't happen
		}
	}
	
	/**
	 * Checks whether the given addr is a broadcast address for either IPv4 or IPv6.
	 * @param addr An IP address that is to be compared with subnet or multicast addresses.
	 * @return <code>True</code> if it's a broadcast address.
	 */
	public static boolean isBroadcastAddress(InetAddress addr) {
		
		if (addr instanceof Inet4Address) {
			
			return IPV4_BROADCAST_ADDR.equals(addr);
		}
		return addr.isMulticastAddress();
	}
	
	/**
	 * Does a connection test to a remote host using a socket. Reports connectivity.
	 * @param host An address of a remote host.
	 * @param port A port the host is listening on.
	 * @param timeoutMillis A timeout for both connection and reading of data from the host.
	 * @param onTestResult <code>Callback</code> interface that is invoked with a <code>Boolean</code> indicating
	 *  whether connectivity is blocked or not.
	 */
	public static void testConnectivityBlocked(final String host, final int port, final long timeoutMillis,
			final SocketUtils.SocketHelper socketHelper, final SimpleCallbackAPI<Boolean> onTestResult) {
		
		// Runs on the shared scheduler and returns at once. The result arrives only through
		// onTestResult, which may be null.
		CommonTaskScheduler.INSTANCE.submit(new Runnable() {

			@Override
			public void run() {

				boolean blocked = false;
				// The same timeout is narrowed to int and used for both connect and read.
				try (Socket socket = SocketUtils.getConnectedSocket(host, port, false, 
					(int) timeoutMillis, (int) timeoutMillis, socketHelper)) {

					LOGGER.debug("ConnTest: Network has connectivity");

				} catch (IOException e) {
					//All fine, it's just that we can't connect
					LOGGER.error ("ConnTest: No connectivity", e);
					// Any IOException counts as blocked, whether it is a refused connection or a
					// timeout.
					blocked = true;

				} catch (Throwable t) {
					// For non-IO failures the callback still fires exactly once, reporting not
					// blocked, before the error propagates to the scheduler.
					if (onTestResult != null) onTestResult.callback(false);
					throw t;
				}
				if (onTestResult != null) onTestResult.callback(blocked);
			}
		});
	}
	
	/**
	 * For a CIDR (Classless InterDomain Routing) IP address range, returns the start of the range, e.g.,
	 * '1.0.0.128/8' gives '1.0.0.0'.
	 * @param cidrAddr The CIDR address/mask combination.
	 * @return A start (beginning) address in the form 'a.b.c.d'
	 * @throws UnknownHostException If the host information cannot be determined from the address.
	 */
	public static String cidrToStartRange(String cidrAddr) throws UnknownHostException {

		//Split the address from the CIDR component
		String[] splittedAddr = cidrAddr.split("/");
		String addrWithoutCidr = splittedAddr[0];
		// Without a '/' the prefix length is 0.
		int cidr = splittedAddr.length >= 2 ? Integer.parseInt(splittedAddr[1]) : 0;

		//Setup function return with starting address of CIDR range
		InetAddress addr;
		try {
			// The text must be an IP literal, so a host name is rejected here instead of being
			// looked up.
			addr = getInetAddressFromIP(addrWithoutCidr, InetAddressType.UNKNOWN);

		} catch (InvalidInputException ipe) {
			//Domain names are not allowed
			throw new UnknownHostException(ipe.getMessage());
		}
		if (addr instanceof Inet4Address) {
			return cidrToStartRange((Inet4Address) addr, cidr);
		} else {
			return cidrToStartRange((Inet6Address) addr, cidr);
		}
	}

	/**
	 * Call the CIDR conversion specifically for an IPv4 address.
	 * @param inet4Addr IPv4 address.
	 * @param cidr The network prefix length.
	 * @return IPv4 address string.
	 * @throws UnknownHostException If the address is invalid.
	 */
	public static String cidrToStartRange(Inet4Address inet4Addr, int cidr) throws UnknownHostException {

		//Prepare address
		String ipAddress = inet4Addr.getHostAddress();

		//Prepare for calculation of start range
		int binMask = cidr == 0 ? 0 : 0x80000000 >> (cidr-1);
		byte[] binMaskBytes = new byte[INET4ADDRESS_BYTES];
		binMaskBytes[0] = (byte) (binMask >>> 24);
		binMaskBytes[1] = (byte) ((binMask >> 16) & 0xFF);
		binMaskBytes[2] = (byte) ((binMask >> 8) & 0xFF);
		binMaskBytes[3] = (byte) (binMask & 0xFF);
		InetAddress inetMask = InetAddress.getByAddress(binMaskBytes);

		//Allow SubnetUtils to calculate the start range
		SubnetUtils subnetInfo = new SubnetUtils(ipAddress, inetMask.getHostAddress());
		return subnetInfo.getInfo().getNetworkAddress();
	}

	/**
	 * Call the CIDR conversion specifically for an IPv6 address.
	 * @param inet6Addr IPv6 address.
	 * @param cidr The network prefix length, a multiple of 16.
	 * @return IPv6 address string of starting point.
	 * @throws UnknownHostException If the address is invalid.
	 */
	public static String cidrToStartRange(Inet6Address inet6Addr, int cidr) throws UnknownHostException {

		//Format the address as via standard.
		String canonicalAddr = ipv6BytesToString(inet6Addr.getAddress());
		// ipv6BytesToString never compresses runs of zero groups, so a 16-byte address always
		// splits into eight groups here.
		String[] splitted = canonicalAddr.split(":");

		//Validate the IP so that the CIDR is understandable
		if (splitted.length != 8) throw new UnknownHostException("Unsupported address: " + inet6Addr);
		// Only prefixes on group boundaries (0, 16, ... 128) can be expressed by copying or
		// zeroing whole groups.
		if (cidr % 16 != 0) throw new UnknownHostException("Unsupported CIDR "+ cidr);

		//Use the CIDR to sequence through the cidr fields of the IPV6 address.
		StringBuilder ipAddress = new StringBuilder();
		// Each IPv6 group holds 16 bits, so the prefix length counts whole groups to keep. For
		// example, /32 on 2001:db8:1:2:3:4:5:6 keeps '2001' and 'db8' and zeroes the other six
		// groups, giving 2001:db8:0:0:0:0:0:0.
		int segment = cidr / 16;
		for (int idx = 0; idx < 8; ++idx) {
			ipAddress.append(segment > idx ? splitted[idx] : '0');
			ipAddress.append(':');
		}

		//Note: '::' is a valid formatted address in IPV6 speak.
		if (ipAddress.toString().endsWith(":")) {
			// The loop appends a colon after every group, including the eighth, so exactly one
			// trailing colon is removed.
			ipAddress.deleteCharAt(ipAddress.toString().length() -1);
		}
		return ipAddress.toString();
	}

	public static String ipv6BytesToString(byte[] addr) throws UnknownHostException {

		if (addr == null || addr.length != INET6ADDRESS_BYTES)
			throw new UnknownHostException("Invalid address given: "+ Arrays.toString(addr));

		StringBuffer sb = new StringBuffer(40);
		for (int idx = 0; idx < INET6ADDRESS_BYTES; idx += 2) {

			// Bytes are masked to unsigned before they are combined, so 0xFE 0x80 gives 0xfe80
			// rather than a negative value. toHexString drops leading zeros, so 0x0db8 prints as
			// 'db8'.
			int sixteenbits = ((addr[idx] & 0xFF) << 8) | (addr[idx+1] & 0xFF);
			if (idx > 0) sb.append(':');
			sb.append(Integer.toHexString(sixteenbits));
		}
		return sb.toString();
	}
	
	public static boolean isValidInterfaceAddress(InetAddress addr, String[] addExcAddrs, String[] addExcAddrsPrefixes) {
		
		// Wildcard, link-local and loopback addresses are rejected before any exclusion list is
		// consulted.
		if (addr.isAnyLocalAddress() || addr.isLinkLocalAddress() || addr.isLoopbackAddress()) return false;
		
		if (isExcludedAddress(addr, addExcAddrsPrefixes, addExcAddrs, INTERFACE_RESERVED_ADDRESSES)) return false;	
		
		return true;
	}

	public static boolean isExcludedAddress(InetAddress addr, String[] excPrefixes, String[]... excAddrs) {

		String hostAddr = addr.getHostAddress();

		// Exact matches ignore case and prefixes are compared lower-cased, so hex digits in IPv6
		// text match in either case.
		if (isOneOf(hostAddr, excAddrs)) return true;
		return startsWithOneOf(hostAddr, excPrefixes);
	}
	
	public static boolean isValidInterfaceAddress(String addr, boolean isV6, String[] addExcAddrs, String[] addExcAddrsPrefixes) {
		
		try {
			InetAddress inetAddr = getInetAddressFromIP(addr, isV6 ? InetAddressType.IPv6 : InetAddressType.IPv4);
			
			return isValidInterfaceAddress(inetAddr, addExcAddrs, addExcAddrsPrefixes);
			
		} catch (InvalidInputException ipe) {
			LOGGER.warn("Invalid address given " + addr);
			return false;
		}
	}

	private static boolean isOneOf(String strToCheck, String[]... strs) {
		
		if (strs != null) {
			for (String[] curStr : strs) {
				
				if (curStr != null) {
					for (String value : curStr) {
						
						if (value.equalsIgnoreCase(strToCheck)) return true;
					}
				}
			}
		}
		return false;
	}

	private static boolean startsWithOneOf(String strToCheck, String[] strs) {
		
		if (strs != null) {
			strToCheck = strToCheck.toLowerCase(Locale.ENGLISH);
			
			for (String value : strs) {
				
				if (strToCheck.startsWith(value.toLowerCase(Locale.ENGLISH))) return true;
			}
		}
		return false;
	}
		
	/**
	 * Parses out domains from a DNS query.
	 * @param normalDnsBytes The normal DNS header and request in network byte order, which can be any protocol.
	 * @return Mapping of each name found to the query type described by the DNS header.
	 */
	public static Map<String, DnsQueryType> parseDnsQueries(byte[] normalDnsBytes) {
		return parseDnsQueries(normalDnsBytes, null);
	}

	/**
	 * Parses out domains from a DNS query.
	 * @param normalDnsBytes The normal DNS header and request in network byte order, which can be any protocol.
	 * @param allPtrQuery <code>Out parameter</code> true if all queries are of the PTR type.
	 * @return Mapping of each name found to the query type described by the DNS header.
	 */
	public static Map<String, DnsQueryType> parseDnsQueries(byte[] normalDnsBytes, boolean[] allPtrQuery) {
		
		try {
			// A malformed packet yields an empty map rather than an exception.
			Message msg = new Message(normalDnsBytes);
			
			return getDnsQueries(msg, null, allPtrQuery);
			
		} catch (IOException ioe) {
			//The original DNS request may have bad information
			return Collections.emptyMap();
		}
	}
	
	/**
	 * Parses out domains from a DNS query.
	 * @param normalDnsBytes The normal DNS header and request in network byte order.
	 * @return Mapping of each name found to the query type described by the DNS header.
	 */
	public static Map<String, DnsQueryType> parseDnsQueries(ByteBuffer normalDnsBytes) {
		return parseDnsQueries(normalDnsBytes, null, null);
	}
	
	/**
	 * Parses out domains from a DNS query, starting at the buffer's position.
	 * @param normalDnsBytes The normal DNS header and request in network byte order.
	 * @param arpaQuery <code>Out parameter</code> true if all queries are of the PTR type.
	 * @param msg <code>Out parameter</code> A DnsJava class to maintain state information of this request.
	 * @return Mapping of each name found to the query type described by the DNS header.
	 */
	public static Map<String, DnsQueryType> parseDnsQueries(ByteBuffer normalDnsBytes,
			boolean[] arpaQuery, Message[] msg) {
		
		try {
			// Parsing starts at the buffer's current position, measured from the start of its
			// backing array, so the buffer must expose an array.
			DNSInput in = new DNSInput(normalDnsBytes.array());
			in.jump(normalDnsBytes.position());
			Message dnsMsg = new Message(in);
			// The parsed Message is handed back before the queries are read, so the caller can
			// reuse it, e.g. to build a reply.
			if (msg != null && msg.length > 0) msg[0] = dnsMsg;
			
			return getDnsQueries(dnsMsg, null, arpaQuery);
			
		} catch (Exception e) {
			
			//The original DNS request may have bad information
			return Collections.emptyMap();
		}
	}
	
	public static String getDnsDomain(Message msg, SimpleFunctionAPI<Record, Boolean> answerFilter)
			throws NotFoundException {
		
		// The domains come from a HashMap key set, so when there are several names, which one
		// comes first is unspecified.
		return getDnsDomains(msg, answerFilter, false).toArray(new String[0])[0];
	}
	
	public static Set<String> getDnsDomains(Message msg, SimpleFunctionAPI<Record, Boolean> answerFilter,
			boolean preferAnswers)
			throws NotFoundException {
		
		//Check DNS answers first if preferred, falling back to the queries
		Set<String> domains = null;
		if (preferAnswers) domains = getDnsAnswers(msg, answerFilter).keySet();
		// domains is null only when preferAnswers is false, and the first test catches that case,
		// so isEmpty is never called on null.
		if (!preferAnswers || domains.isEmpty()) domains = getDnsQueries(msg, answerFilter, null).keySet();
		
		if (!domains.isEmpty()) return domains;
		
		throw new NotFoundException("No domain found");
	}
	
	public static Map<String, DnsQueryType> getDnsQueries(Message msg,
			SimpleFunctionAPI<Record, Boolean> answerFilter, boolean[] allPtrQuery) {
		
		return getDnsRecords(msg, Section.QUESTION, answerFilter, allPtrQuery);
	}

	public static String[] getDnsAnswers(byte[] responseBytes) throws IOException {
		
		return getDnsAnswers(new Message(responseBytes), null).keySet().toArray(new String[0]);
	}

	public static Map<String, DnsQueryType> getDnsAnswers(Message msg,
			SimpleFunctionAPI<Record, Boolean> answerFilter) {

		//Check DNS answers
		return getDnsRecords(msg, Section.ANSWER, answerFilter, null);
	}
	
	/**
	 * Extracts an answer record from a Message, representing the IP address of a domain.
	 * @param msg Previously parsed DnsJava Message.
	 * @return An A or AAAA DNS Record with an address in it.
	 * @throws NotFoundException If no answer is found.
	 */
	public static Record getDnsAnswer(Message msg) throws NotFoundException {
		
		//Scan the list of answer records for a type that includes an IP address
		for (Record record : msg.getSectionDirect(Section.ANSWER)) {
			
			// Returns the first A or AAAA in answer order; records of other types, such as CNAME,
			// are skipped.
			if (record instanceof ARecord || record instanceof AAAARecord) return record;
		}
		throw new NotFoundException("No answer in msg");
	}
	
	/**
	 * Extracts an IP address string from a Message.
	 * @param msg Previously parsed DnsJava Message.
	 * @return An IP address.
	 * @throws NotFoundException If no answer is found.
	 */
	public static String getDnsAnswerIp(Message msg) throws NotFoundException {
		
		//Scan the list of answer records for a type that includes an IP address
		String ipAddr = getDnsAnswer(msg).rdataToString();
		if (!StringHelper.stringNotEmpty(ipAddr)) throw new NotFoundException("No answer in msg");
		
		return ipAddr;
	}
	
	/**
	 * Returns the answers or questions sections from a DNS request.
	 * @param msg A Java DNS class for managing state.
	 * @param section Question or Answer section in a DNS request.
	 * @param answerFilter Optional filter; records for which it returns <code>False</code> are skipped.
	 * @param allPtrQuery <code>Out param</code> If True, all queries are of the PTR type.
	 * @return Mapping of domain to a DNS query type.
	 */
	public static Map<String, DnsQueryType> getDnsRecords(Message msg, int section,
			SimpleFunctionAPI<Record, Boolean> answerFilter, boolean[] allPtrQuery) {
		
		boolean collectPtrInfo = allPtrQuery != null && allPtrQuery.length > 0;
		// Starts true and turns false when any kept record is not PTR, or when the section is
		// empty. Records rejected by answerFilter do not affect it.
		if (collectPtrInfo) allPtrQuery[0] = true; //Assume this is true until proven false
		List<Record> records = msg.getSectionDirect(section);
		
		if (records.size() > 0) {
			
			Map<String, DnsQueryType> queries = new HashMap<>(records.size());
			for (Record rec : records) {
				
				if (answerFilter != null) {
					if (!answerFilter.func(rec)) continue;
				}
				if (collectPtrInfo && rec.getType() != Type.PTR) allPtrQuery[0] = false;
				
				// Keys are names without the trailing dot. If a name appears twice, only the type
				// of its last record is kept, so an A and an AAAA answer for the same host leave
				// just AAAA.
				queries.put(rec.getName().toString(true), rec.getType() == Type.A ? DnsQueryType.A :
					rec.getType() == Type.AAAA ? DnsQueryType.AAAA :
					rec.getType() == DNS_HTTPS_RR_TYPE ? DnsQueryType.HTTPS : DnsQueryType.OTHER);
			}
			return queries;
			
		} else {
			//No records, so this is not a PTR-only request
			if (collectPtrInfo) allPtrQuery[0] = false;
			return new HashMap<>();
		}
	}
	
	public static Message createDnsResponse(String domain, InetAddress addr, int id, int rcode,
			int flags, int rclass, int ttlSeconds)
			throws TextParseException {
		
		Message msg = new Message();
		Header header = new Header();
		header.setID(id);
		header.setRcode(rcode);
		header.setFlag(flags);
		msg.setHeader(header);
		
		//Our records to be returned
		Name domName = new Name(domain, Name.root);
		// The name was made absolute against the root, so 'example.com' and 'example.com.' give
		// the same owner name.
		Record answer = null, query = null;
		if (addr instanceof Inet4Address) {
			answer = new ARecord(domName, rclass, ttlSeconds, addr);
			// The question entry carries only name, type and class, with the same name and type as
			// the answer.
			query  = Record.newRecord(domName, Type.A, rclass, 0);
		} else {
			answer = new AAAARecord(domName, rclass, ttlSeconds, addr);
			query  = Record.newRecord(domName, Type.AAAA, rclass, 0);
		}
		msg.addRecord(answer, Section.ANSWER);
		msg.addRecord(query, Section.QUESTION);
		return msg;
	}
	
	/**
	 * Creates a response DNS packet when no DNS lookup is done.
	 * @param flags Response flags, such as RD (Recursion desired).
	 * @param rcode The DNS response code.
	 * @param id The client's ID for the DNS request.
	 * @return DNS Message holding only the header.
	 */
	public static Message createDnsResponse(int id, int rcode, int flags) {
		
		Header header = new Header();
		header.setID(id);
		header.setRcode(rcode);
		header.setFlag(flags);
		
		Message msg = new Message();
		msg.setHeader(header);
		return msg;
	}
	
	public static int getDnsRcode(byte[] normalDnsBytes) throws IOException {
		
		Header header = new Header(normalDnsBytes);
		return header.getRcode();
	}
	
	/**
	 * Returns just the hostname portion of a host:port pair.
	 * @param hostPortString A String that includes a port number.
	 * @return The hostname by itself.
	 */
	public static String getHostnameOnly(String hostPortString) {
		
		//This is never an IP6 address with the [] extension indicating IPv6
		DebugHelper.assertTrue(!DebugHelper.isDebug() || !InetHelper.isIp6Address(hostPortString));
		
		// Splits at the first colon; input with no colon is returned whole.
		int portSepIdx = hostPortString.indexOf(':');
		if (portSepIdx != -1) return hostPortString.substring(0, portSepIdx);
		return hostPortString;
	}
	
	/**
	 * Extracts a port number from a host:port pair.
	 * @param hostPortString A hostname plus port number.
	 * @return The port number.
	 * @throws NotFoundException If there is no port number following the hostname.
	 */
	public static int getHostnamePort(String hostPortString) throws NotFoundException {
		
		//This is never an IP6 address with the [] extension indicating IPv6
		DebugHelper.assertTrue(!DebugHelper.isDebug() || !InetHelper.isIp6Address(hostPortString));
		
		//Normal case is hostname port pair again
		int portSepIdx = hostPortString.indexOf(':');
		// A trailing colon with nothing after it, such as 'host:', counts as no port.
		if (portSepIdx != -1 && portSepIdx < hostPortString.length() - 1) {
			
			String portStr = hostPortString.substring(portSepIdx + 1);
			
			try {
				return Integer.parseInt(portStr);
				
			} catch (NumberFormatException nfe) {
				
				throw new NotFoundException("Invalid port: " + portStr);
				
			}
		}
		throw new NotFoundException("No port");
	}

	public static List<String> getAddressesAsStrings(Collection<InetAddress> addrs) {
		List<String> addrsStrs = new ArrayList<>();
		for (InetAddress addr : addrs) addrsStrs.add(addr.getHostAddress());

		return addrsStrs;
	}

	public static String[] getAddressesAsStringArray(Collection<InetAddress> addrs) {
		return getAddressesAsStrings(addrs).toArray(new String[0]);
	}
	
	/**
	 * Converts a String in the form ':p', 'n.n.n.n:p' or 'address:p' to a port or a valid
	 * host address and port combination.
	 * @param hostPortStr Valid form of an address and port.
	 * @return Object of type Integer, String or InetSocketAddress, depending on the input.
	 * @throws NotFoundException If the input was not in a valid format.
	 */
	public static Object parseHostPort(String hostPortStr) throws NotFoundException {

		try {
			// Handles :port shortcut
			if (hostPortStr.startsWith(":") && hostPortStr.lastIndexOf(':') == 0) {
				return Integer.parseInt(hostPortStr.substring(1));
			}
			int idx = hostPortStr.indexOf(':');
			// More than one colon without a leading '[' is taken as a bare IPv6 literal, e.g.
			// '2001:db8::1', and returned unchanged as a String.
			if (idx < hostPortStr.lastIndexOf(':') && !hostPortStr.startsWith("[")) {
				return hostPortStr; // no port, treated as a raw IPv6 address
			}
			// A scheme prefix is added only so URI parses the rest as an authority with host and
			// port. The scheme itself is never used.
			URI hostport = new URI("mobolize://" + hostPortStr);
			// Input without a port, e.g. 'example.com', is returned as the same String.
			if (hostport.getPort() == -1) return hostPortStr;
			// This InetSocketAddress constructor tries to resolve a host name.
			return new InetSocketAddress(hostport.getHost(), hostport.getPort());

		} catch (Exception ue) {
			//Pass along to the caller, so that it can decide how to log errors.
			throw new NotFoundException("Host:port not found: " + hostPortStr + " " + ue.getMessage());
		}
	}
	
	public static long ntohl(byte[] bytes) {
		return ntohl(ByteBuffer.wrap(bytes));
	}

	public static long ntohl(byte[] bytes, int offset, int length) {
		return ntohl(ByteBuffer.wrap(bytes, offset, length));
	}
	
	/**
	 * Used to convert a 1, 2, 4 or 8 byte value, as determined by the bytes remaining, into a long.
	 * Network byte order indicates that the MSB be read first.
	 * @param bytes A contiguous sequence of bytes.
	 * @return The value read from 1, 2, 4 or 8 bytes of data.
	 */
	public static long ntohl(ByteBuffer bytes) {
		
		// The width is the bytes remaining, so an offset and length select the bytes read. Reads
		// are big-endian and signed, so a single byte 0xFF returns -1, and FF FF FF FF also returns
		// -1, not 4294967295.
		switch (bytes.remaining()) {
			case 1 : return bytes.get();
			case 2 : return bytes.getShort();
			case 4 : return bytes.getInt();
			case 8 : return bytes.getLong();
			default: throw new UnsupportedOperationException("Unsupported length for conversion: " + bytes.remaining());
		}
	}

	/**
	 * Creates an EDNSOption usable in a DnsJava OPTRecord object.
	 * @param code EDNS0 option code.
	 * @param payload Data to be sent in an RR.
	 * @return An EDNS0 option type.
	 * @throws IOException If there's a problem with the content.
	 * @throws IllegalArgumentException If the payload is not of a known/supported type.
	 */
	public static EDNSOption createEdnsOption(short code, Object payload)
			throws IOException, IllegalArgumentException {

		//Create the option without dependence on a specific type.
		ByteArrayOutputStream optionWire = new ByteArrayOutputStream();
		// The wire layout is option code (2 bytes), length (2 bytes), then data, all big-endian.
		// For example, code 8 with Integer 1 gives 00 08 00 04 00 00 00 01.
		optionWire.write(htons(code));
		if (payload instanceof String) {
			String str = (String) payload;
			byte[] strBytes = str.getBytes(StringHelper.CHARSET_UTF_8);
			// The length counts UTF-8 bytes, not characters, and must fit the two-byte length
			// field.
			optionWire.write(htons((short) strBytes.length));
			optionWire.write(strBytes);

		} else if (payload instanceof Integer) {
			byte[] intBytes = htonl((int) payload);
			optionWire.write(htons((short) intBytes.length));
			optionWire.write(intBytes);

		} else throw new IllegalArgumentException("Payload has unknown type: " + payload.getClass().getName());

		return EDNSOption.fromWire(optionWire.toByteArray());
	}

	public static OPTRecord createOptionRecord(int payloadSize, EDNSOption... options) {
		// Extended rcode, version and flags are all zero; only the payload size and the options
		// vary.
		return new OPTRecord(payloadSize, 0, 0, 0/*flags*/,
				Arrays.asList(options));
	}

	public static OPTRecord createOptionRecord(OPTRecord existing, int payloadSize, EDNSOption... options) {
		List<EDNSOption> opts = new LinkedList<>(existing.getOptions());
		opts.addAll(Arrays.asList(options));
		return new OPTRecord(payloadSize, 0, 0, 0/*flags*/,
				opts);
	}

	/**
	 * Replaces the OPT record of a message, keeping any existing options and adding the given ones.
	 * @param msg A DNS reply packet.
	 * @param payloadSize The UDP payload size for the OPT record.
	 * @param options A set of options to be added to the option.
	 */
	public static void updateOptionRecord(Message msg, int payloadSize, EDNSOption[] options) {

		//Build the additional payload section (RR Option<Code><Length><Data>)
		OPTRecord newOpt;
		OPTRecord standardOpt = msg.getOPT();
		if (standardOpt != null) {
			// The old OPT record is removed before the new one is added, since a message carries
			// at most one OPT record. Its options are kept, ahead of the new ones.
			msg.removeRecord(standardOpt, Section.ADDITIONAL);
			newOpt = InetHelper.createOptionRecord(standardOpt, payloadSize, options);
		} else {
			newOpt = InetHelper.createOptionRecord(payloadSize, options);
		}
		msg.addRecord(newOpt, Section.ADDITIONAL);
	}

	/**
	 * Converts an IPv4 address into a set of IPv6 addresses, by mapping the IPv4 bits into the last
	 * four octets of the IPv6 addresses.
	 * @param ip4 IPv4 address of a server to be synthesized.
	 * @param nat64Bits Synthetic bits that are prefixed to the 4 bytes of an IPv4 address, e.g.,
	 *                  64:FF9B::0 followed by IPv4 bytes.
	 * @return Multiple IPv6 addresses, each ending with the IPv4 address bytes.
	 */
	public static Set<byte[]> synthesizeAAAA(byte[] ip4, Set<Inet6Address> nat64Bits) {

		DebugHelper.assertTrue(ip4.length == INET4ADDRESS_BYTES);
		// Arrays compare by identity, so the set keeps one entry per prefix even if two results
		// have equal bytes. Order follows nat64Bits.
		Set<byte[]> ip6Bytes = new LinkedHashSet<>();
		// When the debug assertion does not stop it, an input of the wrong length returns an empty
		// set.
		if (ip4.length != INET4ADDRESS_BYTES) return ip6Bytes;

		for (Inet6Address nat64Bytes : nat64Bits) {

			//Copy the 4 bytes of the IPv4 address into the last 32 bits (4 octets)
			byte[] addr = nat64Bytes.getAddress();
			for (int idx = 0; idx < INET4ADDRESS_BYTES; ++idx) {
				addr[idx + INET6ADDRESS_BYTES - INET4ADDRESS_BYTES] = (byte) (ip4[idx] & 0xFF);
			}
			ip6Bytes.add(addr);
		}
		return ip6Bytes;
	}

	/**
	 * Used to create a DNS query message for some name and DNS record type.
	 * @param domainName Valid domain name that is protocol-less and cannot end in '/'.
	 * @param recType Values from {@link org.xbill.DNS.Type}.
	 * @return Binary DNS request message.
	 * @throws TextParseException If an invalid domain name was given.
	 */
	public static Message createNewQuery(String domainName, int recType) throws TextParseException {

		// The name is made absolute against the root, and the class is always IN.
		return Message.newQuery(Record.newRecord(Name.fromString(domainName, Name.root), recType, DClass.IN));
	}

	public static String prepareDomainName(String domainName) {

		domainName = domainName.toLowerCase(Locale.ENGLISH); //Locale-independent lower case
		//Strip ending dot, if it exists
		if (domainName.endsWith(".")) {
			// Only one trailing dot is removed.
			domainName = domainName.substring(0, domainName.length()-1);
		}
		return domainName;
	}

	public static boolean isDomainNameValid(String domainName) {

		// 253 characters is the longest name accepted. The pattern limits labels to 63 characters,
		// allows hyphens and underscores only inside a label, and accepts any non-ASCII character.
		// The last label must start with a letter, so an IPv4 literal does not match.
		if (domainName.length() < 254) {
			return VALID_DOMAIN_PATTERN.matcher(domainName).matches();
		}
		return false;
	}

	public static String normalizeDomain(String domainName) {

		String normalizedDomain;
		// The cache is keyed by the raw argument, before the dot is stripped or the case is
		// lowered, so 'Example.com' and 'example.com' are separate entries. The lock is released
		// between lookup and insert. Two threads may compute the same value, and the second put
		// simply overwrites the first.
		synchronized (normalizedDomainsLock) { normalizedDomain = normalizedDomains.get(domainName); }
		if (normalizedDomain != null) return normalizedDomain;

		String domainCopy = domainName;
		try {
			domainName = prepareDomainName(domainName);
			// Invalid names and IP literals are cached and returned unchanged, never shortened.
			if (isDomainNameValid(domainName) && !isIpAddress(domainName)) {
				String[] parts = domainName.split("\\.");
				ArrayList<String> normalizedParts = new ArrayList<>(Arrays.asList(parts));
				if (normalizedParts.size() > 2) {
					if (normalizedParts.get(normalizedParts.size() - 1).length() > 2) {
						while (normalizedParts.size() > 2) normalizedParts.remove(0);
					} else {
						while (normalizedParts.size() > 3) normalizedParts.remove(0);
					}
				}
				StringBuilder sb = new StringBuilder();
				for (String part : normalizedParts) {
					sb.append(part);
					sb.append(".");
				}
				sb.deleteCharAt(sb.length() - 1);
				normalizedDomain = sb.toString().toLowerCase();
			} else {
				normalizedDomain = domainCopy;
			}
		} catch (Throwable e) {
			// Any failure falls back to the raw input, and that value is cached like any other.
			normalizedDomain = domainCopy;
		}
		synchronized (normalizedDomainsLock) {
			normalizedDomains.put(domainCopy, normalizedDomain);
		}
		return normalizedDomain;

	}

	public static String normalizeResource(String resourceName) {

		// Gives the 32-character hex MD5 of the trimmed, lower-cased name, so names differing only
		// in case or outer whitespace map to the same key.
		return ApacheDigestUtils.encodeHexString(ApacheDigestUtils.md5(resourceName.trim().toLowerCase()));
	}

	/**
	 * Filters IP addresses to those supported by the device, i.e., not IPV6 when not supported, etc.
	 * @param networkApi An interface to a network manager.
	 * @param addrs Unfiltered list of addresses.
	 * @return Addresses supported by and understood by this application, with sort order retained of
	 *  the input param <code>addrs</code>.
	 */
	public static List<String> filterServers(NetworkAPI networkApi, Collection<String> addrs) {

		if (addrs == null) return Collections.emptyList();

		List<String> pruned = new ArrayList<>();
		boolean hasIpv4 = networkApi.isAddressFamilySupported(false);
		boolean hasIpv6 = networkApi.isAddressFamilySupported(true);
		for (String addr : addrs) {
			// The order of addrs is kept. Host names and unsupported families are dropped.
			if (hasIpv4 && isIp4Address(addr)) pruned.add(addr);
			else if (hasIpv6 && isIp6Address(addr)) pruned.add(addr);
		}
		return pruned;
	}

	public static String[] getDnsAnswerIps(byte[] normalDnsBytes) throws IOException {

		List<Record> records = new Message(normalDnsBytes).getSectionDirect(Section.ANSWER);
		List<String> ipsOnly = new ArrayList<>();
		for (Record rec : records) {
			if (rec instanceof ARecord || rec instanceof AAAARecord) {
				ipsOnly.add(rec.rdataToString());
			}
		}
		return ipsOnly.toArray(new String[0]);
	}

	public static <T extends InetAddress> Comparator<T> getInetAddressComparator() {

		return new Comparator<T>() {

			@Override
			public int compare(T addr1, T addr2) {
				return compareBytes(addr1.getAddress(), addr2.getAddress());
			}
		};
	}

	/**
	 * Compares bytes as though they are unsigned ints within an array. First byte that is less
	 * is considered to be less, or if all compared bytes are the same, then the one with fewer bytes is
	 * considered to be less. Signed to unsigned conversions are handled.
	 *
	 * @param bytes1 First unsigned byte array.
	 * @param bytes2 Second unsigned byte array.
	 * @return Positive, negative, or 0 number indicating which is "less" if not considered equal.
	 */
	private static int compareBytes(byte[] bytes1, byte[] bytes2) {
		// Read bytes as unsigned
		for (int idx1 = 0, idx2 = 0; idx1 < bytes1.length && idx2 < bytes2.length; ++idx1, ++idx2) {
			// Masking with 0xFF compares bytes as unsigned, so 0x80 sorts after 0x7F. An IPv4
			// address equal to the first four bytes of an IPv6 address sorts first because its
			// array is shorter.
			int unsigned1 = bytes1[idx1] & 0xFF;
			int unsigned2 = bytes2[idx2] & 0xFF;
			if (unsigned1 != unsigned2) return unsigned1 - unsigned2;
		}
		return bytes1.length - bytes2.length;
	}

	/**
	 * Turns address:port that was input by a user into an address/port object.
	 * @param addr A user input hostname/IP address, without a protocol prefix.
	 * @return An IPvX address/port combination.
	 * @throws InvalidInputException If the format of the addr was not correct.
	 * @throws UnknownHostException If a host name could not be determined.
	 */
	public static InetSocketAddress parseInetSocketAddress(String addr)
			throws InvalidInputException, UnknownHostException {

		//Identify the port separator
		int portSepIdx = StringHelper.getSafeString(addr).lastIndexOf(':');
		// The last colon is the separator, so an unbracketed IPv6 literal with a port still splits
		// correctly: '::1:53' gives host '::1' and port 53. Only IPv4 or IPv6 literals are
		// accepted, never host names.
		if (portSepIdx != -1) {

			String[] hostPort = new String[2];

			try {
				hostPort[0] = addr.substring(0, portSepIdx);
				hostPort[1] = addr.substring(portSepIdx + 1);

			} catch (IndexOutOfBoundsException ioob) {

				throw new InvalidInputException("Bad socket address " + addr + " expected <address>:<port>");
			}
			try {
				//Needs to be an address at this point
				if (isIp4Address(hostPort[0])) {
					// For a literal, getAllByName parses the text and makes no network lookup.
					return InetAddressType.IPv4.getSocketAddress(hostPort[0], Integer.parseInt(hostPort[1]));
				} else if (isIp6Address(hostPort[0])) {
					return InetAddressType.IPv6.getSocketAddress(hostPort[0], Integer.parseInt(hostPort[1]));
				}
				throw new InvalidInputException("Bad socket address " + addr);
			} catch (NumberFormatException nfe) {
				throw new InvalidInputException("Bad socket address, invalid port " + addr);
			}
		}
		throw new InvalidInputException("Bad socket address " + addr + " expected <address>:<port>");
	}

	/**
	 * Determines whether the destination address can only be reached over IPv4 or IPv6.
	 * @param destInet Server address.
	 * @param reachability DNS resolution results showing whether domains resolved to an IPv4 or IPv6 address.
	 * @return <code>True</code> if the destination address of type IPv4 or IPv6 can be reached based on DNS
	 * 	resolutions above.
	 */
	public static boolean isDestinationReachable(InetAddress destInet, ValidAddressResponse reachability) {

		return (destInet instanceof Inet4Address && reachability.hasIp4Address()) ||
			(destInet instanceof Inet6Address && reachability.hasIp6Address());
	}

	/**
	 * Determines whether one IPv6 address is equivalent to another for the first so many bytes.
	 *
	 * @param addr1 Canonical format of an IPv6 address (always IPv6).
	 * @param addr2 Canonical format of an IPv6 address (always IPv6).
	 * @param bitLen Number of leading bytes to match, starting from the MSB.
	 * @return <code>True</code> if the first bitLen bytes of <code>addr1 == addr2</code>.
	 */
	public static boolean isPrefixMatch(Inet6Address addr1, Inet6Address addr2, int bitLen) {

		return isPrefixMatch(addr1.getAddress(), addr2.getAddress(), bitLen);
	}

	public static InetAddress getAddressSuffix(Inet6Address addr) {

		byte[] addrBytes = new byte[INET4ADDRESS_BYTES];
		byte[] addr6Bytes = addr.getAddress();
		// Takes the last four bytes, the inverse of synthesizeAAAA: 64:ff9b::c000:201 gives
		// 192.0.2.1.
		System.arraycopy(addr6Bytes, addr6Bytes.length - addrBytes.length, addrBytes, 0, addrBytes.length);
		try {
			InetAddress addr4 = InetAddress.getByAddress(addrBytes);
			DebugHelper.assertTrue(addr4 instanceof Inet4Address);

			return addr4;

		} catch (UnknownHostException uhe) {
			throw new IllegalStateException("Invalid array length for IPv4: " + addrBytes.length, uhe);
		}
	}

	/**
	 * Compares the leading bytes of two byte arrays.
	 *
	 * @param lhs First byte array.
	 * @param rhs Second byte array.
	 * @param bitLen Number of leading bytes to match, starting from the MSB.
	 * @return <code>True</code> only if all the first <code>bitLen</code> byte(s) match, and
	 *   <code>False</code> if either array length is less than the required <code>bitLen</code>
	 *   or if any byte does not match.
	 */
	static boolean isPrefixMatch(byte[] lhs, byte[] rhs, int bitLen) {

		// bitLen counts bytes, not bits, so 8 compares the first 64 bits. Arrays shorter than
		// bitLen never match, and 0 always matches.
		if (lhs.length >= bitLen && rhs.length >= bitLen) {
			for (int idx = 0; idx < bitLen; ++idx) {
				if ((lhs[idx] & 0xFF) != (rhs[idx] & 0xFF)) return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Checks that the input has no colon, such as from a :port suffix or an IPv6 address.
	 *
	 * @param domainOrIp An ASCII or unicode FQDN or raw IP address without any delimiters that separate from
	 *   a port.
	 * @return False if the input contains a colon.
	 */
	public static boolean isValidDomain(String domainOrIp) {
		// Only the colon is checked; any other text passes.
		if (domainOrIp.indexOf(':') != -1) return false;
		return true;
	}

	/**
	 * Implementation of the C unix function for conversion from what would be "host" to network order.
	 *
	 * @param hostOrder An integer value in the running JVM's byte order.
	 * @return 4 bytes of data, representing the input, or network-compatible value.
	 */
	public static byte[] htonl(int hostOrder) {

		// Most significant byte first, regardless of the JVM's native order: htonl(0x0A000001)
		// gives 0A 00 00 01.
		return new byte[] {
			(byte)(hostOrder >>> 24),
			(byte)(hostOrder >>> 16),
			(byte)(hostOrder >>> 8),
			(byte) hostOrder
		};
	}

	/**
	 * Implementation of the C unix function for conversion from what would be "host" to network order.
	 * @param hostOrder A short value in the running JVM's byte order.
	 * @return 2 bytes of data, representing the input, or network-compatible value.
	 */
	public static byte[] htons(short hostOrder) {

		// htons((short) 8) gives 00 08.
		return new byte[] {
			(byte)((hostOrder >>> 8) & 0xFF),
			(byte) (hostOrder & 0xFF)
		};
	}

}
