/*
 * Runnable that reloads the owning loader's LazyPreferences cache from its preferences manager. It
 * assigns the new value while holding the store's monitor and logs any failure through the owner's
 * logger.
 */
package app.cache.manager;

import app.cache.LazyPreferences;

public class PreferenceRefreshTask implements Runnable {
    public final PreferenceLoader owner;

    public PreferenceRefreshTask(PreferenceLoader preferenceLoader) {
        owner = preferenceLoader;

    }

    @Override
    public void run() {
        try {
            LazyPreferences cachingStore = (LazyPreferences) owner.store;
            // Holds the store's own monitor, so code that also synchronizes on the same
            // LazyPreferences sees the replacement as one assignment.
            synchronized (cachingStore) {
                cachingStore.cachedPreferences = cachingStore.preferencesManager.get();
            }
        } catch (Exception e) {
            // Failures, including a ClassCastException from the cast above, are logged and not
            // rethrown, so cachedPreferences keeps its previous value.
            owner.logger.error("Error updating preferences", e);
        }

    }

}
