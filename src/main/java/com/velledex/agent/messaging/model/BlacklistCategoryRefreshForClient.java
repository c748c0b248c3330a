package com.velledex.agent.messaging.model;

/**
 * A refresh of a client's blacklist categories: the payload class of its control-message methods.
 */
public class BlacklistCategoryRefreshForClient {
}
