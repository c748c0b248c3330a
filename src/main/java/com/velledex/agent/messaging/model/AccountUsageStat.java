package com.velledex.agent.messaging.model;

import java.io.Serializable;

/**
 * The usage of an account in a manager result.
 */
public class AccountUsageStat implements Serializable {
    private static final long serialVersionUID = 1L;
}
