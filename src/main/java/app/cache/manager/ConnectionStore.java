package app.cache.manager;

import agent.accounts.AccountManager;
import agent.accounts.PreferencesManager;
import app.agent.DynamicCacheAllocator;
import app.entity.StorageService;

/**
 * The client's settings listener as the engine sees it: it is handed the stores once they are
 * open, and reports the client's state for the status string.
 */
public interface ConnectionStore {

    void setObjectStore(StorageService objectStore);

    void setAccountStore(AccountManager accountStore);

    void setPreferencesStore(PreferencesManager preferencesStore);

    void setCacheManager(DynamicCacheAllocator cacheManager);

    boolean hasMmcSettings();

    String getServiceState();

    String getNetworkState();

    String getBondingState();

    String getTunnelState();

    void start();
}
