package com.velledex.agent.messaging.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * The account that a manager result's usage belongs to, named by a String. As a JSON map key it is
 * written as its name and read back through the constructor.
 */
public class AccountStat implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;

    public AccountStat(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AccountStat && Objects.equals(name, ((AccountStat) other).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
