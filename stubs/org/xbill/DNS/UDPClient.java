/*
 * Stands in for the modified dnsjava's UDPClient (that fork is not served), written from its
 * callers; dnsjava 2.1.7 serves the rest of the package.
 */
package org.xbill.DNS;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * One UDP exchange with a DNS server.
 */
public class UDPClient {
    /**
     * Sends data from local (any address and port when null) to remote and returns the reply, of
     * at most max bytes. The binder, when given, prepares the socket before it is bound.
     *
     * @throws SocketTimeoutException when no reply comes by endTime
     */
    public static byte[] sendrecv(SocketAddress local, SocketAddress remote, byte[] data, int max, long endTime,
                                  SocketBinder binder) throws IOException {
        try (DatagramSocket socket = new DatagramSocket(null)) {
            if (binder != null) binder.bindSocket(socket);
            if (!socket.isBound()) socket.bind(local);
            socket.connect(remote);
            socket.send(new DatagramPacket(data, data.length));
            long wait = endTime - System.currentTimeMillis();
            if (wait <= 0) throw new SocketTimeoutException("DNS query timed out");
            socket.setSoTimeout((int) Math.min(wait, Integer.MAX_VALUE));
            DatagramPacket reply = new DatagramPacket(new byte[max], max);
            socket.receive(reply);
            return Arrays.copyOf(reply.getData(), reply.getLength());
        }
    }
}
