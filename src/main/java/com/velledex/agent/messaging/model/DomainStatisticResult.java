/*
 * Carries one agent's batch of domain statistics as a serializable message that Jackson reads back
 * as this exact class. The list may be null internally, and the getter substitutes an empty
 * immutable list so callers can always iterate. The message type string comes from the
 * DOMAIN_STATISTICS log type, and isRealTime always reports false.
 */
package com.velledex.agent.messaging.model;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velledex.agent.messaging.MoboPostLogType;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * Domain Statistics message.
 */
@JsonTypeName("DomainStatisticResult")
@JsonDeserialize(as = DomainStatisticResult.class)
public class DomainStatisticResult implements Message, Serializable {

    private static final long serialVersionUID = 1L;
    
    /**
     * Public, so code reading the field directly can see null, unlike callers of the getter.
     */
    public List<DomainStatisticFromClient> domainStatisticList;
    
    public String agentGuid;

    public Long serverDateTimeMillis;
    
    public DomainStatisticResult(){
	domainStatisticList = null;
    }
    
    public List<DomainStatisticFromClient> getDomainStatisticList() {
	// Returns the stored list itself, not a copy, when set; the empty fallback rejects additions.
	return domainStatisticList == null ? Collections.emptyList() : domainStatisticList;
    }

    public void setDomainStatisticList(List<DomainStatisticFromClient> domainStatisticList) {
        this.domainStatisticList = domainStatisticList;
    }

    public String getAgentGuid() {
        return agentGuid;
    }

    public void setAgentGuid(String agentGuid) {
        this.agentGuid = agentGuid;
    }

    @Override
    public String getMessageType() {
        return MoboPostLogType.DOMAIN_STATISTICS.getMessageTypeString();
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
