package com.velledex.net;

import org.apache.commons.validator.routines.InetAddressValidator;

import java.net.UnknownHostException;

/**
 * A CIDR block, an IP literal with a prefix length, such as 192.0.2.0/24 or 2001:db8::/32.
 */
public class CIDRUtils {
    /**
     * @throws UnknownHostException unless cidr is an IPv4 literal with a prefix of 0 to 32, or an
     *         IPv6 literal with a prefix of 0 to 128. No name is looked up.
     */
    public CIDRUtils(String cidr) throws UnknownHostException {
        String[] parts = cidr.split("/", -1);
        InetAddressValidator validator = InetAddressValidator.getInstance();
        int maxPrefix = parts.length != 2 ? -1
                : validator.isValidInet4Address(parts[0]) ? 32 : validator.isValidInet6Address(parts[0]) ? 128 : -1;
        if (maxPrefix < 0 || !parts[1].matches("\\d{1,3}") || Integer.parseInt(parts[1]) > maxPrefix) {
            throw new UnknownHostException("Not a CIDR block: " + cidr);
        }
    }
}
