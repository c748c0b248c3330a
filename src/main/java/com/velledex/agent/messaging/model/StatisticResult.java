package com.velledex.agent.messaging.model;

import java.io.Serializable;

/**
 * A statistic in a manager result.
 */
public class StatisticResult implements Serializable {
    private static final long serialVersionUID = 1L;
}
