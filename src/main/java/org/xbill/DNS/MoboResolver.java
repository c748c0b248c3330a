package org.xbill.DNS;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 * A SimpleResolver that can bind its UDP sockets through a SocketBinder and
 * run asynchronous queries on a WorkQueue.
 */
public class MoboResolver extends SimpleResolver {
    public static interface WorkQueue {
        public void submit(Runnable r);
    }
    private SocketBinder socketBinder;
    private WorkQueue workQueue;

    /**
     * Creates a MoboResolver for the given server, with the timeout given in milliseconds.
     */
    public static MoboResolver makeResolver(String serverName,
                                            SocketBinder socketBinder,
                                            WorkQueue workQueue,
                                            long deadline) throws UnknownHostException {
        MoboResolver resolver = new MoboResolver(serverName);
        if (socketBinder != null)
            resolver.setSocketBinder(socketBinder);
        // A null queue is stored as is; sendAsync then uses the default asynchronous handling.
        resolver.setWorkQueue(workQueue);
        // The deadline is in milliseconds: 2500 gives 2 seconds and 500 milliseconds.
        resolver.setTimeout((int) (deadline / 1000), (int) (deadline % 1000));
        return resolver;
    }

    public MoboResolver(String serverName) throws UnknownHostException {
	super(serverName);
    }

    public MoboResolver() throws UnknownHostException {
	super();
    }

    public void setSocketBinder(SocketBinder sb) {
        this.socketBinder = sb;
    }

    public void setWorkQueue(WorkQueue wq) {
        this.workQueue = wq;
    }

    public Object sendAsync(Message query, ResolverListener listener) {
        // Without a work queue, fall back to the default asynchronous handling.
        if (workQueue == null)
            return super.sendAsync(query, listener);

        Integer id;
        synchronized(this) {
            // The id is taken and incremented under a lock so concurrent calls each get their own;
            // it is returned as the query handle.
            id = uniqueID++;
        }
        workQueue.submit(new ResolveThread(this, query, id, listener));
        return id;
    }

    protected byte[] udpclientSendrecv(byte []query, int max, long endTime)
	throws IOException {
	// socketBinder stays null unless one was set.
	return UDPClient.sendrecv(localAddress, address, query, max,
				  endTime, socketBinder);
    }
}
