/*
 * Tests the agent messaging types from end to end. It builds a ClientControlMessage through typed
 * setters and again from wire header text through TOKEN_MAP. It also compares and serialises
 * log-event messages, dumps a system-info snapshot, and sends results through Java serialisation
 * and Jackson JSON. setUp runs once before all tests, and the roundTrip and accessPoint helpers
 * are shared.
 */
package com.velledex.agent.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.velledex.agent.messaging.model.AccountStat;
import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.agent.messaging.model.DomainStatisticResult;
import com.velledex.agent.messaging.model.Message;
import com.velledex.agent.messaging.model.MoboManagerResult;
import com.velledex.agent.messaging.model.NetworkAccessPointFromClient;
import com.velledex.agent.messaging.model.NetworkAccessPointResult;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.common.crawl.CrawlStatus;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.common.manager.MoboLoggingEvent;
import com.velledex.utilities.LibrarySetup;
import com.velledex.utilities.logging.MoboLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class AgentMessagingTest {
    @BeforeClass
    public static void setUp() throws Exception {
        LibrarySetup.init();
        // Getting a logger here readies MoboLogger before any test logs; the header test later
        // looks for a logged warning on the console.
        MoboLogger.INSTANCE.getLogger(AgentMessagingTest.class.getName());
    }

    /**
     * Every point gets the same network id, so points in a list differ only by the id given.
     */
    private static NetworkAccessPointFromClient accessPoint(String id) {
        NetworkAccessPointFromClient point = new NetworkAccessPointFromClient();
        point.setNetworkAccessPointId(id);
        point.setNetworkId("net");
        return point;
    }

    /**
     * Writes the value with Java serialisation and reads a new object from those bytes, so a test
     * can compare the copy with the original. The unchecked cast assumes the object read back has
     * the written type.
     */
    @SuppressWarnings("unchecked")
    private static <T> T roundTrip(T value) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (T) in.readObject();
        }
    }

    @Test
    public void buildsAControlMessageWithTypedHeadersAndReadsThemBack() {
        ClientControlMessage message = new ClientControlMessage();
        // A new message already has defaults: agent OID 0 and connection type NA, while FCM dry
        // run and supported billing methods stay null until set.
        assertEquals(Long.valueOf(0), message.getAgentOid());
        assertEquals(ConnectionType.NA, message.getConnectionType());
        assertNull(message.isFcmDryRun());
        assertNull(message.getSupportedBillingMethods());

        message.setContentLength(12);
        message.setIsEnabled(true);
        message.setAgentOid(42L);
        // The version goes in as text and comes back as the int 7, matching how parseValue reads
        // AGENT_VERSION.
        message.setAgentVersion("7");
        message.setConnectionType(ConnectionType.NA);
        message.setOptimizationLevel(3);
        message.setSafeWebLevel(2);
        message.setWifiPrivacy(true);
        message.setFcmDryRun(false);
        message.setBillingSubscriberBillingMethod(ProductBillingMethod.GOOGLE_PLAY_STORE);
        message.setLicenseExpirationDate(1700000000000L);
        message.setResultCode(404);
        message.setNumberOfAgentsToReturn(5);
        message.setSupportedBillingMethods(List.of(ProductBillingMethod.ITUNES, ProductBillingMethod.UNKNOWN));
        message.setBlacklistCategories(List.of("ads", "malware"));
        Date purchased = new Date(1700000000000L);
        message.setPurchaseDate(purchased);

        assertEquals(12, message.getContentLength());
        assertTrue(message.isEnabled() && message.isWifiPrivacy());
        assertEquals(Long.valueOf(42), message.getAgentOid());
        assertEquals(7, message.getAgentVersion());
        assertEquals(ConnectionType.NA, message.getConnectionType());
        assertEquals(3, message.getOptimizationLevel());
        assertEquals(2, message.getSafeWebLevel());
        assertEquals(Boolean.FALSE, message.isFcmDryRun());
        assertEquals(ProductBillingMethod.GOOGLE_PLAY_STORE, message.getBillingSubscriberBillingMethod());
        assertEquals(Long.valueOf(1700000000000L), message.getLicenseExpirationDate());
        assertEquals(404, message.getResultCode());
        assertEquals(5, message.getNumberOfAgentsToReturn());
        assertEquals(List.of(ProductBillingMethod.ITUNES, ProductBillingMethod.UNKNOWN), message.getSupportedBillingMethods());
        assertEquals(List.of("ads", "malware"), message.getBlacklistCategories());
        // Only whole seconds are compared, so the stored date may drop its milliseconds:
        // 1700000000000 ms gives 1700000000 either way.
        assertEquals(purchased.getTime() / 1000, message.getPurchaseDate().getTime() / 1000);
    }

    @Test
    public void takesIncomingHeaderTextIntoTypedValuesOrTheRawMap() {
        // 44 is the number of AgentRequestHeader constants, so this fails if two names made the
        // same wire name or a constant is added without updating the count.
        assertEquals(44, AgentRequestHeader.TOKEN_MAP.size());
        // Each underscore-separated word keeps its first letter and lower-cases the rest, and the
        // words are joined by hyphens.
        assertEquals(AgentRequestHeader.BILLING_SUBSCRIBER_BILLING_METHOD, AgentRequestHeader.TOKEN_MAP.get("Billing-Subscriber-Billing-Method"));
        ClientControlMessage message = new ClientControlMessage();
        // Each value tests one parse case. Content-Length's leading space is trimmed, and TRUE
        // reads as true because Boolean.valueOf ignores case. The value high is not a number, and
        // X-Trace has no constant.
        Map<String, String> incoming = Map.of("Content-Length", " 34", "Agent-Version", "9", "Is-Enabled", "TRUE",
                "Agent-Oid", "77", "Optimization-Level", "high", "Report-Only", "true", "X-Trace", "abc");
        // Names found in TOKEN_MAP, looked up with exact case, go through putHeader; the rest go
        // into the raw map.
        incoming.forEach((name, value) -> {
            AgentRequestHeader header = AgentRequestHeader.TOKEN_MAP.get(name);
            if (header != null) message.putHeader(header, value);
            else message.putUnrecognizedHeader(name, value);
        });
        assertEquals(34, message.getContentLength());
        assertEquals(9, message.getAgentVersion());
        assertTrue(message.isEnabled() && message.isReportOnly());
        assertEquals(Long.valueOf(77), message.getAgentOid());
        // System.out is swapped for a buffer only around the getter call and restored in finally,
        // so a failed assertion still leaves the console in place for later tests.
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(console, true));
        try {
            // The value high is not an integer, so the getter returns 0 and logs a warning instead
            // of throwing.
            assertEquals(0, message.getOptimizationLevel());
        } finally {
            System.setOut(out);
        }
        // through SLF4J's java.util.logging provider to the console handler that MoboLogger installs
        assertTrue(console.toString(), console.toString().contains("model.CommonControlMessage OPTIMIZATION_LEVEL contains illegal integer value=high"));
        // X-Trace was the only name without a constant, so it is the only raw entry. Recognised
        // headers print with enum name and parsed value, such as CONTENT_LENGTH=34 after trimming.
        assertEquals(Map.of("X-Trace", "abc"), message.getUnrecognizedHeaders());
        assertTrue(message.recognizedHeadersToString().contains(" (CONTENT_LENGTH=34)"));
        // putUnrecognizedHeader refuses a name that TOKEN_MAP knows with IllegalArgumentException.
        // The AssertionError is not caught below, so reaching it fails the test.
        try {
            message.putUnrecognizedHeader("Content-Type", "text/xml");
            throw new AssertionError("a known header went into the raw map");
        } catch (IllegalArgumentException expected) {
            // known headers go through putHeader
        }
        // messageClasses maps a method name to its payload class. Stats posts carry
        // DomainStatisticResult, group-GUID checks carry a plain String, and an unknown name gives
        // null.
        assertEquals(DomainStatisticResult.class, ClientControlMessage.messageClasses.get(ClientControlMessage.METHOD_POST_STATS));
        assertEquals(String.class, ClientControlMessage.messageClasses.get(ClientControlMessage.METHOD_VERIFY_GROUP_GUID));
        assertNull(ClientControlMessage.messageClasses.get("noSuchMethod"));
    }

    @Test
    public void logsEventsThatCompareByContentAndSurviveSerialisation() throws Exception {
        MoboLoggingEventMessage first = MoboLoggingEventMessage.create("guid", new MoboLoggingEvent("disk full", 2, "Store", "main"));
        first.setServerDateTimeMillis(1L);
        MoboLoggingEventMessage second = MoboLoggingEventMessage.create("guid", new MoboLoggingEvent("disk full", 2, "Store", "main"));
        // Only first had its server time set to 1, yet equals and hashCode still match, because
        // they compare the event and ignore that time.
        assertNotEquals(first.getServerDateTimeMillis(), second.getServerDateTimeMillis());
        assertEquals(first, second);
        assertEquals(first.hashCode(), second.hashCode());
        // An event that differs only in level, 3 instead of 2, makes the messages unequal.
        assertNotEquals(first, MoboLoggingEventMessage.create("guid", new MoboLoggingEvent("disk full", 3, "Store", "main")));
        MoboLoggingEventMessage copy = roundTrip(second);
        assertEquals(second, copy);
        // Serialisation keeps the server time even though equals ignores it, so the time is
        // checked on its own.
        assertEquals(second.getServerDateTimeMillis(), copy.getServerDateTimeMillis());
        assertEquals("logEvent", copy.getMessageType());
        // create rejects a null event with IllegalArgumentException; the AssertionError escapes
        // the catch and fails the test.
        try {
            MoboLoggingEventMessage.create("guid", null);
            throw new AssertionError("a message without an event");
        } catch (IllegalArgumentException expected) {
            // the event is required
        }
    }

    @Test
    public void snapshotsTheSystemAndPrintsIt() throws Exception {
        MoboSystemInfo info = new MoboSystemInfo();
        info.setAgentGuid("agent-1");
        info.setLicenseInfo(Map.of("plan", "annual"));
        // The second account has no app type and no sync status, which the dump prints as null and
        // N/A instead of throwing.
        info.setAccounts(new Account[] { new Account("https://a.example/", 2048, "mail", true, new CrawlStatus("OK")),
                new Account("https://b.example/", 0, null, false, null) });
        info.setPreferences(new Preferences(true));
        info.setOdbSize(99);
        // The dump comes from a serialised copy, so the accounts, preferences and licence map must
        // all survive serialisation.
        String dump = roundTrip(info).dumpInfo();
        assertTrue(dump.startsWith("Agent Guid: agent-1\nOwner Guid: null\n"));
        assertTrue(dump.contains("License Info: \n plan: annual\n"));
        assertTrue(dump.contains("- Url: https://a.example/\n  Cache Size: 2048\n  App Type: mail\n  Auth Required: true\n  Last Sync Status: OK\n"));
        assertTrue(dump.contains("- Url: https://b.example/\n  Cache Size: 0\n  App Type: null\n  Auth Required: false\n  Last Sync Status: N/A\n"));
        assertTrue(dump.endsWith("\nCache encrypted: true\n\nODB File Size: 99\n"));
        // With no licence info set, that section prints a single N/A entry.
        assertTrue(new MoboSystemInfo().dumpInfo().contains("License Info: \n- N/A\n"));
    }

    @Test
    public void resultsReportTheirTypeAndServerTimeAndComeBackFromJsonAndSerialisation() throws Exception {
        NetworkAccessPointResult points = new NetworkAccessPointResult();
        points.setNetworkAccessPointList(List.of(accessPoint("ap-1"), accessPoint("ap-2")));
        MoboManagerResult manager = new MoboManagerResult();
        // One key with a null usage is enough to test that an AccountStat key survives JSON as its
        // name.
        manager.setAccountUsageResultMap(Collections.singletonMap(new AccountStat("alice"), null));
        // Each result is paired by index with the type string it must report.
        Message[] results = { new DomainStatisticResult(), points, manager };
        String[] types = { "domainStatistics", "networkAccessPoint", "mobo" };
        ObjectMapper mapper = new ObjectMapper();
        for (int i = 0; i < results.length; i++) {
            assertEquals(types[i], results[i].getMessageType());
            assertFalse(results[i].isRealTime());
            // The times 1000, 1001 and 1002 tell the copies apart.
            results[i].setServerDateTimeMillis(1000L + i);
            assertEquals(Long.valueOf(1000L + i), roundTrip(results[i]).getServerDateTimeMillis());
            // messageType must appear in the JSON even though Message ignores it, because getters
            // are allowed; it is skipped when read back.
            String json = mapper.writeValueAsString(results[i]);
            assertTrue(json, json.contains("\"messageType\":\"" + types[i] + "\""));
            // Writing, reading and writing again must give identical JSON, so any field lost or
            // changed on the way back fails the test.
            assertEquals(json, mapper.writeValueAsString(mapper.readValue(json, results[i].getClass())));
        }
        // The key is written as its name alice and rebuilt through the AccountStat constructor,
        // and equality by name makes the key sets match.
        assertEquals(Set.of(new AccountStat("alice")),
                mapper.readValue(mapper.writeValueAsString(manager), MoboManagerResult.class).getAccountUsageResultMap().keySet());
        // The list keeps its order through serialisation, so index 1 is still ap-2.
        assertEquals("ap-2", roundTrip(points).getNetworkAccessPointList().get(1).getNetworkAccessPointId());
        // A new result starts with an empty list rather than null.
        assertTrue(new DomainStatisticResult().getDomainStatisticList().isEmpty());
        assertTrue(new MoboManagerResult().getStatisticResultList().isEmpty());
    }
}
