/*
 * Implements PreferenceStore over a single Android SharedPreferences. Reads delegate straight to
 * it, every single-key write opens its own editor and commits synchronously, and putAll gathers
 * typed values into one editor with one commit. getString and putString refuse the
 * NETWORK_TRAFFIC_REDIRECTING_STATE key with IllegalArgumentException; the other methods do not
 * check it. PreferenceEventForwarder reads the prefs field when it replays change events.
 */
package app.di;

import android.content.SharedPreferences;

import app.preferences.PreferenceStore;

import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.PreferenceValue;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Wraps the Android shared preferences.
 */
public class SharedPreferencesStore implements PreferenceStore {

    /**
     * Keys removed at every putAll. The set is empty and unmodifiable, so removal currently
     * does nothing.
     */
    public static final Set<String> SKIPPED_KEYS;

    static {
        // To skip a key, add it to tmp before the wrap; after wrapping, the set cannot be changed.
        Set<String> tmp = new HashSet<>();
        SKIPPED_KEYS = Collections.unmodifiableSet(tmp);
    }

    /**
     * Public because PreferenceEventForwarder passes it to listeners as the changed
     * SharedPreferences.
     */
    public final SharedPreferences prefs;

    public SharedPreferencesStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    @Override
    public boolean hasKey(String key, boolean isVirtual) {
        // isVirtual is ignored; the answer is plain membership in the Android store, the same as
        // contains().
        return prefs.contains(key);
    }

    @Override
    public boolean putAll(Map<String, PreferenceValue> preferences) {
        Set<String> skipKeys = SharedPreferencesStore.SKIPPED_KEYS;
        boolean success = false;

        // One editor collects every entry, so the single commit below applies all the values
        // together; an empty map still commits, with nothing changed.
        SharedPreferences.Editor prefsEdit = prefs.edit();

        for (Map.Entry<String, PreferenceValue> pref: preferences.entrySet()) {
            String key = pref.getKey();
            PreferenceValue value = pref.getValue();

            // value.type selects the typed put; any type not covered here hits default and that
            // entry is dropped. A null value in the map throws NullPointerException here, and any
            // exception thrown in this loop skips the commit, so none of the batch is saved.
            switch (value.type) {
                case Boolean:
                    prefsEdit.putBoolean(key, value.getBooleanValue());
                    break;
                case Float:
                    prefsEdit.putFloat(key, value.getFloatValue());
                    break;
                case Int:
                    prefsEdit.putInt(key, value.getIntValue());
                    break;
                case Long:
                    prefsEdit.putLong(key, value.getLongValue());
                    break;
                case String:
                    prefsEdit.putString(key, value.getStringValue());
                    break;
                case StringSet:
                    prefsEdit.putStringSet(key, value.getStringSetValue());
                    break;
                default:
                    break;
            }
        }

        // Skipped keys are never persisted
        Iterator<String> keysIter = skipKeys.iterator();
        // Removals go on the same editor as the puts, so they are saved by the same commit.
        while (keysIter.hasNext()) {
            String key = keysIter.next();
            prefsEdit.remove(key);
        }

        // commit() blocks until the write completes; its result is returned unchanged.
        success = prefsEdit.commit();
        return success;
    }

    /**
     * For immediate Android preferences, just return whether they exist, ignoring
     * whether they have a default value or not
     */
    @Override
    public boolean contains(String key) {
        return prefs.contains(key);
    }

    @Override
    public boolean getBoolean(String key, boolean defVal) {
        return prefs.getBoolean(key, defVal);
    }

    @Override
    public float getFloat(String key, float defVal) {
        return prefs.getFloat(key, defVal);
    }

    @Override
    public int getInt(String key, int defVal) {
        return prefs.getInt(key, defVal);
    }

    @Override
    public long getLong(String key, long defVal) {
        return prefs.getLong(key, defVal);
    }

    @Override
    public String getString(String key, String defVal) {
        // The key is checked before the lookup, so this throws even when a default value is
        // supplied.
        if (MelvinorPreference.NETWORK_TRAFFIC_REDIRECTING_STATE.getKey().equals(key)) {
            throw new IllegalArgumentException(
                "NETWORK_TRAFFIC_REDIRECTING_STATE is a virtual pref only available through the MelvinorController");
        }

        // defVal is returned only when the key is absent; a key that holds a non-String value
        // makes SharedPreferences throw ClassCastException.
        return prefs.getString(key, defVal);
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defVal) {
        return prefs.getStringSet(key, defVal);
    }

    @Override
    public boolean putBoolean(String key, boolean val) {
        // Each single put uses a fresh editor and a blocking commit, so the boolean it returns
        // covers just this one write.
        SharedPreferences.Editor editor = prefs.edit();
        return editor.putBoolean(key, val).commit();
    }

    @Override
    public boolean putInt(String key, int val) {
        SharedPreferences.Editor editor = prefs.edit();
        return editor.putInt(key, val).commit();
    }

    @Override
    public boolean putLong(String key, long val) {
        SharedPreferences.Editor editor = prefs.edit();
        return editor.putLong(key, val).commit();
    }

    @Override
    public boolean putString(String key, String val) {
        // Refused before an editor is opened, so nothing is staged or committed for this key.
        if (MelvinorPreference.NETWORK_TRAFFIC_REDIRECTING_STATE.getKey().equals(key)) {
            throw new IllegalArgumentException(
                "Not allowed to set NETWORK_TRAFFIC_REDIRECTING_STATE. It is a virtual pref available through the MelvinorController");
        }

        SharedPreferences.Editor editor = prefs.edit();
        return editor.putString(key, val).commit();
    }

    @Override
    public boolean putStringSet(String key, Set<String> val) {
        SharedPreferences.Editor editor = prefs.edit();
        return editor.putStringSet(key, val).commit();
    }

    @Override
    public void remove(String key) {
        // The commit result is discarded, so callers cannot tell whether the removal was saved.
        prefs.edit().remove(key).commit();
    }
}
