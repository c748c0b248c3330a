/*
 * Declares network services: IP address-family support checks, a DNS socket binder, host lookup
 * into an address array, and default DNS server addresses.
 */
package com.velledex.web.net;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

import org.xbill.DNS.SocketBinder;

public interface NetworkAPI {

    boolean isAddressFamilySupported(boolean isIPv6);

    SocketBinder getSocketBinder();

    InetAddress[] getAllByName(String host) throws IOException;

    List<String> getDefaultDnsAddresses();

}
