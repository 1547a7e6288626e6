package com.velledex.agent.messaging.model;

import java.util.List;

/**
 * A console request to flush cached urls of one server account.
 */
public class AccountCacheFlushRequest {

    private long accountServerOid;
    private List<CacheFlushUrl> cacheUrls;

    public long getAccountServerOid() {
        return accountServerOid;
    }

    public void setAccountServerOid(long accountServerOid) {
        this.accountServerOid = accountServerOid;
    }

    public List<CacheFlushUrl> getCacheUrls() {
        return cacheUrls;
    }

    public void setCacheUrls(List<CacheFlushUrl> cacheUrls) {
        this.cacheUrls = cacheUrls;
    }
}
