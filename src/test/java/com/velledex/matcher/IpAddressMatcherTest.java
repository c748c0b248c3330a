/*
 * Checks IpAddressMatcher against CIDR blocks and single addresses of both IP families, and checks
 * that a host name is refused when the matcher is constructed.
 */
package com.velledex.matcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velledex.utilities.LibrarySetup;
import com.velledex.utilities.exceptions.InvalidInputException;

import java.net.InetAddress;

import org.junit.BeforeClass;
import org.junit.Test;

public class IpAddressMatcherTest {
    @BeforeClass
    public static void setUp() throws Exception {
        LibrarySetup.init();
    }

    @Test
    public void matchesAddressesInsideTheBlockOfTheSameFamily() throws Exception {
        IpAddressMatcher block = new IpAddressMatcher("192.168.16.0/20");
        assertTrue(block.matches(InetAddress.getByName("192.168.31.255")));
        assertFalse(block.matches(InetAddress.getByName("192.168.32.0")));
        // An IPv6 block must not match an IPv4 address, even one whose leading bytes might line
        // up.
        assertFalse(new IpAddressMatcher("2001:db8::/32").matches(InetAddress.getByName("192.168.16.1")));
        assertTrue(new IpAddressMatcher("2001:db8::/32").matches(InetAddress.getByName("2001:db8:ffff::1")));
        // Without a prefix length the whole address must be equal.
        IpAddressMatcher single = new IpAddressMatcher("10.0.0.1");
        assertTrue(single.matches(InetAddress.getByName("10.0.0.1")));
        assertFalse(single.matches(InetAddress.getByName("10.0.0.2")));
        // A /0 prefix matches any IPv4 address.
        assertTrue(new IpAddressMatcher("0.0.0.0/0").matches(InetAddress.getByName("203.0.113.9")));
    }

    @Test(expected = InvalidInputException.class)
    public void refusesAHostName() throws Exception {
        // The exception comes from the constructor itself, so matches is never reached.
        new IpAddressMatcher("example.com/24");
    }
}
