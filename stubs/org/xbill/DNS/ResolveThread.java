/*
 * Stands in for the modified dnsjava's ResolveThread (that fork is not served), written from its
 * callers; dnsjava 2.1.7 serves the rest of the package.
 */
package org.xbill.DNS;

/**
 * Sends one query and reports the answer, or the exception, to the listener under the query's id.
 */
public class ResolveThread implements Runnable {
    private final SimpleResolver resolver;
    private final Message query;
    private final Object id;
    private final ResolverListener listener;

    public ResolveThread(SimpleResolver resolver, Message query, Object id, ResolverListener listener) {
        this.resolver = resolver;
        this.query = query;
        this.id = id;
        this.listener = listener;
    }

    @Override
    public void run() {
        Message response;
        try {
            response = resolver.send(query);
        } catch (Exception e) {
            listener.handleException(id, e);
            return;
        }
        listener.receiveMessage(id, response);
    }
}
