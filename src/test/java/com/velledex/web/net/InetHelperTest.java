/*
 * Checks InetHelper's address utilities one call at a time. The areas are literal validation and
 * classification, host-and-port parsing, address sorting and byte-order conversion, CIDR checks,
 * NAT64 synthesis and extraction, domain normalisation and the TTL wrapper. Expected failures go
 * through a small helper that runs a throwing lambda and checks the exception's type.
 */
package com.velledex.web.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velledex.utilities.LibrarySetup;
import com.velledex.utilities.exceptions.InvalidInputException;
import com.velledex.utilities.exceptions.NotFoundException;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class InetHelperTest {
    @BeforeClass
    public static void setUp() throws Exception {
        LibrarySetup.init();
    }

    /**
     * Passes only when the call throws an instance of the expected class. A different exception
     * fails with its toString as the message, and a normal return fails naming the expected type.
     */
    private static void assertFails(Class<? extends Exception> expected, ThrowingRunnable call) {
        try {
            call.run();
        } catch (Exception e) {
            // assertTrue throws an AssertionError, which is an Error and not an Exception, so it
            // escapes this method instead of being caught.
            assertTrue(e.toString(), expected.isInstance(e));
            // Returning here keeps the AssertionError below for the case where nothing was thrown.
            return;
        }
        throw new AssertionError("no " + expected.getSimpleName());
    }

    /**
     * Lets the lambdas throw checked exceptions, which Runnable does not allow.
     */
    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void validatesClassifiesAndParsesIpLiterals() throws Exception {
        assertTrue(InetHelper.isIp4Address("192.0.2.1") && InetHelper.isIp6Address("2001:db8::1"));
        // 256 is out of range for an octet, so that string is not IPv4.
        assertFalse(InetHelper.isIpAddress("example.com") || InetHelper.isIp4Address("256.1.1.1"));
        assertEquals(InetHelper.AF_INET6, InetHelper.getAddressFamilyFromIP("::1"));
        // An IPv6 literal requested as IPv4 raises InvalidInputException.
        assertFails(InvalidInputException.class, () -> InetHelper.getInetAddressFromIP("::1", InetHelper.InetAddressType.IPv4));
        assertTrue(InetHelper.isBroadcastAddress(InetAddress.getByName("255.255.255.255")));
        assertTrue(InetHelper.isSddp(new InetSocketAddress(InetAddress.getByName("ff02::c"), 1900)));
        assertFalse(InetHelper.isValidInterfaceAddress("127.0.0.1", false, null, null));
        assertFalse(InetHelper.isValidInterfaceAddress("192.0.0.1", false, null, null));
        // 2001:DB8::5 is rejected when the last array holds the lower-case prefix 2001:db8:, so
        // prefix matching ignores case.
        assertFalse(InetHelper.isValidInterfaceAddress("2001:DB8::5", true, null, new String[] { "2001:db8:" }));
        assertTrue(InetHelper.isValidInterfaceAddress("192.0.2.9", false, new String[] { "192.0.2.8" }, null));

        // Without brackets, the text after the last colon is the port: ::1:53 becomes ::1, port
        // 53.
        assertEquals(new InetSocketAddress(InetAddress.getByName("::1"), 53), InetHelper.parseInetSocketAddress("::1:53"));
        // Host names are not resolved here; only literals parse.
        assertFails(InvalidInputException.class, () -> InetHelper.parseInetSocketAddress("example.com:80"));
        // parseHostPort returns a type that depends on the input. A bare :port gives an Integer, a
        // host or IPv6 literal alone gives a String, and an IPv4 literal with a port gives an
        // InetSocketAddress.
        assertEquals(8080, InetHelper.parseHostPort(":8080"));
        // An unbracketed IPv6 literal is kept whole here, unlike in parseInetSocketAddress, which
        // split ::1:53 at its last colon.
        assertEquals("2001:db8::1", InetHelper.parseHostPort("2001:db8::1"));
        assertEquals("example.com", InetHelper.parseHostPort("example.com"));
        assertEquals(new InetSocketAddress("127.0.0.1", 53), InetHelper.parseHostPort("127.0.0.1:53"));
        // An opening bracket with no closing bracket raises NotFoundException.
        assertFails(NotFoundException.class, () -> InetHelper.parseHostPort("[::1"));
        assertEquals("example.com", InetHelper.getHostnameOnly("example.com:443"));
        assertEquals(443, InetHelper.getHostnamePort("example.com:443"));
        // A trailing colon with no digits raises NotFoundException.
        assertFails(NotFoundException.class, () -> InetHelper.getHostnamePort("example.com:"));

        List<InetAddress> sorted = new ArrayList<>(List.of(InetAddress.getByName("10.0.0.2"), InetAddress.getByName("9.0.0.1"),
                InetAddress.getByName("200.0.0.1")));
        sorted.sort(InetHelper.getInetAddressComparator());
        assertEquals(List.of("9.0.0.1", "10.0.0.2", "200.0.0.1"), InetHelper.getAddressesAsStrings(sorted));
        // htonl yields big-endian bytes: 0x0A000001 becomes 10, 0, 0, 1.
        assertArrayEquals(new byte[] { 10, 0, 0, 1 }, InetHelper.htonl(0x0A000001));
        // A single 0xFF byte reads back as -1, the byte's signed value.
        assertEquals(-1, InetHelper.ntohl(new byte[] { (byte) 0xFF }));
        // The offset-and-length overload reads the bytes 1 and 2 starting at index 1, giving
        // 0x0102, which is 258.
        assertEquals(0x0102, InetHelper.ntohl(new byte[] { 9, 1, 2 }, 1, 2));
    }

    @Test
    public void checksCidrBlocksAndFindsTheirStart() throws Exception {
        // Prefix lengths up to 32 for IPv4 and up to 128 for IPv6 are accepted.
        assertTrue(InetHelper.isCidrValid("10.0.0.0/8") && InetHelper.isCidrValid("2001:db8::/128"));
        // Rejected cases: a prefix above the family's limit, a host name, a missing or non-numeric
        // prefix, and two slashes.
        for (String bad : new String[] { "10.0.0.0/33", "2001:db8::/129", "example.com/8", "10.0.0.0", "10.0.0.0/x", "10.0.0.0/8/9" }) {
            assertFalse(bad, InetHelper.isCidrValid(bad));
        }
        // A /20 prefix keeps the first 20 bits. The third octet, 10, is 00001010, and its top four
        // bits are zero, so it becomes 0 and the last octet is cleared.
        assertEquals("192.168.0.0", InetHelper.cidrToStartRange("192.168.10.77/20"));
        // The IPv6 start is written uncompressed, as all eight groups.
        assertEquals("2001:db8:0:0:0:0:0:0", InetHelper.cidrToStartRange("2001:db8:1:2:3:4:5:6/32"));
        // This IPv6 /20 input raises UnknownHostException, and so does a host name.
        assertFails(UnknownHostException.class, () -> InetHelper.cidrToStartRange("2001:db8::/20"));
        assertFails(UnknownHostException.class, () -> InetHelper.cidrToStartRange("example.com/24"));
    }

    @Test
    public void synthesizesNat64AddressesAndTakesTheIpv4Back() throws Exception {
        Inet6Address prefix = (Inet6Address) InetAddress.getByName("64:ff9b::");
        Set<byte[]> synthesized = InetHelper.synthesizeAAAA(new byte[] { (byte) 192, 0, 2, 1 }, Set.of(prefix));
        Inet6Address mapped = (Inet6Address) InetAddress.getByAddress(synthesized.iterator().next());
        assertEquals("64:ff9b:0:0:0:0:c000:201", mapped.getHostAddress());
        // getAddressSuffix reverses the synthesis by reading the IPv4 address back out of those
        // bits.
        assertEquals(InetAddress.getByName("192.0.2.1"), InetHelper.getAddressSuffix(mapped));
        // The 12 cannot count bits: 64:ff9c shares its first 12 bits with 64:ff9b yet fails below.
        // It therefore counts bytes, the 96-bit NAT64 prefix.
        assertTrue(InetHelper.isPrefixMatch(prefix, mapped, 12));
        assertFalse(InetHelper.isPrefixMatch((Inet6Address) InetAddress.getByName("64:ff9c::"), mapped, 12));
    }

    @Test
    public void normalisesDomainsToTheirRegisteredName() {
        // Case, the trailing dot and extra subdomains are stripped down to the registered name.
        assertEquals("example.com", InetHelper.normalizeDomain("WWW.Mail.Example.COM."));
        // A multi-label public suffix such as co.uk keeps one label in front of it.
        assertEquals("example.co.uk", InetHelper.normalizeDomain("a.b.example.co.uk"));
        // Addresses and strings that are not domain names come back unchanged.
        assertEquals("192.0.2.1", InetHelper.normalizeDomain("192.0.2.1"));
        assertEquals("not a domain", InetHelper.normalizeDomain("not a domain"));
        // Punycode and Unicode labels both count as valid.
        assertTrue(InetHelper.isDomainNameValid("xn--bcher-kva.example") && InetHelper.isDomainNameValid("b\u00fccher.de"));
        // A leading hyphen fails, and so does an IPv4 literal.
        assertFalse(InetHelper.isDomainNameValid("-bad.example") || InetHelper.isDomainNameValid("1.2.3.4"));
        // Surrounding spaces and case differences do not change the 32-hex-digit result, so both
        // spellings map to the same value.
        assertEquals(InetHelper.normalizeResource("foo"), InetHelper.normalizeResource(" FOO "));
        assertEquals("acbd18db4cc2f85cedef654fccc4a4d8", InetHelper.normalizeResource("foo"));

        // The third argument, true, makes the entry never expire, even at Long.MAX_VALUE.
        InetHelper.IpAddrWithTtl forever = new InetHelper.IpAddrWithTtl(InetAddress.getLoopbackAddress(), 0, true);
        assertFalse(forever.isExpired(Long.MAX_VALUE));
        // The TTL is in seconds: 60 has not expired now, but has once the given time is 61000 ms
        // past now.
        InetHelper.IpAddrWithTtl minute = new InetHelper.IpAddrWithTtl(InetAddress.getLoopbackAddress(), 60);
        assertFalse(minute.isExpired());
        assertTrue(minute.isExpired(System.currentTimeMillis() + 61000));
        // Entries with the same address are equal despite different TTLs and flags.
        assertEquals(forever, minute);
    }
}
