package com.velledex.web.net;

import com.velledex.utilities.DebugHelper;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.OPTRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.ResolveThread;
import org.xbill.DNS.ResolverListener;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.SocketBinder;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.UDPClient;

/**
 * SimpleResolver extended to use SocketBinder.
 *
 */
public class MoboResolver extends SimpleResolver {
    private SocketBinder socketBinder;
    private WorkQueue workQueue;

    public MoboResolver() throws UnknownHostException {
        super();
    }

    public MoboResolver(String hostname) throws UnknownHostException {
        super(hostname);
        // In debug builds the hostname must be an IP literal; release builds skip this check.
        DebugHelper.assertTrue(!DebugHelper.isDebug() || InetHelper.isIpAddress(hostname));
    }

    /**
     * Handed to UDPClient on every UDP exchange; it stays null until set and is passed through as
     * is.
     */
    public void setSocketBinder(SocketBinder sb) {
        socketBinder = sb;
    }

    public void setWorkQueue(WorkQueue workQueue) {
        this.workQueue = workQueue;
    }

    @Override
    public Object sendAsync(final Message query, final ResolverListener listener) {
        // Fall back on dnsjava behavior if we don't have a work queue.
        if (workQueue == null) return super.sendAsync(query, listener);
        // The id is returned to the caller and passed to the listener, so responses can be matched
        // to queries.
        final Integer id;
        // Guards the increment against concurrent sendAsync calls on this instance.
        synchronized (this) {
            id = uniqueID++;
        }
        // ResolveThread runs the blocking send on whatever thread the work queue picks, then
        // reports the result to the listener under this id.
        workQueue.submit(new ResolveThread(this, query, id, listener));
        return id;
    }

    @Override
    protected byte[] udpclientSendrecv(byte[] q, int max, long endTime) throws IOException {
        // Routes UDP queries through the socket binder so each socket can be tied to a chosen
        // interface.
        return UDPClient.sendrecv(localAddress, address, q, max, endTime, socketBinder);
    }

    /**
     * Async resolve the address.
     *
     * @param name the name
     * @param type the type
     * @param opt optional opt records
     * @param rl the ResolverListener callback
     * @return the ID returned from sendAsync()
     */
    public int resolveAddressAsync(String name, int type, OPTRecord opt, ResolverListener rl)
            throws TextParseException {
        // Resolving against the root makes relative names absolute: "example.com" becomes
        // "example.com.".
        return resolveAddressAsync(Name.fromString(name, Name.root), type, opt, rl);
    }

    /**
     * Async resolve the address.
     *
     * @param name the Name
     * @param type the type
     * @param opt optional opt records
     * @param rl the ResolverListener callback
     * @return the ID returned from sendAsync()
     */
    public int resolveAddressAsync(Name name, int type, OPTRecord opt, ResolverListener rl) {
        // The query always uses class IN; type is any DNS record type code.
        Message msg = Message.newQuery(Record.newRecord(name, type, DClass.IN));
        if(opt != null) {
            msg.addRecord(opt, Section.ADDITIONAL);
        }
        // The listener sees the exact message before it is sent, on the caller's thread.
        rl.messageCreated(msg);
        // The work-queue path returns an Integer; the fallback path must also return one, or this
        // cast throws ClassCastException.
        return (Integer) sendAsync(msg, rl);
    }

    /**
     * Extract the A records out of a Message.
     * @param m the Message
     * @return List of A records
     */
    public static List<ARecord> extractARecords(Message m) {
        // Never returns null: a null message or an empty answer gives an empty list.
        List<ARecord> aRecords = new ArrayList<ARecord>();

        if (m != null) {
            // Only the ANSWER section is read; CNAME and other record types are skipped, so an
            // aliased name contributes just its A records.
            Record[] records = m.getSectionArray(Section.ANSWER);
            if(records.length > 0) {
                for (Record record : records) {
                    if (record instanceof ARecord)
                        aRecords.add((ARecord) record);
                }
            }
        }

        return aRecords;
    }

    /**
     * Extract the AAAA records out of a Message.
     * @param m the Message
     * @return List of AAAA records
     */
    public static List<AAAARecord> extractAAAARecords(Message m) {
        // Same contract as extractARecords, for AAAA records.
        List<AAAARecord> aaaaRecords = new ArrayList<AAAARecord>();

        if (m != null) {
            Record[] records = m.getSectionArray(Section.ANSWER);
            if(records.length > 0) {
                for (Record record : records) {
                    if (record instanceof AAAARecord)
                        aaaaRecords.add((AAAARecord) record);
                }
            }
        }

        return aaaaRecords;
    }

    /**
     * Work Queue interface (subset of java.util.concurrent.Executor). This is
     * used (when passed to MoboResolver) to run the processing of
     * asynchronous requests to DNS servers.
     *
     */
    public interface WorkQueue {
        /**
         * Submit a work unit to this Work Queue.
         * @param r the work unit to run
         */
        public void submit(Runnable r);
    }
}
