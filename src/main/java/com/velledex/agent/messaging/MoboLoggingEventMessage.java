/*
 * Wraps one logging event from a device in a serializable message that carries the server time at
 * which it was built through create. Equality and hashing look at the agent GUID and at the
 * event's message, level, logger name and thread name, but not at the timestamp. Two messages for
 * the same event built at different times therefore compare equal. The message always reports the
 * log-event type and always answers false to isRealTime.
 */
package com.velledex.agent.messaging;

import com.velledex.agent.messaging.model.Message;
import com.velledex.common.manager.MoboLoggingEvent;

import java.io.Serializable;

public class MoboLoggingEventMessage implements Serializable, Message {

	private static final long serialVersionUID = 1L;

	/**
	 * The message is allocated before the event is checked, and a null event throws
	 * IllegalArgumentException. A null deviceGuid is accepted. The server time is read from
	 * System.currentTimeMillis at this point.
	 */
	public static MoboLoggingEventMessage create(String deviceGuid, MoboLoggingEvent event) {
		final MoboLoggingEventMessage message = new MoboLoggingEventMessage();
		if (event == null) {
			throw new IllegalArgumentException("Event cannot be null");
		}
		message.setAgentGuid(deviceGuid);
		message.setLogEvent(event);
		message.setServerDateTimeMillis(System.currentTimeMillis());
		return message;
	}

	private String agentGuid;
	private MoboLoggingEvent logEvent;
	private Long serverDateTimeMillis;

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final MoboLoggingEventMessage other = (MoboLoggingEventMessage) obj;
		if (agentGuid == null) {
			if (other.agentGuid != null)
				return false;
		} else if (!agentGuid.equals(other.agentGuid))
			return false;
		// When both events are null, or are the same reference, none of their fields is compared.
		// Otherwise message, level, logger name and thread name are compared null-safely, and
		// nothing else of the event is checked.
		if (logEvent == null) {
			if (other.logEvent != null)
				return false;
		} else if (logEvent != other.logEvent) {
			if (other.logEvent == null) {
				return false;
			}
			if (logEvent.getMessage() != null) {
				if (!logEvent.getMessage().equals(other.logEvent.getMessage())) {
					return false;
				}
			} else {
				if (other.logEvent.getMessage() != null) {
					return false;
				}
			}
			// Now check level:
			if (logEvent.getLogLevel() != other.logEvent.getLogLevel()) {
				return false;
			}
			if (logEvent.getLoggerName() != null) {
				if (!logEvent.getLoggerName().equals(other.logEvent.getLoggerName())) {
					return false;
				}
			} else {
				if (other.logEvent.getLoggerName() != null) {
					return false;
				}
			}
			if (logEvent.getThreadName() != null) {
				if (!logEvent.getThreadName().equals(other.logEvent.getThreadName())) {
					return false;
				}
			} else {
				if (other.logEvent.getThreadName() != null) {
					return false;
				}
			}
		}
		return true;
	}

	public String getAgentGuid() {
		return agentGuid;
	}

	public MoboLoggingEvent getLogEvent() {
		return logEvent;
	}

	@Override
	public String getMessageType() {
		return MoboPostLogType.LOG_EVENT.getMessageTypeString();
	}

	@Override
	public Long getServerDateTimeMillis() {
		return serverDateTimeMillis;
	}

	@Override
	public int hashCode() {
		// Mixes only the fields that equals compares, so equal messages hash equally. A null agent
		// GUID still adds a step with 0, while a null message, logger name or thread name is
		// skipped. For example, a null GUID and a null event give 31 * 1 + 0 = 31.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((agentGuid == null) ? 0 : agentGuid.hashCode());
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
	public boolean isRealTime() {
		return false;
	}

	public void setAgentGuid(String agentGuid) {
		this.agentGuid = agentGuid;
	}

	public void setLogEvent(MoboLoggingEvent logEvent) {
		this.logEvent = logEvent;
	}

	@Override
	public void setServerDateTimeMillis(Long serverDateTimeMillis) {
		this.serverDateTimeMillis = serverDateTimeMillis;
	}
}
