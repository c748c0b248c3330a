package com.velledex.common.database.preferences;

import java.io.Serializable;

/**
 * An agent's preferences, as its system information reports them.
 */
public class Preferences implements Serializable {
    private static final long serialVersionUID = 1L;

    private final boolean encryptCache;

    public Preferences(boolean encryptCache) {
        this.encryptCache = encryptCache;
    }

    public boolean isEncryptCache() {
        return encryptCache;
    }
}
