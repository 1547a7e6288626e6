/*
 * Base for timestamp histories kept in preferences as sets of decimal strings. loadTimes parses
 * such a set into a sorted TreeSet, timesAsStrings turns the held times back into strings, and
 * timesAfter returns the recent ones. Subclasses must assign times in their constructors before
 * the other methods run, since the base constructor leaves it unset.
 */
package app.timing;

import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import app.preferences.PreferenceService;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;

public class TimeHistory {

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(TimeHistory.class.getSimpleName());

    /**
     * Kept ascending by the TreeSet, which is what lets timesAfter stop early.
     */
    public TreeSet<Long> times;
    public PreferenceService preferences;

    public TimeHistory(PreferenceService preferences) {
        this.preferences = preferences;
    }

    /**
     * Returns a new set and does not assign times. Entries that are not valid longs are logged and
     * skipped, and duplicates collapse into one value.
     */
    public TreeSet<Long> loadTimes(MelvinorPreference pref) {
        TreeSet<Long> newTimes = new TreeSet<>();

        Set<String> timeStrings = preferences.getStringSet(pref);
        for (String s : timeStrings) {
            try {
                Long time = Long.valueOf(s);
                newTimes.add(time);
                logger.debug("buildInitTimes: Adding {}", time);
            } catch (NumberFormatException e) {
                logger.warn("Ignoring invalid initialization time: {}", s);
            }
        }

        return newTimes;
    }


    /**
     * Converts back to the stored string form using String.valueOf. The HashSet does not keep the
     * ascending order.
     */
    public Set<String> timesAsStrings() {
        Set<String> times = new HashSet<>();
        for (Long time : this.times) {
            logger.debug("buildTimesStrings: Adding {}", time);
            times.add(String.valueOf(time));
        }
        return times;
    }

    // Walks from the newest time downwards and stops at the first one not after timeMillis
    public Set<Long> timesAfter(long timeMillis) {
        Set<Long> recentTimes = new HashSet<>();
        Iterator<Long> it = this.times.descendingIterator();
        while (it.hasNext()) {
            Long time = it.next();
            if (time > timeMillis) {
                recentTimes.add(time);
                logger.warn("getTimes: Adding {}", time);
            } else {
                break;
            }
        }

        return recentTimes;
    }

}
