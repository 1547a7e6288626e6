package app.preferences;

import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.PreferenceValue;

import java.util.Map;
import java.util.Set;

/**
 * Typed access to preferences, backed by a preference store and falling back
 * to the preference defaults when no value is stored.
 */
public interface PreferenceService {

    /**
     * Passing null removes the stored value rather than storing one.
     */
    void setMmcApprovedDetailedStats(Boolean approved);

    /**
     * May return null when neither a stored value nor a config default exists.
     */
    Boolean getMmcApprovedDetailedStats();

    /**
     * Gets whether the preference exists, including cached override values.
     *
     * @param key the key mapping to the preference
     * @return true if the given key maps to a stored or cached preference
     */
    boolean hasPreference(MelvinorPreference key);

    /**
     * Gets whether the preference exists.
     *
     * @param key the key mapping to the preference
     * @param overrides whether or not to also check cached override values
     * @return true if the given key maps to a stored (non-default) preference
     */
    boolean containsPreference(MelvinorPreference key, boolean overrides);

    /**
     * Gets the preference for the given key. If missing, load the default.
     *
     * @param key The key mapped to the desired preference.
     * @return The current value mapped to the given key, or its default if the
     *         key/value is missing from the store.
     * @throws ClassCastException If the preference for the {@code key} is not a
     *             {@code boolean}.
     */
    boolean getBoolean(MelvinorPreference key);

    /**
     * Gets the preference for the given key. If missing, load the default.
     *
     * @param key The key mapped to the desired preference.
     * @return The current value mapped to the given key, or its default if the
     *         key/value is missing from the store.
     * @throws ClassCastException If the preference for the {@code key} is not a
     *             {@code String}.
     */
    String getString(MelvinorPreference key);

    /**
     * Gets the preference for the given key. If missing, load the default.
     *
     * @param key The key mapped to the desired preference.
     * @return The current value mapped to the given key, or its default if the
     *         key/value is missing from the store.
     * @throws ClassCastException If the preference for the {@code key} is not a
     *             {@code integer}.
     */
    int getInt(MelvinorPreference key);

    /**
     * Gets the preference for the given key. If missing, load the default.
     *
     * @param key The key mapped to the desired preference.
     * @return The current value mapped to the given key, or its default if the
     *         key/value is missing from the store.
     * @throws ClassCastException If the preference for the {@code key} is not a
     *             {@code long}.
     */
    long getLong(MelvinorPreference key);

    /**
     * Gets the preference for the given key. If missing, load the default.
     *
     * @param key The key mapped to the desired preference.
     * @return The current value mapped to the given key, or its default if the
     *         key/value is missing from the store.
     * @throws ClassCastException If the preference for the {@code key} is not a
     *             {@code set of strings}.
     */
    Set<String> getStringSet(MelvinorPreference key);

    /**
     * Puts the preference for the given key. If validation fails the value will not be saved
     * and the operation treated as failed.
     *
     * @param key The key mapping to the preference to store
     * @param value the validated value for the key
     * @return true if the preference value was stored, false otherwise
     */
    boolean putBoolean(MelvinorPreference key, boolean value);

    /**
     * Puts the preference for the given key. If validation fails the value will not be saved
     * and the operation treated as failed.
     *
     * @param key The key mapping to the preference to store
     * @param value the validated value for the key
     * @return true if the preference value was stored, false otherwise
     */
    boolean putString(MelvinorPreference key, String value);

    /**
     * Puts the preference for the given key. If validation fails the value will not be saved
     * and the operation treated as failed.
     *
     * @param key The key mapping to the preference to store
     * @param value the validated value for the key
     * @return true if the preference value was stored, false otherwise
     */
    boolean putInt(MelvinorPreference key, int value);

    /**
     * Puts the preference for the given key. If validation fails the value will not be saved
     * and the operation treated as failed.
     *
     * @param key The key mapping to the preference to store
     * @param value the validated value for the key
     * @return true if the preference value was stored, false otherwise
     */
    boolean putLong(MelvinorPreference key, long value);

    /**
     * Puts the preference for the given key. If validation fails the value will not be saved
     * and the operation treated as failed.
     *
     * @param key The key mapping to the preference to store
     * @param value the validated value for the key
     * @return true if the preference value was stored, false otherwise
     */
    public boolean putStringSet(MelvinorPreference key, Set<String> value);

    /**
     * Puts a map of preferences.
     *
     * @param preferences a map containing the key value pairs for pref keys mapping to the preference values.
     * @return true if the preference value was stored, false otherwise
     */
    boolean putPreferences(Map<MelvinorPreference, PreferenceValue> preferences);

    /**
     * Gets the value for the given key/preference based on the type of its
     * default value.
     *
     * @param key The key/preference to fetch.
     * @return The value on which the key maps to, or its default if the store lacks
     *         the preference; null if there is no default value for the given preference.
     */
    Object getValue(MelvinorPreference key);

    /**
     * Convenience method to remove a value from a String Set preference.
     * @param key The key mapping to the preference's value.
     * @param setValue the value to remove from the set.
     * @return true if the value was removed, false if there was no matching value to remove.
     */
    public boolean removeFromStringSet(MelvinorPreference key, String setValue);

    /** Removes the stored value of the key. */
    void removePreference(MelvinorPreference key);

    /**
     * Convenience method to add a value from a String Set preference.
     * @param key The key mapping to the preference's value.
     * @param setValue the value to add to the set.
     * @return true if the value was added, false if the set already contained the desired value.
     */
    public boolean addToStringSet(MelvinorPreference key, String setValue);

    /**
     * Retrieves the most recent unexpected initialization timestamp.
     *
     * @return The timestamp as a String. Returns the highest, non-null timestamp, or null for
     *         empty preferences.
     */
    public String getLastUnexpectedInitTime();

    /**
     * Removes the throttling override if it is "0" or not a valid integer.
     */
    public void resetInvalidThrottlingOverride();

    /**
     * Derived from the DEVELOPER_MODE int preference rather than stored as its own flag.
     */
    public boolean isDeveloperMode();

    /**
     * Optimization bit 0.
     */
    @Deprecated
    boolean isOptimizationBit0();

    /**
     * Optimization bit 1.
     */
    @Deprecated
    boolean isOptimizationBit1();

    /**
     * Optimization bit 2.
     */
    @Deprecated
    boolean isOptimizationBit2();

    /**
     * Optimization bit 2 OR 3.
     */
    @Deprecated
    boolean isOptimizationBit2Or3();

    /**
     * Remove the given key from the preferences IF it is present.
     *
     * @return true if the preference was removed, false if it did not exist.
     */
    boolean removeIfPresent(MelvinorPreference customDns);

    /**
     * Explicitly ensure the AUTOUPDATE_ENABLED preference value exists in the
     * preference store.
     */
    void ensureAutoUpdateDefault();

    /**
     * Gets the last seen enabled state, falling back to the current ENABLED value.
     *
     * @return the last seen enabled state
     */
    boolean getLastSeenEnabledState();

    /** True while the setup wizard's problem report is still to be sent (the local problem-report flag). */
    default boolean isProblemReportEnabled() {
        return getBoolean(MelvinorPreference.SETUP_WIZARD_NEEDS_PROBLEM_REPORT);
    }
}
