package com.velledex.agent.messaging.model;

/**
 * A product offered to a client: the payload class of its control-message methods.
 */
public class ProductForClient {
}
