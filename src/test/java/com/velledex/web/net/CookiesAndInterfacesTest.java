/*
 * Tests two helpers against fixed inputs. The first is a cookie manager whose two callbacks
 * rewrite headers on the way into its store and on the way out of it. The second is an interface
 * picker that, given a set of interface records, chooses an interface index per network type and
 * splits that interface's addresses by IP family. The picker throws when a bridge sits beside the
 * Wi-Fi interface. LibrarySetup.init runs once before any test.
 */
package com.velledex.web.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velledex.utilities.LibrarySetup;
import com.velledex.utilities.exceptions.NotFoundException;

import java.net.HttpCookie;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class CookiesAndInterfacesTest {
    @BeforeClass
    public static void setUp() throws Exception {
        // Initialises the library once for the whole class, before any test method runs.
        LibrarySetup.init();
    }

    @Test
    public void cookieHooksRewriteWhatIsStoredAndWhatIsSent() throws Exception {
        // Collects the host of each response the store hook sees, so the test can check that the
        // hook ran once for the single put.
        List<String> seen = new ArrayList<>();
        // The first callback rewrites outgoing headers by copying them and appending extra=1 to
        // the joined Cookie value. The second replaces whatever Set-Cookie headers arrived with
        // the single value kept=yes.
        CustomCookieManager cookies = new CustomCookieManager(request -> {
            Map<String, List<String>> sent = new HashMap<>(request.headers);
            sent.put("Cookie", List.of(String.join("; ", request.headers.get("Cookie")) + "; extra=1"));
            return new CustomCookieManager.CookieStash(request.uri, sent);
        }, response -> {
            seen.add(response.uri.getHost());
            return new CustomCookieManager.CookieStash(response.uri, Map.of("Set-Cookie", List.of("kept=yes")));
        });
        URI site = new URI("http://example.com/");
        // Both dropped=1 and kept=no are offered, but the response hook swaps them out, so only
        // kept=yes should reach the store.
        cookies.put(site, Map.of("Set-Cookie", List.of("dropped=1", "kept=no")));
        assertEquals(List.of("example.com"), seen);
        List<HttpCookie> stored = cookies.getCookieStore().get(site);
        assertEquals(1, stored.size());
        assertEquals("kept=yes", stored.get(0).toString());
        // The store yields kept=yes, and the request hook then appends extra=1, giving one joined
        // Cookie header.
        assertEquals(List.of("kept=yes; extra=1"), cookies.get(site, Map.of()).get("Cookie"));
    }

    @Test
    public void picksTheActiveInterfacePreferringIpv4() throws Exception {
        // Each record is an index, a name, an address family and an address. en1 at index 4 has
        // both families, en0 has only IPv6, and pdp_ip0 at index 7 carries only the loopback IPv4
        // address.
        NetworkInterfaces interfaces = new NetworkInterfaces(Set.of(
                new NetworkInterfaces.NetworkInterfaceInfo(4, "en1", InetHelper.AF_INET6, "2001:db8::1"),
                new NetworkInterfaces.NetworkInterfaceInfo(4, "en1", InetHelper.AF_INET, "192.0.2.10"),
                new NetworkInterfaces.NetworkInterfaceInfo(3, "en0", InetHelper.AF_INET6, "2001:db8::3"),
                new NetworkInterfaces.NetworkInterfaceInfo(7, "pdp_ip0", InetHelper.AF_INET, "127.0.0.1"),
                new NetworkInterfaces.NetworkInterfaceInfo(8, "pdp_ip1", InetHelper.AF_INET6, "2001:db8::8")));
        // Wi-Fi is expected at index 4, the en1 entry with IPv4, not en0 at 3 with only IPv6.
        // Cellular is expected at 8, not at 7, whose only IPv4 address is 127.0.0.1.
        assertEquals(4, interfaces.getActiveInterface(InetHelper.TYPE_WIFI));
        assertEquals(8, interfaces.getActiveInterface(InetHelper.TYPE_CELL));
        // The two records of index 4 are split by family into one IPv4 array and one IPv6 array.
        NetworkInterfaces.IpFamilyInetAddresses addresses = interfaces.getInterfaceAddresses(InetHelper.TYPE_WIFI, 4);
        assertArrayEquals(new InetAddress[] { InetAddress.getByName("192.0.2.10") }, addresses.getIpv4Addresses());
        assertArrayEquals(new InetAddress[] { InetAddress.getByName("2001:db8::1") }, addresses.getIpv6Addresses());
        // For index 7 the IPv4 array holds a single null rather than being empty, so callers may
        // see null elements.
        assertArrayEquals(new InetAddress[] { null }, interfaces.getInterfaceAddresses(InetHelper.TYPE_CELL, 7).getIpv4Addresses());

        // An en0 interface alongside bridge100 is the layout the picker refuses for Wi-Fi.
        NetworkInterfaces bridged = new NetworkInterfaces(Set.of(
                new NetworkInterfaces.NetworkInterfaceInfo(1, "en0", InetHelper.AF_INET, "192.0.2.1"),
                new NetworkInterfaces.NetworkInterfaceInfo(2, "bridge100", InetHelper.AF_INET, "192.0.2.2")));
        try {
            bridged.getActiveInterface(InetHelper.TYPE_WIFI);
            throw new AssertionError("wifi beside a bridge");
        } catch (NotFoundException expected) {
            // The NotFoundException message is expected to contain a 0.
            assertTrue(expected.getMessage().contains("0"));
        }
    }
}
