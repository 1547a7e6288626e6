/*
 * Storage service contract: initialization from a GlobalConfig and two flags, exchange of
 * DatabaseHandle objects, size reporting, and access to the account and preferences managers. The
 * handle operations may throw ObjectManagerException.
 */
package app.entity;

import agent.accounts.AccountManager;
import agent.accounts.PreferencesManager;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.database.core.ObjectManagerException;

public interface StorageService {

    void initialize(final boolean testing, boolean upgradeFromAppDir, GlobalConfig globalConfig);

    DatabaseHandle getHandle() throws ObjectManagerException;

    void putHandle(DatabaseHandle dbHandle) throws ObjectManagerException;

    long getSize();

    AccountManager getAccountManager();

    PreferencesManager getPreferencesManager();

    String clearBackups();
}
