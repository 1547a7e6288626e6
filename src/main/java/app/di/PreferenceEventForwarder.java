/*
 * Receives ConfigEntry events through a Guava @Subscribe method and replays each one as a
 * shared-preference change on the wrapped listener.
 */
package app.di;

import android.content.SharedPreferences;

import app.preferences.ConfigEntry;

import com.google.common.eventbus.Subscribe;

/**
 * Passes preference change events on to a shared preference listener.
 */
public class PreferenceEventForwarder {

    public final SharedPreferences.OnSharedPreferenceChangeListener listener;

    public PreferenceEventForwarder(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        this.listener = listener;
    }

    @Subscribe
    public void onEvent(ConfigEntry event) {
        // event.owner must be a SharedPreferencesStore; an entry built from any other store throws
        // ClassCastException.
        SharedPreferencesStore wrapper = (SharedPreferencesStore)event.owner;
        listener.onSharedPreferenceChanged(wrapper.prefs, event.key);
    }
}
