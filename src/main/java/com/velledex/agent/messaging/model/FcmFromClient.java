package com.velledex.agent.messaging.model;

/**
 * A push-messaging token sent by a client: the payload class of its control-message methods.
 */
public class FcmFromClient {
}
