package com.velledex.agent.messaging.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A message that an agent posts: its type, whether it is real-time, and the server's time for it.
 * The type and real-time flag are written to JSON, and skipped when it is read back.
 */
@JsonIgnoreProperties(value = { "messageType", "realTime" }, allowGetters = true)
public interface Message {
    String getMessageType();

    boolean isRealTime();

    Long getServerDateTimeMillis();

    void setServerDateTimeMillis(Long serverDateTimeMillis);
}
