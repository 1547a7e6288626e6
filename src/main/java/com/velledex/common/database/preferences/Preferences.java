package com.velledex.common.database.preferences;

import com.velledex.common.config.GlobalConfig;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import app.entity.Entity;
import com.velledex.common.manager.statistics.ClientStatistics;

/**
 * The single global preferences record of the local object store: the management-console
 * identities, the cache modes, the encryption key for stored credentials and the switches the
 * console sets.
 */
public class Preferences extends Entity implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /** How requests use the cache; MEASURE_ONLY only measures, passing everything through. */
    public enum CacheModeOptions {
        STANDARD,
        MEASURE_ONLY,
        DISABLED
    }

    /** How fresh a cached response must be before it is served. */
    public enum CacheFreshnessOptions {
        ALWAYS_FRESH,
        INTELLIGENTLY_FRESH,
        NEVER
    }

    private String managementConsoleAgentGuid = "0";
    private String managementConsoleOwnerGuid = "0";
    private String managementConsoleBaseGuid = "0";
    private long lastMmcPostTime;
    private CacheModeOptions cacheMode = CacheModeOptions.STANDARD;
    private CacheFreshnessOptions readCacheMode = CacheFreshnessOptions.INTELLIGENTLY_FRESH;
    private boolean encryptCache;
    private boolean encryptCacheMMC;
    private boolean allowLocalAccounts = true;
    private boolean confirmPwUpdate = true;
    private boolean disableAll;
    private boolean userDisabled;
    private boolean siteConfigsReceived;
    private boolean sipEnabled;
    private boolean offlineEnabled;
    private boolean debugLogging;
    private String key = UUID.randomUUID().toString();
    private Map<String, String> clientContextProperties = new HashMap<>();
    private ClientStatistics stats = new ClientStatistics();

    public Preferences() {
    }

    /**
     * The first record of an install: a pass-through debug mode in the product config starts the
     * cache in MEASURE_ONLY (the same pairing SiteConfigSyncTask keeps).
     */
    public Preferences(GlobalConfig global) {
        if (String.valueOf(com.velledex.utilities.DebugMode.PASSTHROUGH_ONLY.ordinal()).equals(global.getDebugMode())) {
            this.cacheMode = CacheModeOptions.MEASURE_ONLY;
        }
    }

    @Override
    public Object clone() {
        try {
            Preferences copy = (Preferences) super.clone();
            copy.clientContextProperties = new HashMap<>(clientContextProperties);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getManagementConsoleAgentGuid() {
        return managementConsoleAgentGuid;
    }

    public void setManagementConsoleAgentGuid(String managementConsoleAgentGuid) {
        this.managementConsoleAgentGuid = managementConsoleAgentGuid;
    }

    public String getManagementConsoleOwnerGuid() {
        return managementConsoleOwnerGuid;
    }

    public void setManagementConsoleOwnerGuid(String managementConsoleOwnerGuid) {
        this.managementConsoleOwnerGuid = managementConsoleOwnerGuid;
    }

    public String getManagementConsoleBaseGuid() {
        return managementConsoleBaseGuid;
    }

    public void setManagementConsoleBaseGuid(String managementConsoleBaseGuid) {
        this.managementConsoleBaseGuid = managementConsoleBaseGuid;
    }

    public ClientStatistics getStats() {
        return stats;
    }

    public long getLastMmcPostTime() {
        return lastMmcPostTime;
    }

    public void setLastMmcPostTime(long lastMmcPostTime) {
        this.lastMmcPostTime = lastMmcPostTime;
    }

    public CacheModeOptions getCacheMode() {
        return cacheMode;
    }

    public void setCacheMode(CacheModeOptions cacheMode) {
        this.cacheMode = cacheMode;
    }

    public CacheFreshnessOptions getReadCacheMode() {
        return readCacheMode;
    }

    public void setReadCacheMode(CacheFreshnessOptions readCacheMode) {
        this.readCacheMode = readCacheMode;
    }

    /** True when either the user or the management console asked for an encrypted cache. */
    public boolean isEncryptCache() {
        return encryptCache || encryptCacheMMC;
    }

    public void setEncryptCache(boolean encryptCache) {
        this.encryptCache = encryptCache;
    }

    public void setEncryptCacheMMC(boolean encryptCacheMMC) {
        this.encryptCacheMMC = encryptCacheMMC;
    }

    public boolean isAllowLocalAccounts() {
        return allowLocalAccounts;
    }

    public void setAllowLocalAccounts(boolean allowLocalAccounts) {
        this.allowLocalAccounts = allowLocalAccounts;
    }

    public boolean isConfirmPwUpdate() {
        return confirmPwUpdate;
    }

    public void setConfirmPwUpdate(boolean confirmPwUpdate) {
        this.confirmPwUpdate = confirmPwUpdate;
    }

    /** Everything is off when the user or the console disabled the client. */
    public boolean isDisableAll() {
        return disableAll || userDisabled;
    }

    public void setDisableAll(boolean disableAll) {
        this.disableAll = disableAll;
    }

    public boolean isUserDisabled() {
        return userDisabled;
    }

    public void setUserDisabled(boolean userDisabled) {
        this.userDisabled = userDisabled;
    }

    public boolean isSiteConfigsReceived() {
        return siteConfigsReceived;
    }

    public void setSiteConfigsReceived(boolean siteConfigsReceived) {
        this.siteConfigsReceived = siteConfigsReceived;
    }

    public boolean isSIPenabled() {
        return sipEnabled;
    }

    public void setSIPenabled(boolean sipEnabled) {
        this.sipEnabled = sipEnabled;
    }

    public boolean isOfflineEnabled() {
        return offlineEnabled;
    }

    public void setOfflineEnabled(boolean offlineEnabled) {
        this.offlineEnabled = offlineEnabled;
    }

    public boolean isDebugLogging() {
        return debugLogging;
    }

    public void setDebugLogging(boolean debugLogging) {
        this.debugLogging = debugLogging;
    }

    /** The install's key for the credentials kept with the accounts. */
    public String getKey() {
        return key;
    }

    public Map<String, String> getClientContextProperties() {
        return clientContextProperties;
    }

    public void setClientContextProperties(Map<String, String> clientContextProperties) {
        this.clientContextProperties = clientContextProperties;
    }
}
