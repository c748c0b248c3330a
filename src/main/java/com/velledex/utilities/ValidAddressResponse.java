/*
 * Holds the IPv4 address and any IPv6 addresses found for one connection type, and reports which
 * of them count as usable. A single static flag, shared by every instance, can hide IPv6, but only
 * in responses that also hold an IPv4 address. getIp6Address, hasIp6Address, hasValidAddress,
 * getAllAddresses and the IPv6 part of toString all pass through that check, while getIp6Addresses
 * returns the stored array. Addresses are filled in after construction through setIp4Address and
 * addIp6Addresses, and the latter merges new IPv6 addresses without repeats.
 */
package com.velledex.utilities;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.apache.commons.ArrayUtils;
import com.velledex.apache.commons.EqualsBuilder;
import com.velledex.apache.commons.HashCodeBuilder;
import com.velledex.utilities.logging.MoboLogger;

import java.net.Inet6Address;
import java.net.InetAddress;

import org.slf4j.Logger;

/**
 * Class contains valid address(es) information.  Note: Before using any getter make sure there is a valid IP address.
 *
 */
public class ValidAddressResponse {
    /**
     * Callback interface implemented by a connection in order to retrieve the currently valid address (if any) for that
     * connection.
     */
    public interface ValidAddressForConnectionType {
        /**
         * Returns the response for the given type; per the class note, callers check
         * hasValidAddress before reading its getters.
         */
        ValidAddressResponse getValidAddress(ConnectionType connectionType);
    }

    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(ValidAddressResponse.class.getSimpleName());

    /**
     * Fixed at construction and part of equals, hashCode and toString.
     */
    private final ConnectionType connectionType;
    		
    private InetAddress ip4Address = null;
    private Inet6Address []ip6Addresses = null;
    /**
     * Static, so one value applies to every instance. It is read on each check rather than
     * captured, so changing it changes what existing responses report.
     */
    private static boolean isIpv6Disabled = false;

    public ValidAddressResponse (final ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public ConnectionType getConnectionType(){
        return this.connectionType;
    }

    public InetAddress getIp4Address() {
        return this.ip4Address;
    }

    public void setIp4Address(InetAddress ipAddress) {
        this.ip4Address = ipAddress;
    }

    public boolean hasIp4Address() {
        return this.ip4Address != null;
    }

    /**
     * Can be false even after IPv6 addresses were added, when IPv6 is disabled and an IPv4 address
     * is present.
     */
    public boolean hasIp6Address() {
        return getIp6Address() != null;
    }

    /**
     *  Returns the primary ipv6 address for the associated interface.
     *  Returns null if device does not have any valid ipv6 addresses.
     */
    public Inet6Address getIp6Address() {
        // Example: with the flag set and an IPv4 address held, this returns null even for a
        // non-empty array. With the flag set but no IPv4 address, the first IPv6 address is still
        // returned. An empty array also gives null.
        if (isIpv6Allowed() && this.ip6Addresses != null && ip6Addresses.length > 0) {
            //return the first entry
            return this.ip6Addresses[0];
        } else {
            return null;
        }
    }

    public boolean hasValidAddress() {
        return hasIp4Address() || hasIp6Address();
    }

    /** Returns all ipv6 addresses for this connection or null if none were added.
     */
    public Inet6Address []getIp6Addresses() {
        return this.ip6Addresses;
    }

    /**
     * The first call keeps the given array as the stored one. Later calls append each address
     * whose host-address text differs, ignoring case, from every address already held. Because the
     * stored array grows inside the loop, repeats within a later array also collapse to one entry.
     */
    public void addIp6Addresses(final Inet6Address []ip6AddressesParam) {
        if (this.ip6Addresses != null) {
            for (Inet6Address inet6Address : ip6AddressesParam) {
                boolean duplicate = false;
                for (Inet6Address address : this.ip6Addresses) {
                    if (address.getHostAddress().equalsIgnoreCase(inet6Address.getHostAddress())) {
                        duplicate = true;
                        break;
                    }
                }

                if (!duplicate) {
                    // Appending at the end leaves index 0, the primary address getIp6Address
                    // returns, unchanged.
                    this.ip6Addresses = ArrayUtils.add(this.ip6Addresses, inet6Address);
                }
            }
        } else {
            this.ip6Addresses = ip6AddressesParam;
        }
    }

    /**
     * Example: an IPv4 address plus two allowed IPv6 addresses gives three strings, with IPv4 at 0
     * and IPv6 at 1 and 2. When IPv6 is hidden, the result holds only the IPv4 string. With
     * nothing set, it is an empty array.
     */
    public String []getAllAddresses() {
        final String []addressesAsString;

        final boolean hasIp4Address = hasIp4Address();
        // Offset where IPv6 entries start: 1 when slot 0 holds the IPv4 address, else 0.
        int i = (hasIp4Address ? 1 : 0);

        if (hasIp6Address()) {
            addressesAsString =  new String[i + this.ip6Addresses.length];
        } else {
            addressesAsString =  new String[i];
        }

        if (hasIp4Address) {
            addressesAsString[0] = this.ip4Address.getHostAddress();
        }

        if (hasIp6Address()) {
            for (int j=0; j < this.ip6Addresses.length; j++) {
                addressesAsString[i+j] = this.ip6Addresses[j].getHostAddress();
            }
        }

        return addressesAsString;
    }

    @Override
    public String toString() {
        final StringBuilder asString = new StringBuilder();

        asString.append("connType=");
        asString.append(this.connectionType);
        asString.append(" ipv4Addr=");
        asString.append(this.ip4Address);
        asString.append(" isIpv6Disabled=");
        asString.append(isIpv6Disabled);

        if (hasIp6Address()) {
            asString.append (" ipv6Addr=");

            for (InetAddress inetAddress : this.ip6Addresses) {
                asString.append(inetAddress +" ");
            }
        }

        return asString.toString();
    }

    @Override
    public int hashCode() {

        // The static flag is included, so changing it changes the hash code of every instance.
        return new HashCodeBuilder().
                append(this.connectionType).
                append (this.ip4Address).
                append (this.ip6Addresses).
                append (isIpv6Disabled).
                hashCode();

    }

    @Override
    public boolean equals(final Object object) {

        final boolean result;

        if (object == null) {
            result = false;
        } else if (object == this) {
            result = true;
        } else if (object.getClass() != getClass()) {
            result = false;
        } else {
            final ValidAddressResponse validAddressResponse = (ValidAddressResponse)object;

            // Compares the stored IPv6 arrays, not the filtered view from getIp6Address. Two
            // responses can therefore be unequal while reporting the same usable addresses.
            result = new EqualsBuilder().
                    append (this.connectionType, validAddressResponse.connectionType).
                    append (this.ip4Address, validAddressResponse.ip4Address).
                    append (this.ip6Addresses, validAddressResponse.ip6Addresses).
                    append (isIpv6Disabled, isIpv6Disabled).isEquals();
        }

        return result;
    }
    
    private boolean isIpv6Allowed(){
    	// IPv6 is refused only when both hold: the flag is set and an IPv4 address exists. In
    	// every other case it is allowed.
    	return !(isIpv6Disabled && this.ip4Address != null);
    }
    
    public static void setIsIpv6Disabled(boolean isIpv6DisabledParam) {
        // Logs and assigns only on an actual change; repeating the current value does nothing.
        if (isIpv6Disabled != isIpv6DisabledParam) {

            LOGGER.info("isIpv6Disabled changed from {} to {}", isIpv6Disabled, isIpv6DisabledParam);

            isIpv6Disabled = isIpv6DisabledParam;
        }
    }

}
