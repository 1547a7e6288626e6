/*
 * Declares one allow check per preference value type, each answering whether a key may take a
 * given value. It also declares a setter for the optimization-capable state that implementations
 * can use in those checks.
 */
package app.preferences;

import com.velledex.utilities.MelvinorPreference;

import java.util.Set;

public interface PreferenceValidator {
    boolean allowBooleanPreference(MelvinorPreference key, boolean value);

    boolean allowIntPreference(MelvinorPreference key, int value);

    boolean allowLongPreference(MelvinorPreference key, long value);

    boolean allowSetPreference(MelvinorPreference key, Set<String> value);

    boolean allowStringPreference(MelvinorPreference key, String value);

    void setOptimizationCapable(boolean isOptimizationCapable);
}
