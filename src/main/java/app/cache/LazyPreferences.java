/*
 * Hands out Preferences through the PreferencesProvider type: cachedPreferences when set,
 * otherwise a fresh PreferencesManager.get() result that getPreferences does not store, so every
 * uncached call reaches the manager. Calls are serialized on the instance monitor.
 */
package app.cache;

import agent.accounts.PreferencesManager;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.utilities.exceptions.NotFoundException;

public class LazyPreferences implements PreferencesProvider {
    public final PreferencesManager preferencesManager;
    public Preferences cachedPreferences = null;

    public LazyPreferences(PreferencesManager preferencesManager) {
        this.preferencesManager = preferencesManager;
    }

    // Falls back to the manager while nothing is cached.
    public synchronized Preferences getPreferences() throws ObjectManagerException, NotFoundException {
        Preferences preferences = cachedPreferences;
        return preferences == null ? preferencesManager.get() : preferences;
    }
}
