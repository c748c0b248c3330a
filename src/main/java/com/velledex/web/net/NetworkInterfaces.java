/*
 * Sorts a fixed set of interface records (index, name, address family, address text) into wifi and
 * cellular groups by name prefix and answers which interface is active for a network type and
 * which addresses it has. The constructor copies the records and builds the per-type sorted arrays
 * once, so every query reads that map and nothing changes after construction. getActiveInterface
 * scans a group in name order and returns an interface index, preferring any valid IPv4 record
 * over IPv6. getInterfaceAddresses then gathers the parsed, valid addresses for that index, split
 * by family into an IpFamilyInetAddresses.
 */
package com.velledex.web.net;

import com.velledex.utilities.Platform;
import com.velledex.utilities.exceptions.InvalidInputException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public class NetworkInterfaces {

    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(NetworkInterfaces.class.getSimpleName());

    /**
     * Immutable record of one address on one interface, so an interface with both an IPv4 and an
     * IPv6 address appears as two records sharing index and name. equals and hashCode are not
     * overridden, so two records with equal fields stay separate entries in a HashSet.
     */
    public static class NetworkInterfaceInfo {
        /**
         * All three prefixes are matched against the lowercased name, so "EN5" lowercases to "en5"
         * and counts as wifi, as does any other name starting with "en".
         */
        public static final String WIFI_IF_PREFIX = "en"; // No "0", may not always be en0
        public static final String CELL_IF_PREFIX = "pdp";
        public static final String BRIDGE_IF_PREFIX = "bridge";

        /**
         * Orders by name ignoring case. Records with the same name, such as an IPv4 and an IPv6
         * record of one interface, keep the order in which they came out of the HashSet, which is
         * not fixed.
         */
        public static final Comparator<NetworkInterfaceInfo> INTERFACE_NAME_COMPARATOR = new Comparator<NetworkInterfaceInfo>() {
            @Override
            public int compare(NetworkInterfaceInfo o1, NetworkInterfaceInfo o2) {
                return String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName());
            }
        };

        private final int index;
        private final String name;
        private final int family;
        private final String interfaceAddr;

        public NetworkInterfaceInfo(int index, String name, int family,
                                    String interfaceAddr) {
            this.index = index;
            this.name = name;
            this.family = family;
            this.interfaceAddr = interfaceAddr;
        }

        public int getIndex() {
            return index;
        }

        public String getName() {
            return name;
        }

        public int getFamily() {
            return family;
        }

        public String getInterfaceAddress() {
            return interfaceAddr;
        }

        @Override
        public String toString() {
            return index + " | " + name + " | " + family + " | " +
                    interfaceAddr;
        }

        /**
         * Locale.ENGLISH keeps the lowercasing independent of the default locale, so prefix
         * matching behaves the same on every device.
         */
        public boolean isWifi() {
            return name.toLowerCase(Locale.ENGLISH).startsWith(WIFI_IF_PREFIX);
        }

        public boolean isCellular() {
            return name.toLowerCase(Locale.ENGLISH).startsWith(CELL_IF_PREFIX);
        }

        public boolean isBridge() {
            return name.toLowerCase(Locale.ENGLISH).startsWith(BRIDGE_IF_PREFIX);
        }

        /**
         * A record whose family is neither AF_INET nor AF_INET6 is neither IPv4 nor IPv6 and is
         * skipped by the lookups below.
         */
        public boolean isIpv4() {
            return family == InetHelper.AF_INET;
        }

        public boolean isIpv6() {
            return family == InetHelper.AF_INET6;
        }
    }

    /**
     * Mutable pair of address arrays, one per IP family. When filled by getInterfaceAddresses, a
     * family with no valid address holds a one-element array containing null, not an empty array.
     */
    public static class IpFamilyInetAddresses {
        private InetAddress[] ipv4Addresses;
        private InetAddress[] ipv6Addresses;

        public IpFamilyInetAddresses(InetAddress[] ipv4Addresses,
                                     InetAddress[] ipv6Addresses) {
            this.ipv4Addresses = ipv4Addresses;
            this.ipv6Addresses = ipv6Addresses;
        }

        public InetAddress[] getIpv4Addresses() {
            return ipv4Addresses;
        }

        public void setIpv4Addresses(InetAddress[] ipv4Addresses) {
            this.ipv4Addresses = ipv4Addresses;
        }

        public InetAddress[] getIpv6Addresses() {
            return ipv6Addresses;
        }

        public void setIpv6Addresses(InetAddress[] ipv6Addresses) {
            this.ipv6Addresses = ipv6Addresses;
        }
    }

    private final Set<NetworkInterfaceInfo> interfaces = new HashSet<NetworkInterfaceInfo>();
    /**
     * Filled once by sortInterfaces and keyed only by TYPE_WIFI and TYPE_CELL; any other network
     * type maps to null.
     */
    private final Map<Integer, NetworkInterfaceInfo[]> sortedInterfaces;

    public NetworkInterfaces(Set<NetworkInterfaceInfo> networkInterfaces) {
        // Must run before sortInterfaces, which reads this set. A null argument makes addAll throw
        // NullPointerException.
        this.interfaces.addAll(networkInterfaces);
        sortedInterfaces = sortInterfaces();
    }

    /**
     * Returns the interface index from the record, not a position in the array. An unknown network
     * type has no array, the helper then returns null, and this throws NotFoundException.
     */
    public int getActiveInterface(int networkType) throws NotFoundException {
        NetworkInterfaceInfo[] interfaceInfos = sortedInterfaces.get(networkType);

        Integer index = getActiveInterface(networkType, interfaceInfos);

        if (index == null) {
            throw new NotFoundException("Cannot find active interface for " + networkType);
        }

        return index;
    }

    /**
     * Keeps at most one IPv4 address but every valid IPv6 address of the given index. If
     * networkType has no group, both arrays come back as one-element arrays holding null.
     */
    public IpFamilyInetAddresses getInterfaceAddresses(int networkType, int index) {
        InetAddress[] ipv4Addresses = new InetAddress[1];
        InetAddress[] ipv6Addresses = new InetAddress[1];

        List<InetAddress> ipv4AddressList = new ArrayList<InetAddress>();
        List<InetAddress> ipv6AddressList = new ArrayList<InetAddress>();

        NetworkInterfaceInfo[] networkInterfaceInfos = sortedInterfaces.get(networkType);

        if (networkInterfaceInfos != null) {
            for (NetworkInterfaceInfo networkInterfaceInfo : networkInterfaceInfos) {
                if (networkInterfaceInfo.getIndex() == index) {

                    // Once one IPv4 address is kept, later IPv4 records of the same index fall
                    // through to the isIpv6 test, fail it, and are skipped.
                    if ((ipv4AddressList.size() == 0 && networkInterfaceInfo.isIpv4())) {
                        InetAddress ipv4Address = null;
                        try {
                            ipv4Address = InetHelper.getInetAddressFromIP(networkInterfaceInfo.getInterfaceAddress(), InetHelper.InetAddressType.IPv4);

                            // Addresses that fail to parse or fail validation are dropped
                            // silently, so the result can be empty for an index that does exist.
                            if (isValidAddress(networkType, ipv4Address)) {
                                ipv4AddressList.add(ipv4Address);
                            }
                        } catch (InvalidInputException ignore) {
                        }
                    } else if (networkInterfaceInfo.isIpv6()) {
                        InetAddress ipv6Address = null;
                        try {
                            ipv6Address = InetHelper.getInetAddressFromIP(networkInterfaceInfo.getInterfaceAddress(), InetHelper.InetAddressType.IPv6);

                            if (isValidAddress(networkType, ipv6Address)) {
                                ipv6AddressList.add(ipv6Address);
                            }
                        } catch (InvalidInputException ignore) {
                        }
                    }
                }
            }

            // The default null-holding arrays are replaced only when at least one address was
            // collected.
            if (ipv4AddressList.size() > 0) {
                ipv4Addresses = ipv4AddressList.toArray(new InetAddress[ipv4AddressList.size()]);
            }

            if (ipv6AddressList.size() > 0) {
                ipv6Addresses = ipv6AddressList.toArray(new InetAddress[ipv6AddressList.size()]);
            }
        }

        return new IpFamilyInetAddresses(ipv4Addresses, ipv6Addresses);
    }

    /**
     * Walks the group in name order. The first valid IPv4 record ends the search, and only the
     * first valid IPv6 index is remembered as a fallback. For [en0 IPv6 index 4, en1 IPv4 index
     * 5], index 4 is remembered, en1 then breaks the loop, and 5 is returned, so IPv4 wins even
     * across interfaces. If no record is valid, null is returned.
     */
    private Integer getActiveInterface(int networkType, NetworkInterfaceInfo[] interfaceInfos) {
        Integer index = null;
        Integer ipv6InterfaceIndex = null;
        if (interfaceInfos != null) {
            // Assumption: an interface only supports ONE address for IPv4, IPv6. Given that in a SINGLE interface, we cant
            // have more than one ipv4 address in real life (?). 
            for (NetworkInterfaceInfo interfaceInfo : interfaceInfos) {
                boolean isIpv6;
                if (interfaceInfo.isIpv4()) {
                    isIpv6 = false;
                } else if (interfaceInfo.isIpv6()) {
                    isIpv6 = true;
                } else {
                    // Records of any other family never count as active.
                    continue;
                }

                if (isValidAddress(networkType, interfaceInfo.getInterfaceAddress(), isIpv6)) {
                    // We should prefer IPv4 interfaces over IPv6 because of the dual-stack scenario
                    // i.e. prefer v4 over v6 on the same interface
                    if (ipv6InterfaceIndex == null && interfaceInfo.isIpv6()) {
                        ipv6InterfaceIndex = interfaceInfo.getIndex();
                    }

                    if (interfaceInfo.isIpv4()) {
                        // If we have IPv4, just return this one, there's no reason to keep looking.
                        // Otherwise continue in case we find IPv4
                        index = interfaceInfo.getIndex();
                        break;
                    }
                }
            }
        }
        return index != null ? index : ipv6InterfaceIndex;
    }

    /**
     * Only wifi and cellular types can ever validate. For any other type this returns false, so
     * that type never yields an active interface or an address.
     */
    private boolean isValidAddress(int networkType, InetAddress address) {
        // 0 is the wifi network type, 1 the mobile one
        if (networkType == InetHelper.TYPE_WIFI || networkType == InetHelper.TYPE_CELL) {
            return InetHelper.isValidInterfaceAddress(address, null, null);
        }
        return false;
    }

    /**
     * Parses the text with the family picked by isIpv6; a parse failure counts as invalid rather
     * than propagating.
     */
    private boolean isValidAddress(int networkType, String address, boolean isIpv6) {
        boolean isValid = false;
        try {
            isValid = isValidAddress(networkType, InetHelper.getInetAddressFromIP(address, isIpv6 ? InetHelper.InetAddressType.IPv6 : InetHelper.InetAddressType.IPv4));
        } catch (InvalidInputException ignore) {
        }

        return isValid;
    }

    /**
     * Cellular is tested first, then wifi, and the bridge test applies only to names matching
     * neither. A non-Mac bridge empties the wifi group but leaves cellular intact. Both keys are
     * always present, possibly with empty arrays.
     */
    private Map<Integer, NetworkInterfaceInfo[]> sortInterfaces() {
        final List<NetworkInterfaceInfo> wifi = new ArrayList<NetworkInterfaceInfo>();
        final List<NetworkInterfaceInfo> mobile = new ArrayList<NetworkInterfaceInfo>();
        boolean containsBridge = false;

        for (NetworkInterfaceInfo info : interfaces) {
            if (info.isCellular()) {
                mobile.add(info);
            } else if (info.isWifi()) {
                wifi.add(info);
            }
            // A bridge interface on anything other than a mac makes us
            // ignore all wifi interfaces.
            else if (info.isBridge() && !Platform.isOS(Platform.OS.MAC_ANY)) {
                containsBridge = true;
            }
        }

        if (containsBridge) {
            LOGGER.warn("Found bridge interface, ignoring wifi interfaces");
            wifi.clear();
        }

        // Converting to arrays before sorting gives each group a fixed name order for
        // getActiveInterface to scan.
        final NetworkInterfaceInfo[] wifiInterfaces = wifi.toArray(new NetworkInterfaceInfo[0]);
        final NetworkInterfaceInfo[] mobileInterfaces = mobile.toArray(new NetworkInterfaceInfo[0]);
        Arrays.sort(wifiInterfaces, NetworkInterfaceInfo.INTERFACE_NAME_COMPARATOR);
        Arrays.sort(mobileInterfaces, NetworkInterfaceInfo.INTERFACE_NAME_COMPARATOR);

        // Keyed by network type: 0 for wifi, 1 for mobile
        return new HashMap<Integer, NetworkInterfaceInfo[]>() {{
            put(InetHelper.TYPE_WIFI, wifiInterfaces);
            put(InetHelper.TYPE_CELL, mobileInterfaces);
        }};
    }
}
