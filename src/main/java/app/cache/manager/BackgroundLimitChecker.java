/*
 * Reports whether Android background execution limits affect the app. It combines a stored
 * preference flag with a check made once at construction: the limits count as applied when both
 * the running OS and the app's target SDK are at Android O or later. The constructor, isEnabled
 * and setEnabled each refresh the static limitsDetected copy of the result, so other code can read
 * it without an instance. setEnabled writes only the stored flag and cannot clear the OS-derived
 * part.
 */
package app.cache.manager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import app.preferences.PreferenceService;

import javax.inject.Inject;

import org.slf4j.Logger;

public class BackgroundLimitChecker implements PrivacyToggle {
    public static final Logger log = MoboLogger.INSTANCE.getLogger(BackgroundLimitChecker.class.getSimpleName());
    public final PreferenceService prefs;
    /**
     * Set once in the constructor. It stays false if the package lookup fails, which leaves only
     * the preference to decide isEnabled.
     */
    public boolean limitsApplied;
    public final Context context;
    /**
     * Static, so it holds the value from the most recent instance or setEnabled call across all
     * instances.
     */
    public static boolean limitsDetected;

    @Inject
    public BackgroundLimitChecker(Context context, PreferenceService prefs) {
        this.context = context;
        this.prefs = prefs;
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo packInfo = packageManager.getApplicationInfo(this.context.getPackageName(), 0);
            // Both sides must be at least O (API 26). For example, a device on API 28 running an
            // app that targets 25 gives false.
            this.limitsApplied = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && packInfo.targetSdkVersion >= Build.VERSION_CODES.O;
            log.warn("Background execution limits: OS version {}, target version {}", Build.VERSION.SDK_INT, packInfo.targetSdkVersion);
        } catch (PackageManager.NameNotFoundException e) {
            log.error("Error getting current package", e);
        }
        limitsDetected = isEnabled();
    }

    @Override
    public boolean isEnabled() {
        // True if either source says so. With the preference false and limitsApplied true, this
        // still returns true.
        return this.prefs.getBoolean(MelvinorPreference.BACKGROUND_EXECUTION_LIMITS_DETECTED)
                || this.limitsApplied;
    }

    @Override
    public void setEnabled(boolean enabled) {
        log.warn("{} set to {}", MelvinorPreference.BACKGROUND_EXECUTION_LIMITS_DETECTED.getKey(), enabled);
        this.prefs.putBoolean(MelvinorPreference.BACKGROUND_EXECUTION_LIMITS_DETECTED, enabled);
        // The result is re-read through isEnabled rather than copied from enabled, so passing
        // false leaves limitsDetected true whenever limitsApplied is set.
        limitsDetected = isEnabled();
    }
}
