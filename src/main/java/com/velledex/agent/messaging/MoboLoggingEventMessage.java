/*
 * Wraps one log event together with the agent guid and a server-side timestamp as a Message of the
 * log-event post type, which isRealTime reports as not real-time. create rejects a null event and
 * stamps the current time. equals and hashCode compare the agent guid and the event's message, log
 * level, logger name and thread name. They ignore serverDateTimeMillis, so the same event logged
 * at two different times compares equal.
 */
package com.velledex.agent.messaging;

import com.velledex.agent.messaging.model.Message;
import com.velledex.common.manager.MoboLoggingEvent;

import java.io.Serializable;

public class MoboLoggingEventMessage implements Serializable, Message {

	private static final long serialVersionUID = 1L;

	private String agentGuid;
	private MoboLoggingEvent logEvent;

	/**
	 * Epoch milliseconds set by create; boxed, so it stays null on an instance built with the
	 * no-argument constructor until set.
	 */
	private Long serverDateTimeMillis;

	@Override
	public String getMessageType() {
		return MoboPostLogType.LOG_EVENT.getMessageTypeString();
	}

	@Override
	public boolean isRealTime() {
		return false;
	}

	@Override
	public Long getServerDateTimeMillis() {
		return serverDateTimeMillis;
	}

	@Override
	public void setServerDateTimeMillis(Long serverDateTimeMillis) {
		this.serverDateTimeMillis = serverDateTimeMillis;
	}

	public MoboLoggingEvent getLogEvent() {
		return logEvent;
	}

	public void setLogEvent(MoboLoggingEvent logEvent) {
		this.logEvent = logEvent;
	}

	public String getAgentGuid() {
		return agentGuid;
	}

	public void setAgentGuid(String agentGuid) {
		this.agentGuid = agentGuid;
	}

	/**
	 * Only the event is checked; agentGuid may be null.
	 */
	public static MoboLoggingEventMessage create(String agentGuid, MoboLoggingEvent logEvent) {

		MoboLoggingEventMessage message = new MoboLoggingEventMessage();

		if (logEvent == null) {
			throw new IllegalArgumentException("Event cannot be null");
		}

		message.setAgentGuid(agentGuid);
		message.setLogEvent(logEvent);
		message.setServerDateTimeMillis(System.currentTimeMillis());

		return message;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((agentGuid == null) ? 0 : agentGuid.hashCode());

		// Null event fields are skipped rather than mixed in as 0. This stays consistent with
		// equals, since equal messages have the same fields null.
		if (logEvent != null) {
			if (logEvent.getMessage() != null) {
				result = prime * result + logEvent.getMessage().hashCode();
			}
			result = prime * result + logEvent.getLogLevel();
			if (logEvent.getLoggerName() != null) {
				result = prime * result + logEvent.getLoggerName().hashCode();
			}
			if (logEvent.getThreadName() != null) {
				result = prime * result + logEvent.getThreadName().hashCode();
			}
		}

		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}

		// getClass rather than instanceof, so a subclass instance never equals a plain
		// MoboLoggingEventMessage.
		if (getClass() != obj.getClass()) {
			return false;
		}

		MoboLoggingEventMessage other = (MoboLoggingEventMessage) obj;
		if (agentGuid == null) {
			if (other.agentGuid != null) {
				return false;
			}
		} else if (!agentGuid.equals(other.agentGuid)) {
			return false;
		}

		// If both messages hold the same event instance, the field checks are skipped. Otherwise
		// the four fields are compared, and a null field equals only a null field.
		if (logEvent == null) {
			if (other.logEvent != null) {
				return false;
			}
		} else if ( logEvent != other.logEvent) {

			if (other.logEvent == null) {
				return false;
			}

			if (logEvent.getMessage() != null) {
				if (!logEvent.getMessage().equals(other.logEvent.getMessage())) {
					return false;
				}
			} else if (other.logEvent.getMessage() != null) {
				return false;
			}

			if (logEvent.getLogLevel() != other.logEvent.getLogLevel()) {
				return false;
			}

			if (logEvent.getLoggerName() != null) {
				if (!logEvent.getLoggerName().equals(other.logEvent.getLoggerName())) {
					return false;
				}
			} else if (other.logEvent.getLoggerName() != null) {
				return false;
			}

			if (logEvent.getThreadName() != null) {
				if (!logEvent.getThreadName().equals(other.logEvent.getThreadName())) {
					return false;
				}
			} else if (other.logEvent.getThreadName() != null) {
				return false;
			}
		}

		return true;
	}

}
