/*
 * Maps license duration labels to day counts. PurchaseRunnable adds the matched days to the
 * purchase time when an expiration date fails to parse, and uses 30 for labels not in the map.
 */
package billing.smf.provider;

import com.velledex.utilities.logging.MoboLogger;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

public class LicenseDurations {

    public static final Logger log = MoboLogger.INSTANCE.getLogger(LicenseDurations.class.getSimpleName());
    public final Map<String, Integer> durations = new HashMap<>();

    public LicenseDurations() {
        durations.put("1 Days", 1);
        durations.put("Monthly Recurring", 30);
        durations.put("Yearly", 365);
    }
}
