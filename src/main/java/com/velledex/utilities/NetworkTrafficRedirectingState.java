package com.velledex.utilities;

/**
 * State of the network traffic redirecting feature, reported to
 * OnNetworkTrafficRedirectingStateChangeListener.
 */
public enum NetworkTrafficRedirectingState {
}
