/*
 * Hands out DNS queries chosen by a probe type, protocol and addresses, and takes them back
 * through releaseProbe; the int constants name the values passed as probeType.
 */
package com.velledex.web.net;

import com.velledex.utilities.exceptions.NotFoundException;

import java.net.InetSocketAddress;

public interface DNSProbeProviderAPI {
	int PROBE_TYPE_HEARTBEAT = 0;

	int PROBE_TYPE_PROXY_A = 1;

	int PROBE_TYPE_PROXY_AAAA = 2;

	int PROBE_TYPE_PROXY_PROBE_A = 3;

	int PROBE_TYPE_PROXY_PROBE_AAAA = 4;

	DNSQueryAPI getDnsProbe(int probeType, InetHelper.DnsProtocol protocol, InetSocketAddress localAddr,
			InetSocketAddress remoteAddr, String hostname, DNSQueryAPI.DNSQueryListenerAPI listener)
			throws NotFoundException;

	void releaseProbe(int probeType, InetHelper.DnsProtocol protocol, InetSocketAddress addr);
}
