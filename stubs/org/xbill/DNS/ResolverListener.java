/*
 * Stands in for the modified dnsjava's ResolverListener (that fork is not served), written from
 * its callers; dnsjava 2.1.7 serves the rest of the package.
 */
package org.xbill.DNS;

import java.util.EventListener;

/**
 * Receives the outcome of an asynchronous query, under the id that sendAsync returned.
 */
public interface ResolverListener extends EventListener {
    /** The query as built, before it is sent. */
    void messageCreated(Message query);

    void receiveMessage(Object id, Message response);

    void handleException(Object id, Exception e);
}
