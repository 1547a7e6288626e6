package com.velledex.common.manager.statistics;

import com.velledex.common.config.MoboConfigInstance;

import app.http.headers.CacheKey;

import java.io.Serializable;
import java.net.MalformedURLException;

/**
 * Base for statistic keys: holds the url, a lazily derived stat url and the account details.
 */
public abstract class StatKey implements Serializable {

    private AccountStat accountStat;
    private String statUrl;
    private String url;
    private boolean urlObfuscated = false;

    // Replaces the url with its cache key; a malformed url is returned unchanged.
    private String obfuscateUrl(String url) {
        try {
            CacheKey cacheKey = new CacheKey(url);
            url = cacheKey.key;
        } catch (MalformedURLException e) {
            // Ignore, return url as is
        }
        return url;
    }

    public AccountStat getAccountStat() {
        return accountStat;
    }

    public String getStatUrl() {
        // The stat url is computed once per url and only while the global setting is on; setUrl
        // clears the flag so a new url is recomputed.
        if (MoboConfigInstance.get().getGlobal().isObfuscateStatUrls() && !urlObfuscated) {
            statUrl = obfuscateUrl(url);
            urlObfuscated = true;
        }
        return statUrl;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Returns a string key that could be used for persistent caches or
     * statistics collection
     * 
     * @return key
     */
    public abstract String getPersistentKey();

    /**
     * Transient cache key, cannot be used for any persistent statistics
     * collection. e.g PageStat and ObjectStat unique keys
     * 
     * @return key
     */
    public abstract String getTransientKey();

    public void setAccountStat(AccountStat accountStat) {
        this.accountStat = accountStat;
    }

    /**
     * Resets the stat url to the plain url, undoing any earlier cache-key replacement.
     */
    public void setUrl(String url) {
        urlObfuscated = false;
        this.url = url;
        this.statUrl = url;
    }

}
