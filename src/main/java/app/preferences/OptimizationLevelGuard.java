/*
 * Vetoes changes to the optimization level preference while the instance is marked as not
 * optimization capable, and lets every other key and value type through. The flag is changed
 * through setOptimizationCapable. While it is false, a string value for OPTIMIZATION_LEVEL passes
 * only when it equals the value the PreferenceResolver currently resolves, so re-setting the same
 * level still succeeds.
 */
package app.preferences;

import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import java.util.Set;

import org.slf4j.Logger;

public class OptimizationLevelGuard implements PreferenceValidator {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(OptimizationLevelGuard.class.getSimpleName());
    /**
     * Starts true, so every value is allowed until setOptimizationCapable(false) is called.
     */
    public boolean optimizationCapable = true;
    public final PreferenceResolver preferences;

    public OptimizationLevelGuard(PreferenceResolver preferences) {
        this.preferences = preferences;
    }

    @Override // app.preferences.PreferenceValidator
    public void setOptimizationCapable(boolean isOptimizationCapable) {
        LOG.warn("isOptimizationCapable: {}", Boolean.valueOf(isOptimizationCapable));
        this.optimizationCapable = isOptimizationCapable;
    }

    @Override // app.preferences.PreferenceValidator
    public boolean allowStringPreference(MelvinorPreference key, String value) {
        // The resolver is consulted only for the optimization key while the flag is false.
        // Example: with the flag false and a current value of "a", setting "a" returns true, while
        // setting "b" logs a warning and returns false.
        if (key != MelvinorPreference.OPTIMIZATION_LEVEL || this.optimizationCapable || this.preferences.resolve(MelvinorPreference.OPTIMIZATION_LEVEL).getStringValue().equals(value)) {
            return true;
        }
        LOG.warn("OPTIMIZATION_LEVEL not allowed, attempted to set {}", value);
        return false;
    }

    @Override // app.preferences.PreferenceValidator
    public boolean allowIntPreference(MelvinorPreference key, int value) {
        return true;
    }

    @Override // app.preferences.PreferenceValidator
    public boolean allowLongPreference(MelvinorPreference key, long value) {
        return true;
    }

    @Override // app.preferences.PreferenceValidator
    public boolean allowSetPreference(MelvinorPreference key, Set<String> value) {
        return true;
    }

    @Override // app.preferences.PreferenceValidator
    public boolean allowBooleanPreference(MelvinorPreference key, boolean value) {
        return true;
    }
}
