/*
 * Stands in for the class that a modified dnsjava added (that fork is not served), written from
 * its callers; dnsjava 2.1.7 serves the rest of the package.
 */
package org.xbill.DNS;

import java.io.IOException;
import java.net.DatagramSocket;

/**
 * Prepares each new UDP socket of a query, before it is bound, for example to tie it to a network.
 */
public interface SocketBinder {
    void bindSocket(DatagramSocket socket) throws IOException;
}
