package com.velledex.agent.messaging.model;

import java.io.Serializable;

/**
 * The account that a manager result's usage belongs to.
 */
public class AccountStat implements Serializable {
    private static final long serialVersionUID = 1L;
}
