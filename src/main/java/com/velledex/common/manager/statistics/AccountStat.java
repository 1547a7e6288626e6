/*
 * Mutable account context attached to a StatKey: connection type, cache use, online state, user,
 * uid, url and descriptive source fields. ClientStatistics.updateCounters reads the connection
 * type, usedCache and isAccountOnline to decide which counters to bump.
 */
package com.velledex.common.manager.statistics;

import com.velledex.agent.messaging.model.ConnectionType;

import java.io.Serializable;

public class AccountStat implements Serializable {

    private String appType = null;
    /**
     * Fixed at construction; ClientStatistics treats any value other than CELLULAR or WIFI, null
     * included, as an "other" connection.
     */
    private final ConnectionType connectionType;
    /**
     * Starts null and must be set before the owning result reaches
     * ClientStatistics.updateCounters, which unboxes it; the same holds for usedCache.
     */
    private Boolean isAccountOnline;
    private String readCacheMode = null;
    private String statSource = null;
    private String statSourceVersion = null;
    private Integer uid = null;
    private String user = null;
    private Boolean usedCache;

    private String url = null;

    /**
     * uid is boxed into the Integer field; the Boolean flags and the descriptive strings stay null
     * until their setters run.
     */
    public AccountStat(int uid, String url, ConnectionType connectionType) {
        super();
        this.uid = uid;
        this.url = url;
        this.connectionType = connectionType;
    }

    public String getAppType() {
        return appType;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public Boolean getIsAccountOnline() {
        return isAccountOnline;
    }

    public String getReadCacheMode() {
        return readCacheMode;
    }

    public String getStatSource() {
        return statSource;
    }

    public String getStatSourceVersion() {
        return statSourceVersion;
    }

    public Integer getUid() {
        return uid;
    }

    public String getUrl() {
        return url;
    }

    public Boolean getUsedCache() {
        return usedCache;
    }

    public String getUser() {
        return user;
    }

    /**
     * The hash depends only on url, so url must be non-null here, and calling setUrl on an
     * instance held in a hash-based collection changes its hash.
     */
    public int hashCode() {
        return this.url.hashCode();
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public void setIsAccountOnline(Boolean isAccountOnline) {
        this.isAccountOnline = isAccountOnline;
    }

    public void setReadCacheMode(String readCacheMode) {
        this.readCacheMode = readCacheMode;
    }

    public void setStatSource(String statSource) {
        this.statSource = statSource;
    }

    public void setStatSourceVersion(String statSourceVersion) {
        this.statSourceVersion = statSourceVersion;
    }

    public void setUid(Integer uid) {
        this.uid = uid;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUsedCache(Boolean usedCache) {
        this.usedCache = usedCache;
    }

    public void setUser(String user) {
        this.user = user;
    }

}
