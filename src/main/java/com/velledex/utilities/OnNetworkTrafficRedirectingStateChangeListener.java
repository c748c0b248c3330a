package com.velledex.utilities;

/**
 * Listener for changes to the state of the network traffic redirecting feature.
 * <p></p>
 * This listener is meant to abstract platform specific code (Android, Windows) from this.
 */
public interface OnNetworkTrafficRedirectingStateChangeListener {

  /**
   * Called when the network traffic redirecting feature state has changed.
   *
   * @param state The new state of the feature.
   */
  void onNetworkTrafficRedirectingStateChange(NetworkTrafficRedirectingState state);
}
