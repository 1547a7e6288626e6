package app.preferences;

import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

/**
 * Helper class to determine if a prompt should be shown.
 */
public class PromptChecker {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(PromptChecker.class.getSimpleName());

    /**
     * Checks if a prompt should be shown based on preferences and timing.
     *
     * @param prefs    The preference service
     * @param pref     The preference to check
     * @param interval The minimum difference between the day values of now and of the last prompt
     * @return True if prompt should be shown
     */
    public static boolean shouldPrompt(PreferenceService prefs, MelvinorPreference pref, long interval) {
        long lastPrompt = prefs.getLong(pref);
        long promptDay = java.util.concurrent.TimeUnit.MILLISECONDS.toDays(prefs.getLong(pref));
        long today = java.util.concurrent.TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis());

        // With interval 1, a prompt last on the previous day value is due again.
        boolean needsPrompt = today - promptDay >= interval;
        if (needsPrompt) {
            logger.warn("Need to prompt for: {}", pref.getKey());
        } else if (prefs.getBoolean(MelvinorPreference.UNLICENSED_PROMPT_TEST)
                && (System.currentTimeMillis() - lastPrompt) >= 60000) {
            logger.warn("Need to prompt for purchase testing");
            needsPrompt = true;
        } else {
            logger.debug("No need to prompt for: {}", pref.getKey());
        }
        return needsPrompt;
    }
}
