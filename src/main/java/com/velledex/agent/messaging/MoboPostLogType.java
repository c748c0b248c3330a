package com.velledex.agent.messaging;

/**
 * Kinds of messages that agents post, each with the type string that the messages report.
 */
public enum MoboPostLogType {
	LOG_EVENT("logEvent"), DOMAIN_STATISTICS("domainStatistics"), NETWORK_ACCESS_POINT("networkAccessPoint");

	private final String messageType;

	MoboPostLogType(String messageType) {
		this.messageType = messageType;
	}

	public String getMessageTypeString() {
		return messageType;
	}
}
