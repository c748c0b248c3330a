/*
 * Covers several small value helpers. MapUtils sorts by value and finds keys, FileAssociations
 * maps Office files to programs and commands, SynchronizedLinkedList drains itself, and
 * WifiSessionCounts totals sessions. ValidAddressResponse stores IPv6 addresses without
 * duplicates, compares by content, and follows a process-wide switch that disables IPv6.
 */
package com.velledex.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.exceptions.NotFoundException;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class ValueHelpersTest {
    @BeforeClass
    public static void setUp() throws Exception {
        LibrarySetup.init();
    }

    @Test
    public void sortsMapsByValueAndFindsKeys() {
        // A LinkedHashMap fixes insertion order as a, b, c, which decides ties below.
        Map<String, Integer> counts = new LinkedHashMap<>();
        counts.put("a", 2);
        counts.put("b", 1);
        counts.put("c", 2);
        // Sorted ascending by value. a and c both hold 2 and keep their insertion order.
        assertEquals(List.of("b", "a", "c"), new ArrayList<>(MapUtils.sortHashMapByValues(counts).keySet()));
        // The first key in iteration order with the value wins. A missing value or a null map
        // gives null.
        assertEquals("a", MapUtils.getKey(counts, 2));
        assertNull(MapUtils.getKey(counts, 3));
        assertNull(MapUtils.getKey(null, 3));
    }

    @Test
    public void associatesOfficeFilesWithTheirPrograms() throws Exception {
        assertEquals(FileAssociations.APPNAME_WORD, FileAssociations.getDefaultProgram("letter.docx"));
        // The uppercase name finds no program, so extension matching is case-sensitive.
        assertNull(FileAssociations.getDefaultProgram("LETTER.DOC"));
        assertTrue(FileAssociations.isMSOfficeDoc("plan.vsd"));
        assertFalse(FileAssociations.isMSOfficeDoc("notes.txt"));
        // Excel receives the path after a switch with no quotes, space included, while PowerPoint
        // gets it quoted.
        assertEquals("excel.exe /MOBO_XLS_URL=a b.xlsx", FileAssociations.makeOpenCommand("a b.xlsx"));
        assertEquals("powerpnt.exe \"talk.pptx\"", FileAssociations.makeOpenCommand("talk.pptx"));
        try {
            FileAssociations.makeOpenCommand("notes.txt");
            throw new AssertionError("a program for a text file");
        } catch (NotFoundException expected) {
            // none associated
        }
    }

    @Test
    public void takesAllFromASynchronizedList() {
        SynchronizedLinkedList<String> list = new SynchronizedLinkedList<>();
        list.add("a");
        list.add("b");
        // removeAll returns the items in insertion order and leaves the list empty.
        assertEquals(List.of("a", "b"), list.removeAll());
        assertEquals(0, list.size());
    }

    @Test
    public void totalsWifiSessionsByKind() {
        WifiSessionCounts counts = new WifiSessionCounts();
        counts.addToProtectedWifiSessionsCount(5L);
        counts.addToUnProtectedWifiSessionsAcceleratedCount(2L);
        counts.addToProtectedWifiSessionsDeadzoneCount(1L);
        counts.addToUnProtectedWifiSessionsDeadzoneAcceleratedCount(3L);
        // Bonded is protected plus protected deadzone (5 + 1). Deadzone is 1 + 3, and accelerated
        // is 2 + 3.
        assertEquals(Long.valueOf(6), counts.getTotalWifiSessionsBondedCount());
        assertEquals(Long.valueOf(4), counts.getTotalWifiSessionsDeadzoneCount());
        assertEquals(Long.valueOf(5), counts.getTotalWifiSessionsAcceleratedCount());
        assertEquals("NON-SECURED", WifiSecurityType.NON_SECURED.toString());
        assertEquals("Open (none)", WifiSecuritySubType.OPEN.toString());
        assertTrue(WifiSecuritySubType.WPA2.isSecured());
        assertFalse(WifiSecuritySubType.OPEN.isSecured());
    }

    @Test
    public void keepsEachIpv6AddressOnceAndComparesResponsesByContent() throws Exception {
        Inet6Address first = (Inet6Address) InetAddress.getByName("2001:db8::1");
        // The same address written uncompressed, so it must count as a duplicate of first.
        Inet6Address same = (Inet6Address) InetAddress.getByName("2001:DB8:0:0:0:0:0:1");
        Inet6Address second = (Inet6Address) InetAddress.getByName("2001:db8::2");
        ValidAddressResponse response = new ValidAddressResponse(ConnectionType.NA);
        assertFalse(response.hasValidAddress());
        response.addIp6Addresses(new Inet6Address[] { first });
        // same equals first, so only second is added: two IPv6 addresses in all.
        response.addIp6Addresses(new Inet6Address[] { same, second });
        response.setIp4Address(InetAddress.getByName("192.0.2.1"));
        // The IPv4 address comes first, then the IPv6 addresses in the order added, in
        // uncompressed text form.
        assertArrayEquals(new String[] { "192.0.2.1", "2001:db8:0:0:0:0:0:1", "2001:db8:0:0:0:0:0:2" }, response.getAllAddresses());

        ValidAddressResponse copy = new ValidAddressResponse(ConnectionType.NA);
        copy.setIp4Address(InetAddress.getByName("192.0.2.1"));
        // Built in a different order from response, yet equal with the same hashCode, because
        // equality depends on the addresses held.
        copy.addIp6Addresses(new Inet6Address[] { first, second });
        assertEquals(response, copy);
        assertEquals(response.hashCode(), copy.hashCode());
        copy.setIp4Address(InetAddress.getByName("192.0.2.2"));
        assertNotEquals(response, copy);

        // The switch is static and affects every response, so the finally block turns it back off
        // for other tests.
        ValidAddressResponse.setIsIpv6Disabled(true);
        try {
            // With IPv6 disabled and an IPv4 address present, no IPv6 address is returned or
            // listed.
            assertNull(response.getIp6Address());
            assertArrayEquals(new String[] { "192.0.2.1" }, response.getAllAddresses());
            response.setIp4Address(null);
            // Once the IPv4 address is cleared, the first stored IPv6 address is returned despite
            // the switch.
            assertEquals(first, response.getIp6Address());
        } finally {
            ValidAddressResponse.setIsIpv6Disabled(false);
        }
    }
}
