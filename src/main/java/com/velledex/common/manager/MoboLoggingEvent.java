/*
 * Carries one log event's message, numeric level, logger name and thread name in final fields set
 * by the constructor, with plain getters. It is Serializable, so it can travel inside a serialised
 * agent message.
 */
package com.velledex.common.manager;

import java.io.Serializable;

/**
 * A logged event that an agent reports: its message, level, logger and thread.
 */
public class MoboLoggingEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String message;
    /**
     * The level is a bare int, and the messaging test treats two events that differ only here, 2
     * against 3, as unequal messages.
     */
    private final int logLevel;
    private final String loggerName;
    private final String threadName;

    public MoboLoggingEvent(String message, int logLevel, String loggerName, String threadName) {
        this.message = message;
        this.logLevel = logLevel;
        this.loggerName = loggerName;
        this.threadName = threadName;
    }

    public String getMessage() {
        return message;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public String getLoggerName() {
        return loggerName;
    }

    public String getThreadName() {
        return threadName;
    }
}
