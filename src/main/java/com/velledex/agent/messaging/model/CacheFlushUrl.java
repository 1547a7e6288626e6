package com.velledex.agent.messaging.model;

/**
 * One url entry of a cache flush request.
 */
public class CacheFlushUrl {

    private UrlExpiration urlExpiration;

    public UrlExpiration getUrlExpiration() {
        return urlExpiration;
    }

    public void setUrlExpiration(UrlExpiration urlExpiration) {
        this.urlExpiration = urlExpiration;
    }
}
