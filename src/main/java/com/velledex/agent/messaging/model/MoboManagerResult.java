/*
 * Result message carrying disk space, per-account usage statistics keyed by AccountStat and a list
 * of statistic results for one agent. All fields start null. Only the statistic list getter
 * replaces null with an empty immutable list, so getDiskSpace and getAccountUsageResultMap can
 * still return null. The message type is the fixed literal "mobo" rather than a MoboPostLogType
 * value, and isRealTime is always false.
 */
package com.velledex.agent.messaging.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Contains result from Mobo Manager.
 */
@JsonDeserialize(as = MoboManagerResult.class)
public class MoboManagerResult implements Serializable, Message {

    private static final long serialVersionUID = 1L;
    private String agentGuid;
    private Long serverDateTimeMillis;
    private Long diskSpace;
    private Map<AccountStat, AccountUsageStat> accountUsageResultMap;
    private List<StatisticResult> statisticResultList;

    /**
     * These assignments only restate Java's defaults, so a new result reports no disk space, no
     * usage map and no statistics until setters run.
     */
    public MoboManagerResult() {
        diskSpace = null;
        accountUsageResultMap = null;
        statisticResultList = null;
    }

    public Long getDiskSpace() {
        return diskSpace;
    }

    public void setDiskSpace(Long diskSpace) {
        this.diskSpace = diskSpace;
    }

    /**
     * Hands back the stored map itself, so changes made by the caller show up in this result.
     */
    public Map<AccountStat, AccountUsageStat> getAccountUsageResultMap() {
        return accountUsageResultMap;
    }

    public void setAccountUsageResultMap(Map<AccountStat, AccountUsageStat> accountUsageResultMap) {
        this.accountUsageResultMap = accountUsageResultMap;
    }

    public List<StatisticResult> getStatisticResultList() {
        // Callers adding to this list must first set their own list, since the empty fallback is
        // immutable.
        return statisticResultList == null ? Collections.emptyList() : statisticResultList;
    }

    public void setStatisticResultList(List<StatisticResult> statisticResultList) {
        this.statisticResultList = statisticResultList;
    }

    public String getAgentGuid() {
        return agentGuid;
    }

    public void setAgentGuid(String agentGuid) {
        this.agentGuid = agentGuid;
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
    public String getMessageType() {
        return "mobo";
    }

    @Override
    public boolean isRealTime() {
        return false;
    }
}
