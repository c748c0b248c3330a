/*
 * Round-trips DNS messages through the InetHelper builders and parsers, using dnsjava types.
 * Queries are built, serialised to wire bytes and parsed back into name-to-type maps. Answers are
 * built and read back as names, addresses and rcodes. EDNS options are merged into one OPT record
 * across two calls. Each check parses fresh wire bytes, so parsing is tested apart from the
 * Message object that produced them.
 */
package com.velledex.web.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velledex.utilities.LibrarySetup;
import com.velledex.utilities.exceptions.NotFoundException;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.xbill.DNS.DClass;
import org.xbill.DNS.EDNSOption;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.OPTRecord;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Type;

public class DnsMessageTest {
    @BeforeClass
    public static void setUp() throws Exception {
        LibrarySetup.init();
    }

    @Test
    public void buildsQueriesAndAnswersAndParsesThemBack() throws Exception {
        byte[] query = InetHelper.createNewQuery("Example.com", Type.AAAA).toWire();
        // The parsed map keeps the name's case as given: Example.com, not a lower-cased form.
        assertEquals(Map.of("Example.com", DnsQueryType.AAAA), InetHelper.parseDnsQueries(query));
        // The HTTPS type, given by the helper's own constant, parses back as DnsQueryType.HTTPS.
        assertEquals(Map.of("example.com", DnsQueryType.HTTPS), InetHelper.parseDnsQueries(
                InetHelper.createNewQuery("example.com", InetHelper.DNS_HTTPS_RR_TYPE).toWire()));
        // A one-element array serves as an out-parameter, and it is expected to be set true for
        // this single PTR question.
        boolean[] allPtr = new boolean[1];
        InetHelper.parseDnsQueries(InetHelper.createNewQuery("1.2.0.192.in-addr.arpa", Type.PTR).toWire(), allPtr);
        assertTrue(allPtr[0]);

        // Three leading bytes come before the query and the buffer starts at position 3. This
        // shows that the ByteBuffer variant parses from the current position, not from offset
        // zero.
        byte[] framed = new byte[query.length + 3];
        System.arraycopy(query, 0, framed, 3, query.length);
        // Receives the parsed Message so that its header ID can be compared with the original
        // query's.
        Message[] parsed = new Message[1];
        ByteBuffer buffer = ByteBuffer.wrap(framed);
        buffer.position(3);
        assertEquals(Map.of("Example.com", DnsQueryType.AAAA), InetHelper.parseDnsQueries(buffer, null, parsed));
        assertEquals(new Message(query).getHeader().getID(), parsed[0].getHeader().getID());
        // Three bytes are too short for a DNS header, and the parser returns an empty map instead
        // of throwing.
        assertEquals(Map.of(), InetHelper.parseDnsQueries(new byte[] { 1, 2, 3 }));

        Message answer = InetHelper.createDnsResponse("example.com", InetAddress.getByName("192.0.2.7"), 4711, Rcode.NOERROR,
                Flags.QR, DClass.IN, 300);
        byte[] wire = answer.toWire();
        assertArrayEquals(new String[] { "example.com" }, InetHelper.getDnsAnswers(wire));
        assertArrayEquals(new String[] { "192.0.2.7" }, InetHelper.getDnsAnswerIps(wire));
        assertEquals("192.0.2.7", InetHelper.getDnsAnswerIp(new Message(wire)));
        // Only records that pass the A-type filter contribute their domain to the set.
        assertEquals(Set.of("example.com"), InetHelper.getDnsDomains(new Message(wire), record -> record.getType() == Type.A, true));
        assertEquals(Rcode.NOERROR, InetHelper.getDnsRcode(wire));
        // A reply with the same ID, rcode NXDOMAIN and no records.
        byte[] refused = InetHelper.createDnsResponse(4711, Rcode.NXDOMAIN, Flags.QR).toWire();
        assertEquals(Rcode.NXDOMAIN, InetHelper.getDnsRcode(refused));
        try {
            // With no A or AAAA answer present, getDnsAnswer throws NotFoundException rather than
            // returning null.
            InetHelper.getDnsAnswer(new Message(refused));
            throw new AssertionError("an answer in an empty reply");
        } catch (NotFoundException expected) {
            // no A or AAAA record
        }
    }

    @Test
    public void addsEdnsOptionsKeepingTheOnesThere() throws Exception {
        Message query = InetHelper.createNewQuery("example.com", Type.A);
        // The first call sets payload size 1232 and option code 65000 carrying the integer 1.
        InetHelper.updateOptionRecord(query, 1232, new EDNSOption[] { InetHelper.createEdnsOption((short) 65000, 1) });
        // The second call raises the payload size to 4096 and adds code 65001 without removing the
        // first option.
        InetHelper.updateOptionRecord(query, 4096, new EDNSOption[] { InetHelper.createEdnsOption((short) 65001, "tag\u00e9") });
        OPTRecord opt = new Message(query.toWire()).getOPT();
        assertEquals(4096, opt.getPayloadSize());
        List<?> options = opt.getOptions();
        assertEquals(2, options.size());
        // The wire form is code, then length, then data. 65000 is 0xFDE8, the length is 4, and 1
        // follows as a four-byte big-endian int.
        assertArrayEquals(new byte[] { (byte) 0xFD, (byte) 0xE8, 0, 4, 0, 0, 0, 1 }, ((EDNSOption) options.get(0)).toWire());
        // 65001 is 0xFDE9. The string is written as UTF-8, so the é takes two bytes (0xC3 0xA9)
        // and the length is 5, not 4.
        assertArrayEquals(new byte[] { (byte) 0xFD, (byte) 0xE9, 0, 5, 't', 'a', 'g', (byte) 0xC3, (byte) 0xA9 },
                ((EDNSOption) options.get(1)).toWire());
        // A single record in the additional section shows that the second call updated the
        // existing OPT record rather than adding another.
        assertEquals(1, new Message(query.toWire()).getSectionDirect(org.xbill.DNS.Section.ADDITIONAL).size());
    }
}
