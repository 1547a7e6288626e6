/*
 * Turns Android shared-preference callbacks into ConfigEntry events: each change builds an entry
 * from the store, the changed key and the key resolver and passes it to the ResponseListener
 * through onFailure. PreferenceEventForwarder does the reverse.
 */
package app.di;

import android.content.SharedPreferences;

import app.agent.ResponseListener;
import app.preferences.ConfigEntry;
import app.preferences.PreferenceResolver;
import app.preferences.PreferenceStore;

/**
 * Posts preference changes as events.
 */
public class PreferenceChangeRelay implements SharedPreferences.OnSharedPreferenceChangeListener {

    public final PreferenceStore preferenceStore;

    public final PreferenceResolver preferenceKeys;

    public final ResponseListener eventBus;

    public PreferenceChangeRelay(PreferenceStore preferenceStore, PreferenceResolver preferenceKeys,
                                 ResponseListener eventBus) {

        this.preferenceStore = preferenceStore;
        this.preferenceKeys = preferenceKeys;
        this.eventBus = eventBus;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The SharedPreferences argument is ignored; the event carries preferenceStore instead,
        // which PreferenceEventForwarder later casts to SharedPreferencesStore.
        ConfigEntry event = new ConfigEntry(preferenceStore, key,
                preferenceKeys);
        eventBus.onFailure(event);
    }
}
