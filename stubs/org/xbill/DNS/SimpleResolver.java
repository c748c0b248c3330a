/*
 * Stands in for the modified dnsjava's SimpleResolver (that fork is not served), written from its
 * callers; dnsjava 2.1.7 serves the rest of the package.
 */
package org.xbill.DNS;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * Sends queries to one DNS server: over UDP, and again over TCP when the UDP reply is truncated.
 */
public class SimpleResolver {
    private static final int DNS_PORT = 53;
    private static final int MIN_UDP_SIZE = 512;

    /** The server. */
    protected InetSocketAddress address;
    /** The local address queries are sent from; null for any. */
    protected InetSocketAddress localAddress;
    /** The id of the next asynchronous query. */
    protected int uniqueID;

    private long timeoutMillis = 10 * 1000;

    /** A resolver for the system's first configured DNS server. */
    public SimpleResolver() throws UnknownHostException {
        this(ResolverConfig.getCurrentConfig().server());
    }

    public SimpleResolver(String hostname) throws UnknownHostException {
        address = new InetSocketAddress(InetAddress.getByName(hostname), DNS_PORT);
    }

    public void setPort(int port) {
        address = new InetSocketAddress(address.getAddress(), port);
    }

    /** Sets how long a query may take, in seconds and milliseconds. */
    public void setTimeout(int secs, int msecs) {
        timeoutMillis = secs * 1000L + msecs;
    }

    /**
     * Sends the query and waits for the answer.
     *
     * @throws IOException when no valid answer with the query's id comes in time
     */
    public Message send(Message query) throws IOException {
        byte[] request = query.toWire();
        OPTRecord opt = query.getOPT();
        int max = opt == null ? MIN_UDP_SIZE : Math.max(MIN_UDP_SIZE, opt.getPayloadSize());
        long endTime = System.currentTimeMillis() + timeoutMillis;
        byte[] reply = udpclientSendrecv(request, max, endTime);
        if (new Header(reply).getFlag(Flags.TC)) {
            reply = TCPClient.sendrecv(localAddress, address, request, endTime);
        }
        Message response = new Message(reply);
        if (response.getHeader().getID() != query.getHeader().getID()) {
            throw new WireParseException("Answer id " + response.getHeader().getID() + " for query id "
                    + query.getHeader().getID());
        }
        return response;
    }

    /**
     * Sends the query on a thread of its own and reports to the listener.
     *
     * @return the Integer id under which the listener hears of the query
     */
    public Object sendAsync(Message query, ResolverListener listener) {
        Integer id;
        synchronized (this) {
            id = uniqueID++;
        }
        Thread thread = new Thread(new ResolveThread(this, query, id, listener), "SimpleResolver-" + id);
        thread.setDaemon(true);
        thread.start();
        return id;
    }

    /** One UDP exchange with the server. */
    protected byte[] udpclientSendrecv(byte[] query, int max, long endTime) throws IOException {
        return UDPClient.sendrecv(localAddress, address, query, max, endTime, null);
    }
}
