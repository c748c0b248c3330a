package com.velledex.agent.messaging.model;

/**
 * A push-messaging request forwarded to a client: the payload class of its control-message methods.
 */
public class FcmV1RequestForClient {
}
