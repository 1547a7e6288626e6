/*
 * Buffers SharedPreferences edits in memory and writes them to a PreferenceStore on commit or
 * apply. Puts go into pendingValues keyed by preference name, so a later put for the same key
 * replaces an earlier one; remove only records the key. Both commit and apply first delete the
 * recorded keys, then write all pending values with putAll, then empty both buffers.
 */
package app.di;

import android.content.SharedPreferences;

import com.velledex.utilities.PreferenceType;
import com.velledex.utilities.PreferenceValue;

import app.preferences.PreferenceStore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PreferencesEditor implements SharedPreferences.Editor {
    public final Map<String, PreferenceValue> pendingValues = new HashMap<>();
    /**
     * Removed keys are recorded and removed from the store at commit or apply, before the values
     * are written.
     */
    public final Set<String> removedKeys = new HashSet<>();
    public final PreferenceStore sessionStore;


    public PreferencesEditor(PreferenceStore sessionStore) {

        this.sessionStore = sessionStore;
    }

    @Override
    public SharedPreferences.Editor putString(String key, String value) {
        // Each value is wrapped as a STATIC PreferenceValue; nothing reaches the store until
        // commit or apply.
        pendingValues.put(key, new PreferenceValue(PreferenceValue.Dynamic.STATIC, value));
        return this;
    }

    @Override
    public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
        pendingValues.put(key, new PreferenceValue(PreferenceValue.Dynamic.STATIC, values));
        return this;
    }

    @Override
    public SharedPreferences.Editor putInt(String key, int value) {
        pendingValues.put(key, new PreferenceValue(PreferenceValue.Dynamic.STATIC, value));
        return this;
    }

    @Override
    public SharedPreferences.Editor putLong(String key, long value) {
        pendingValues.put(key, new PreferenceValue(PreferenceValue.Dynamic.STATIC, value));
        return this;
    }

    @Override
    public SharedPreferences.Editor putFloat(String key, float value) {
        pendingValues.put(key, new PreferenceValue(PreferenceType.Float, PreferenceValue.Dynamic.STATIC, false, 0, 0L, value,null,null));
        return this;
    }

    @Override
    public SharedPreferences.Editor putBoolean(String key, boolean value) {
        pendingValues.put(key, new PreferenceValue(PreferenceValue.Dynamic.STATIC, value));
        return this;
    }

    @Override
    public SharedPreferences.Editor remove(String key) {
        // Removals run before putAll, so calling remove and put for the same key in either order
        // leaves the put value stored.
        removedKeys.add(key);
        return this;
    }

    @Override
    public SharedPreferences.Editor clear() {
        // Drops only the edits staged in this editor; values already in the store are untouched.
        pendingValues.clear();
        removedKeys.clear();
        return this;
    }

    @Override
    public boolean commit() {
        try {
            for (String key : removedKeys) {
                sessionStore.remove(key);
            }
            return sessionStore.putAll(pendingValues);
        } finally {
            pendingValues.clear();
            removedKeys.clear();
        }
    }

    @Override
    public void apply() {
        // Does the same work as commit on the calling thread, ignoring the result of putAll.
        try {
            for (String key : removedKeys) {
                sessionStore.remove(key);
            }
            sessionStore.putAll(pendingValues);
        } finally {
            pendingValues.clear();
            removedKeys.clear();
        }
    }
}
