/*
 * EntityListener that refreshes the cached preferences when a Preferences entity is removed. The
 * refresh runs through a PreferenceRefreshTask, on a new thread when the manager loads from a
 * backing store and on the caller's thread otherwise. The add and change events only cast their
 * argument.
 */
package app.cache.manager;

import app.cache.LazyPreferences;
import app.cache.PreferencesProvider;
import app.entity.EntityListener;

import com.velledex.common.database.preferences.Preferences;

import org.slf4j.Logger;

public class PreferenceLoader implements EntityListener {

    public final PreferencesProvider store;
    public final Logger logger;

    public PreferenceLoader(PreferencesProvider store, Logger logger) {
        this.store = store;
        this.logger = logger;
    }


    @Override
    public void onAdded(Object pobjValue) {
        Preferences preference = (Preferences) pobjValue;
    }


    @Override
    public void onRemoved(Object pOldValue) {
        Preferences preference = (Preferences) pOldValue;
        Runnable task = new PreferenceRefreshTask(this);
        // The store must be a LazyPreferences, or the cast throws ClassCastException in the caller
        // before any refresh starts.
        if (((LazyPreferences) store).preferencesManager.loadsFromBackingStore()) {
            // A new thread starts on each removal, so onRemoved returns before the reload
            // completes, and two removals can reload at the same time.
            new Thread(task).start();
        } else {
            // Without a backing store, the reload finishes before onRemoved returns.
            task.run();
        }

    }


    @Override
    public void onChanged(Object pobjValue) {
        Preferences preference = (Preferences) pobjValue;

    }

}
