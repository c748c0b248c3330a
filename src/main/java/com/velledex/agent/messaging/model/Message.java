package com.velledex.agent.messaging.model;

/**
 * A message that an agent posts: its type, whether it is real-time, and the server's time for it.
 */
public interface Message {
    String getMessageType();

    boolean isRealTime();

    Long getServerDateTimeMillis();

    void setServerDateTimeMillis(Long serverDateTimeMillis);
}
