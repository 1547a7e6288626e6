package com.velledex.common.datausage;

import java.util.Calendar;
import java.util.Date;

/**
 * Date arithmetic for the data-usage ranges and the domain reduction used by the usage tables.
 */
public class Utils {

    /**
     * The time of base (now when null) moved by the given months, weeks and days; each non-null
     * of hour, minute, second and millis then replaces that field (0,0,0,0 gives midnight).
     */
    public static long adjustedTimeMillis(Date base, Integer months, Integer weeks, Integer days,
            Integer hour, Integer minute, Integer second, Integer millis) {
        Calendar cal = Calendar.getInstance();
        if (base != null) {
            cal.setTime(base);
        }
        if (months != null) {
            cal.add(Calendar.MONTH, months);
        }
        if (weeks != null) {
            cal.add(Calendar.WEEK_OF_YEAR, weeks);
        }
        if (days != null) {
            cal.add(Calendar.DAY_OF_YEAR, days);
        }
        if (hour != null) {
            cal.set(Calendar.HOUR_OF_DAY, hour);
        }
        if (minute != null) {
            cal.set(Calendar.MINUTE, minute);
        }
        if (second != null) {
            cal.set(Calendar.SECOND, second);
        }
        if (millis != null) {
            cal.set(Calendar.MILLISECOND, millis);
        }
        return cal.getTimeInMillis();
    }

    /** Local midnight of the day that holds the given time. */
    public static long startOfDayMillis(long timeMillis) {
        return adjustedTimeMillis(new Date(timeMillis), null, null, null, 0, 0, 0, 0);
    }

    /**
     * Logs the message under the caller's name and hands back null in place of the value that
     * could not be made.
     */
    public static String throwErrorForToString(String className, String message) {
        org.slf4j.LoggerFactory.getLogger(className).error(message);
        return null;
    }
}
