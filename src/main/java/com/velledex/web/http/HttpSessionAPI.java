package com.velledex.web.http;

/**
 * An open session to an HTTP(S) server, as returned by HttpRequesterAPI.openSession.
 */
public interface HttpSessionAPI
{
  /**
   * Called when the session is no longer needed.
   */
  void close();
}
