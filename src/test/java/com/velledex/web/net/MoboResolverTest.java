/*
 * Runs two asynchronous DNS resolvers against a local UDP responder that answers each query it can
 * parse with an A record for 192.0.2.7. One is the package's MoboResolver, driven through an
 * optional work queue and a socket-binder hook. The other is dnsjava's org.xbill.DNS.MoboResolver,
 * built by makeResolver. A shared Listener records the created query, the id of each callback and
 * the first outcome, message or exception, in a future that tests wait on for up to five seconds.
 * A second socket that never replies drives the timeout path.
 */
package com.velledex.web.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.velledex.utilities.LibrarySetup;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.ResolverListener;
import org.xbill.DNS.Type;

public class MoboResolverTest {
    /** Answers each A query with 192.0.2.7 for the name asked. */
    private static DatagramSocket responder;
    /**
     * A single-threaded executor shared by both tests as the resolvers' work queue. Its default
     * thread names start with pool-, which one test checks.
     */
    private static final ExecutorService QUEUE = Executors.newSingleThreadExecutor();

    @BeforeClass
    public static void setUp() throws Exception {
        LibrarySetup.init();
        // Port 0 lets the system choose a free loopback port, which the tests read back with
        // getLocalPort.
        responder = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            // One 512-byte buffer is reused, and copyOf trims each datagram to its received length
            // before parsing.
            byte[] buffer = new byte[512];
            while (!responder.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    responder.receive(packet);
                    Message query = new Message(java.util.Arrays.copyOf(buffer, packet.getLength()));
                    // The reply echoes the question's name without the trailing dot and the
                    // query's ID, so the resolver can match it to its request.
                    byte[] reply = InetHelper.createDnsResponse(query.getQuestion().getName().toString(true),
                            InetAddress.getByName("192.0.2.7"), query.getHeader().getID(), Rcode.NOERROR, Flags.QR, DClass.IN, 60).toWire();
                    responder.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                } catch (Exception e) {
                    // closed, or not a query
                }
            }
        });
        // A daemon thread, so the blocking receive loop does not keep the JVM running once the
        // tests end.
        thread.setDaemon(true);
        thread.start();
    }

    @AfterClass
    public static void tearDown() {
        // Closing the socket makes the blocked receive throw, and the loop then exits because
        // isClosed is true.
        responder.close();
    }

    /** Completes with the answer, or the exception, under the id it was sent with. */
    static class Listener implements ResolverListener {
        /**
         * complete keeps only the first outcome, while ids records the id of every callback.
         */
        final CompletableFuture<Object> outcome = new CompletableFuture<>();
        final List<Object> ids = new ArrayList<>();
        /**
         * The query the resolver built, kept so its header ID can be compared with the answer's.
         */
        Message created;

        @Override
        public void messageCreated(Message query) {
            created = query;
        }

        @Override
        public void receiveMessage(Object id, Message response) {
            ids.add(id);
            outcome.complete(response);
        }

        @Override
        public void handleException(Object id, Exception e) {
            ids.add(id);
            outcome.complete(e);
        }
    }

    @Test
    public void resolvesOnTheWorkQueueThroughTheSocketBinder() throws Exception {
        List<String> bound = new ArrayList<>();
        MoboResolver resolver = new MoboResolver("127.0.0.1");
        resolver.setPort(responder.getLocalPort());
        // Resolution work runs on the shared executor's thread instead of the caller's thread.
        resolver.setWorkQueue(QUEUE::execute);
        // Records the name of the thread that binds the socket. The later pool- check shows that
        // binding happens on the queue.
        resolver.setSocketBinder(socket -> bound.add(Thread.currentThread().getName()));
        Listener listener = new Listener();
        // The returned int must be the id the listener later receives. The OPT record is created
        // with 1232.
        int id = resolver.resolveAddressAsync("example.com", Type.A, InetHelper.createOptionRecord(1232), listener);
        Message answer = (Message) listener.outcome.get(5, TimeUnit.SECONDS);
        // Exactly one callback arrived, and it carried the returned id.
        assertEquals(List.of(id), listener.ids);
        assertEquals(listener.created.getHeader().getID(), answer.getHeader().getID());
        assertEquals("192.0.2.7", MoboResolver.extractARecords(answer).get(0).getAddress().getHostAddress());
        // The responder sends only an A record, so no AAAA records are extracted.
        assertTrue(MoboResolver.extractAAAARecords(answer).isEmpty());
        assertEquals(1, bound.size());
        assertTrue(bound.get(0).startsWith("pool-"));

        // Without setWorkQueue or setSocketBinder, and with a null option record, resolution still
        // completes.
        MoboResolver withoutQueue = new MoboResolver("127.0.0.1");
        withoutQueue.setPort(responder.getLocalPort());
        Listener direct = new Listener();
        withoutQueue.resolveAddressAsync("example.org", Type.A, null, direct);
        assertTrue(direct.outcome.get(5, TimeUnit.SECONDS) instanceof Message);
    }

    @Test
    public void theDnsjavaMoboResolverAnswersAndTimesOut() throws Exception {
        List<DatagramSocket> bound = new ArrayList<>();
        // bound::add collects each socket that the resolver hands to its socket callback.
        org.xbill.DNS.MoboResolver resolver = org.xbill.DNS.MoboResolver.makeResolver("127.0.0.1", bound::add, QUEUE::execute, 900);
        resolver.setPort(responder.getLocalPort());
        Listener listener = new Listener();
        Object id = resolver.sendAsync(InetHelper.createNewQuery("example.net", Type.A), listener);
        Message answer = (Message) listener.outcome.get(5, TimeUnit.SECONDS);
        // assertSame checks that the listener got the identical id object sendAsync returned, not
        // merely an equal one.
        assertSame(id, listener.ids.get(0));
        assertEquals("192.0.2.7", InetHelper.getDnsAnswerIp(answer));
        // One query led to exactly one socket being handed to the callback.
        assertEquals(1, bound.size());

        // Bound but never read, so the query sent to it gets no reply.
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // A null socket callback is accepted.
            org.xbill.DNS.MoboResolver unanswered = org.xbill.DNS.MoboResolver.makeResolver("127.0.0.1", null, QUEUE::execute, 1000);
            unanswered.setPort(silent.getLocalPort());
            Listener waiting = new Listener();
            unanswered.sendAsync(InetHelper.createNewQuery("example.net", Type.A), waiting);
            // With no reply, handleException receives a SocketTimeoutException within the
            // five-second wait.
            assertTrue(waiting.outcome.get(5, TimeUnit.SECONDS) instanceof SocketTimeoutException);
        }
    }
}
