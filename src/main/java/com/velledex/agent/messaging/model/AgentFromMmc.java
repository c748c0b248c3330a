package com.velledex.agent.messaging.model;

/**
 * An agent as the management console lists it: the payload class of its control-message methods.
 */
public class AgentFromMmc {
}
