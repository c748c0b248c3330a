package com.velledex.web.net;

import com.velledex.utilities.DispatchHelperAPI;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import org.xbill.DNS.Message;

public interface DNSQueryAPI {
	/**
	 * Callbacks for the stages of one query, from message creation to reply. onResponse receives
	 * the reply as a ByteBuffer.
	 */
	interface DNSQueryListenerAPI {
		void onQueryCreated(Message queryMsg);
		void onDestinationAddressSet(InetSocketAddress destinationAddr);
		void onQuerySent();
		void onTimeout();
		void onError();
		void onTimeoutTaskScheduled(DispatchHelperAPI.DispatchTaskAPI dnsTimeoutTask, int timeoutMs);
		void onResponse(ByteBuffer data);
	}

	/**
	 * Releases resources
	 */
	void release();

	/**
	 * Setup and send the DNS Query
	 * @param queryCode RequestCode: Type of query - A, AAAA, etc
	 * @param hostname Name to resolve
	 * @param timeout Maximum time to wait
	 */
	void queryAsync(int queryCode, String hostname, int timeout);

	InetSocketAddress getDestinationAddress();

	boolean isStopped();
}
