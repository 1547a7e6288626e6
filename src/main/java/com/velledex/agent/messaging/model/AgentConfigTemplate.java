package com.velledex.agent.messaging.model;

/**
 * The console's template of client-wide settings, sent in ConfigurationSettings.
 */
public class AgentConfigTemplate {

    private CacheMode cacheMode;
    private boolean confirmPwUpdate;
    private boolean clientsDisabled;
    private boolean encryptCache;

    public CacheMode getCacheMode() {
        return cacheMode;
    }

    public void setCacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
    }

    public boolean isConfirmPwUpdate() {
        return confirmPwUpdate;
    }

    public void setConfirmPwUpdate(boolean confirmPwUpdate) {
        this.confirmPwUpdate = confirmPwUpdate;
    }

    public boolean isClientsDisabled() {
        return clientsDisabled;
    }

    public void setClientsDisabled(boolean clientsDisabled) {
        this.clientsDisabled = clientsDisabled;
    }

    public boolean isEncryptCache() {
        return encryptCache;
    }

    public void setEncryptCache(boolean encryptCache) {
        this.encryptCache = encryptCache;
    }
}
