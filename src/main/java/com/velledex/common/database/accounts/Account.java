/*
 * Holds one site's reported facts in final fields that only the constructor sets. The app type and
 * the last sync status may be null, and their getters turn that into a NotFoundException naming
 * the site's url instead of returning null. The other getters return their fields as stored, so a
 * caller printing an account must catch the exception to show a fallback.
 */
package com.velledex.common.database.accounts;

import com.velledex.common.crawl.CrawlStatus;
import com.velledex.utilities.exceptions.NotFoundException;

import java.io.Serializable;

/**
 * A site that an agent serves, as its system information reports it. The app type and the last
 * sync status may be unknown.
 */
public class Account implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String url;
    private final long cacheSize;
    private final String appType;
    private final boolean pwRequired;
    private final CrawlStatus syncStatusLast;

    public Account(String url, long cacheSize, String appType, boolean pwRequired, CrawlStatus syncStatusLast) {
        this.url = url;
        this.cacheSize = cacheSize;
        this.appType = appType;
        this.pwRequired = pwRequired;
        this.syncStatusLast = syncStatusLast;
    }

    public String getUrl() {
        return url;
    }

    public long getCacheSize() {
        return cacheSize;
    }

    /**
     * Only null is refused here; an empty app type string is returned as it is.
     */
    public String getAppType() throws NotFoundException {
        if (appType == null) {
            throw new NotFoundException("No app type: " + url);
        }
        return appType;
    }

    public boolean isPwRequired() {
        return pwRequired;
    }

    /**
     * Null means the site has not been synced yet; a caller that only prints the status still has
     * to catch this exception.
     */
    public CrawlStatus getSyncStatusLast() throws NotFoundException {
        if (syncStatusLast == null) {
            throw new NotFoundException("Not synced yet: " + url);
        }
        return syncStatusLast;
    }
}
