package usage.stats;

import java.util.Calendar;
import java.util.Date;

/**
 * Monthly record whose equality ignores day and time, so several records of one month compare
 * equal.
 */
public class MonthlyUsage extends BaseUsageRecord {

    // Equal when category and label match and both records fall in the same calendar month.
    @Override
    public boolean equals(Object o) {
        MonthlyUsage ur;
        // category and label of this record must be non-null or this throws NullPointerException;
        // the other record's may be null.
        if (o instanceof MonthlyUsage && category.equals((ur = (MonthlyUsage)o).category) && label.equals(ur.label)) {
            // Calendar uses the default time zone, so records near a month boundary may group
            // differently by zone.
            Calendar own = Calendar.getInstance();
            Calendar other = Calendar.getInstance();
            own.setTime(new Date(createdAt));
            other.setTime(new Date(ur.createdAt));
            return own.get(Calendar.MONTH) == other.get(Calendar.MONTH) && own.get(Calendar.YEAR) == other.get(Calendar.YEAR);
        }
        return false;
    }
}
