package app.preferences;

import com.velledex.utilities.PreferenceValue;

import java.util.Map;
import java.util.Set;

/**
 * A key-value store of preferences (the shared preferences, or a cache over them).
 */
public interface PreferenceStore {
    boolean contains(String key);

    /** Whether the key has a value; with overrides, a value set over the default counts too. */
    boolean hasKey(String key, boolean overrides);

    boolean getBoolean(String key, boolean defValue);

    float getFloat(String key, float defValue);

    int getInt(String key, int defValue);

    long getLong(String key, long defValue);

    String getString(String key, String defValue);

    Set<String> getStringSet(String key, Set<String> defValues);

    boolean putBoolean(String key, boolean value);

    boolean putInt(String key, int value);

    boolean putLong(String key, long value);

    boolean putString(String key, String value);

    boolean putStringSet(String key, Set<String> values);

    /** Stores all values in one commit. */
    boolean putAll(Map<String, PreferenceValue> preferences);

    void remove(String key);
}
