package com.velledex.common.crawl;

import java.io.Serializable;

/**
 * The outcome of a site's last sync, as it is reported.
 */
public class CrawlStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String description;

    public CrawlStatus(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
