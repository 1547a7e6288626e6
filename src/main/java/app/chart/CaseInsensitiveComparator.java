/*
 * Orders string keys alphabetically regardless of case by lowercasing both under US locale rules
 * before comparing.
 */
package app.chart;

import java.util.Comparator;
import java.util.Locale;

public class CaseInsensitiveComparator implements Comparator {
    /**
     * The request argument is neither stored nor read.
     */
    public CaseInsensitiveComparator(StatsRequest statsRequest) {
    }

    @Override
    public int compare(Object keyOne, Object keyTwo) {
        // Both keys must be Strings or the casts throw ClassCastException; "Apple" and "apple"
        // compare as zero.
        return (((String) keyOne).toLowerCase(Locale.US))
                .compareTo(
                        (((String) keyTwo).toLowerCase(Locale.US))
                );
    }
}
