package com.velledex.agent.messaging.model;

import java.io.Serializable;

/**
 * A domain statistic posted by a client.
 */
public class DomainStatisticFromClient implements Serializable {
    private static final long serialVersionUID = 1L;
}
