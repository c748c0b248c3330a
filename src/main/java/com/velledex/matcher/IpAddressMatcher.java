package com.velledex.matcher;

import com.velledex.apache.commons.StringUtils;
import com.velledex.utilities.exceptions.InvalidInputException;
import com.velledex.web.net.InetHelper;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Matches IP addresses against a single address or an address range.
 *
 */
public final class IpAddressMatcher implements Serializable {
  private final InetAddress requiredAddress;
  private final int nMaskBits;

  /**
   * Takes a specific IP address or a range specified using the
   * IP/Netmask (e.g. 192.168.1.0/24 or 203.0.113.0/24).
   *
   * @param ipAddress
   *          the address or range of addresses from which the request must
   *          come.
   */
  public IpAddressMatcher(String ipAddress) throws InvalidInputException {
    // A slash at index 0 is not taken as a mask. A mask part that is not an int throws
    // NumberFormatException.
    if (ipAddress.indexOf('/') > 0) {
      String[] addressAndMask = StringUtils.split(ipAddress, "/");
      ipAddress = addressAndMask[0];
      nMaskBits = Integer.parseInt(addressAndMask[1]);
    } else {
      // -1 means no mask, so matches() requires the exact address.
      nMaskBits = -1;
    }
    requiredAddress = parseAddress(ipAddress);
  }

  public boolean matches(InetAddress address) {
    // IPv4 and IPv6 addresses are different InetAddress classes, so one never matches the other.
    if (!requiredAddress.getClass().equals(address.getClass())) {
      return false;
    }

    if (nMaskBits < 0) {
      return address.equals(requiredAddress);
    }

    byte[] remoteAddr = address.getAddress();
    byte[] requiredAddr = requiredAddress.getAddress();

    // For example, /20 gives partialBits 4, nMaskBytes 3 and mask FF FF F0. Only the first three
    // bytes are compared.
    int partialBits = nMaskBits % 8;
    int nMaskBytes = nMaskBits / 8 + (partialBits == 0 ? 0 : 1);
    byte[] mask = new byte[nMaskBytes];

    // Full bytes of the mask are all ones; a trailing partial byte keeps only its top bits
    Arrays.fill(mask, 0, partialBits == 0 ? nMaskBytes : nMaskBytes - 1, (byte) -1);
    if (partialBits != 0) {
      // For partialBits 4: ((1 << 4) - 1) << 4 = 0xF0, keeping the top 4 bits.
      mask[nMaskBytes - 1] = (byte) ((1 << partialBits) - 1 << 8 - partialBits);
    }

    for (int i = 0; i < nMaskBytes; i++) {
      if ((remoteAddr[i] & mask[i]) != (requiredAddr[i] & mask[i])) {
        return false;
      }
    }

    return true;
  }

  private InetAddress parseAddress(String ipAddress) throws InvalidInputException {
    return InetHelper.getInetAddressFromIP(ipAddress, InetHelper.InetAddressType.UNKNOWN);
  }
}
