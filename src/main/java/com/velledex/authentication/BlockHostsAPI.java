package com.velledex.authentication;

import java.net.InetSocketAddress;

public interface BlockHostsAPI {

  /**
   * Returns true if the site at remoteIp is blocked.
   */
  boolean isBlocked(InetSocketAddress remoteIp);
}
