/*
 * Carries network access point records reported by one agent as a serializable message that
 * Jackson reads back as this exact class. The record list starts null, and the getter replaces
 * null with an empty immutable list. The message type string comes from the NETWORK_ACCESS_POINT
 * log type, the server timestamp is stored as given, and isRealTime always reports false.
 */
package com.velledex.agent.messaging.model;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velledex.agent.messaging.MoboPostLogType;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * Network access point message.
 */
@JsonTypeName("NetworkAccessPointResult")
@JsonDeserialize(as = NetworkAccessPointResult.class)
public class NetworkAccessPointResult implements Message, Serializable {


    private static final long serialVersionUID = 1L;

    /**
     * Public, so direct field readers can see null where the getter would return an empty list.
     */
    public List<NetworkAccessPointFromClient> networkAccessPointsList;

    public String agentGuid;

    public Long serverDateTimeMillis;

    public NetworkAccessPointResult() {
        networkAccessPointsList = null;
    }

    public List<NetworkAccessPointFromClient> getNetworkAccessPointList() {
        // Returns the stored list itself when set, so caller changes affect this message.
        return this.networkAccessPointsList == null ? Collections.emptyList() : networkAccessPointsList;
    }

    public void setNetworkAccessPointList(List<NetworkAccessPointFromClient> networkAccessPointsList) {
        this.networkAccessPointsList = networkAccessPointsList;
    }

    public String getAgentGuid() {
        return agentGuid;
    }

    public void setAgentGuid(String agentGuid) {
        this.agentGuid = agentGuid;
    }

    @Override
    public String getMessageType() {
        return MoboPostLogType.NETWORK_ACCESS_POINT.getMessageTypeString();
    }

    @Override
    public Long getServerDateTimeMillis() {
        return serverDateTimeMillis;
    }

    @Override
    public void setServerDateTimeMillis(Long serverDateTimeMillis) {
        this.serverDateTimeMillis = serverDateTimeMillis;
    }

    @Override
    public boolean isRealTime() {
        return false;
    }
}
