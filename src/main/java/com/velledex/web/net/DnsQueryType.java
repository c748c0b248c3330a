package com.velledex.web.net;

/**
 * Type of a DNS record, as InetHelper reports names found in a DNS message.
 */
public enum DnsQueryType {
    A, AAAA, HTTPS, OTHER
}
