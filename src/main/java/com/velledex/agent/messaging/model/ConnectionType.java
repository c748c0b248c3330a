package com.velledex.agent.messaging.model;

/**
 * Type of a network connection; NA when none applies.
 */
public enum ConnectionType {
    NA
}
