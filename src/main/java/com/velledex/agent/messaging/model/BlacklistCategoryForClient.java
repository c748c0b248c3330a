package com.velledex.agent.messaging.model;

/**
 * A blacklist category offered to a client: the payload class of its control-message methods.
 */
public class BlacklistCategoryForClient {
}
