package com.velledex.agent.messaging.model;

/**
 * A purchase reported by a client: the payload class of its control-message methods.
 */
public class Purchase {
}
