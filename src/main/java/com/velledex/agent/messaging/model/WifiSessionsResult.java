package com.velledex.agent.messaging.model;

/**
 * Wi-Fi sessions posted by a client: the payload class of its control-message methods.
 */
public class WifiSessionsResult {
}
