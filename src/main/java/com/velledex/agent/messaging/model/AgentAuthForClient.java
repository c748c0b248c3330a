package com.velledex.agent.messaging.model;

/**
 * An agent's credentials for a client: the payload class of its control-message methods.
 */
public class AgentAuthForClient {
}
