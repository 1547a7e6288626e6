/*
 * Decides after an app upgrade whether to set the preference that asks for a new-features intro.
 * The intro is flagged only when the global config has a new-feature entry, the license condition
 * passes and a previous app version is stored. The trigger version must also be newer than that
 * previous version according to DottedVersion.isNewer.
 */
package app.util;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.NewFeatureConfig;
import com.velledex.utilities.DottedVersion;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import app.preferences.PreferenceService;

import java.text.ParseException;

import org.slf4j.Logger;

public class NewFeatureCheck {

    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(NewFeatureCheck.class.getSimpleName());

    public static void checkNewFeatures(PreferenceService prefs) throws ParseException {
        NewFeatureConfig newFeature = MoboConfigInstance.get().getGlobal().getNewFeatureConfig();
        LOGGER.warn("checkNewFeaturesToIntro: isNewFeature available: {} licenseActive: {}",
                newFeature != null, prefs.getBoolean(MelvinorPreference.LICENSE_ACTIVE));
        // The license check applies only when the config asks for it; with
        // notify-on-active-license off, the license state is ignored.
        if (newFeature != null && (!newFeature.isNotifyOnActiveLicense() || prefs.getBoolean(MelvinorPreference.LICENSE_ACTIVE))) {
            String previousVersion = prefs.getString(MelvinorPreference.PREVIOUS_APP_VERSION);
            // A missing stored previous version is treated as a fresh install, so nothing is
            // flagged.
            if (previousVersion == null) {
                LOGGER.warn("checkNewFeaturesToIntro: not an upgrade, no previous version");
                return;
            }
            String triggerVersion = newFeature.getTriggerVersion();
            DottedVersion triggerDottedVersion = new DottedVersion(triggerVersion);
            DottedVersion prevInstalledDottedVersion = new DottedVersion(previousVersion);
            if (triggerDottedVersion.isNewer(prevInstalledDottedVersion)) {
                LOGGER.warn("checkNewFeaturesToIntro: intro triggered: {} upgraded from: {}", triggerVersion, previousVersion);
                // This method only sets the flag to true and never clears it.
                prefs.putBoolean(MelvinorPreference.INTRO_NEW_FEATURES, true);
            } else {
                LOGGER.warn("checkNewFeaturesToIntro: no intro needed for trigger: {} from: {}", triggerVersion, previousVersion);
            }
        } else if (newFeature != null) {
            LOGGER.debug("checkNewFeaturesToIntro: no intro needed: no active license.");
        } else {
            LOGGER.debug("checkNewFeaturesToIntro: newFeature is null");
        }
    }
}
