/*
 * History of unexpected initialization times, loaded from the UNEXPECTED_INITIALIZATION_TIMES
 * preference when the object is built.
 */
package app.timing;

import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import app.preferences.PreferenceService;

import org.slf4j.Logger;

public class UnexpectedInitTimes extends TimeHistory {

    public static final Logger unexpectedLogger =
            MoboLogger.INSTANCE.getLogger(UnexpectedInitTimes.class.getSimpleName());

    public UnexpectedInitTimes(PreferenceService preferences) {
        super(preferences);
        // This fills times, which the inherited timesAfter and timesAsStrings read.
        this.times = loadTimes(MelvinorPreference.UNEXPECTED_INITIALIZATION_TIMES);
    }
}
