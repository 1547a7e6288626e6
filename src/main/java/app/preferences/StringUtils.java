/*
 * Static string helpers: null-safe emptiness, equality and containment tests with several aliases
 * that delegate to the same checks, duration formatting, splitting a pair on a separator,
 * truncation with an ellipsis, joining and upper-case hex encoding. Most helpers treat null as
 * empty or unequal rather than throwing, except splitPair, truncate and truncateMiddle, which call
 * methods on their string argument.
 */
package app.preferences;

import java.text.DecimalFormat;
import java.util.regex.PatternSyntaxException;

public class StringUtils {

    /**
     * Indexed by a 4-bit value, 0 to 15.
     */
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    private static final long MILLIS_PER_SECOND = 1000L;
    private static final long MILLIS_PER_MINUTE = 60000L;
    private static final long MILLIS_PER_HOUR = 3600000L;
    /** An int marking a value that was never set. */
    public static final int UNSET = -1;

    /**
     * True for null or an empty string.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Same result as isEmpty.
     */
    public static boolean isNullOrEmpty(String value) {
        return isEmpty(value);
    }

    /**
     * Names match when they are equal ignoring case; null matches nothing.
     */
    public static boolean matches(String name, String other) {
        return name != null && name.equalsIgnoreCase(other);
    }

    /**
     * The thresholds are strict: exactly 3600000 gives "60.00 Minutes", 90000 gives "1.50 Minutes"
     * and 500 gives "0.50 Seconds"; the decimal separator follows the default locale.
     */
    public static String formatDuration(long duration) {
        DecimalFormat df = new DecimalFormat("0.00");
        if (duration > MILLIS_PER_HOUR) {
            return df.format(duration / (1.0 * MILLIS_PER_HOUR)) + " Hours";
        } else if (duration > MILLIS_PER_MINUTE) {
            return df.format(duration / (1.0 * MILLIS_PER_MINUTE)) + " Minutes";
        } else {
            return df.format(duration / (1.0 * MILLIS_PER_SECOND)) + " Seconds";
        }
    }

    /**
     * The separator is a regular expression passed to String.split. "abc:12" gives ["abc", "12"];
     * "abc:" splits to one element because trailing empties are dropped and throws; "a:b:c"
     * returns three parts, which ReminderScheduler's length check skips.
     */
    public static String[] splitPair(String string, String separator) throws IllegalStateException {
        if (!string.contains(separator)) {
            throw new IllegalStateException("Separator not in string");
        }
        try {
            if (string.split(separator).length <= 1) {
                throw new IllegalStateException("Split returns 1 or 0 members");
            }
            return string.split(separator);
        } catch (PatternSyntaxException exc) {
            throw new IllegalStateException("PatternSyntaxException");
        }
    }

    /**
     * Same result as isNotEmpty; whitespace counts as text.
     */
    public static boolean hasText(String value) {
        if (value == null)
            value = "";
        return !value.isEmpty();
    }

    /**
     * The result is at most width characters, the ellipsis taking the last one: "abcdef" at width
     * 4 gives "abc…". A width of 0 with a non-empty value throws StringIndexOutOfBoundsException.
     */
    public static String truncate(String value, int width) {
        StringBuilder b = new StringBuilder(Math.min(value.length(), width));
        if (value.length() > width) {
            b.append(value.substring(0, width - 1)).append("\u2026");
        } else {
            b.append(value);
        }
        return b.toString();
    }

    /**
     * Keeps the last right characters after the ellipsis: "abcdefghij" at width 6 with right 2
     * gives "abc" + "…" + "ij". When right leaves no room for a prefix it falls back to plain end
     * truncation.
     */
    public static String truncateMiddle(String value, int width, int right) {
        StringBuilder b = new StringBuilder(Math.min(value.length(), width));
        if (value.length() > width) {
            if (width - 1 > right) {
                b.append(value.substring(0, width - right - 1)).append("\u2026").append(value.substring(value.length() - right));
            } else {
                b.append(value.substring(0, width - 1)).append("\u2026");
            }
        } else {
            b.append(value);
        }
        return b.toString();
    }

    /** Filled by the hex helpers; indexes are nibble values. */
    public static final char[] CHAR_TABLE = HEX_DIGITS;

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /** True for null, empty or whitespace only. */
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** Null-safe equality; two nulls are equal. */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Same as areEqual; equals below is another alias.
     */
    public static boolean isEqual(String a, String b) {
        return areEqual(a, b);
    }

    public static boolean equals(String a, String b) {
        return areEqual(a, b);
    }

    /** Null-safe: false when either is null. */
    public static boolean contains(String value, String part) {
        return value != null && part != null && value.contains(part);
    }

    public static boolean containsText(String value, String part) {
        return contains(value, part);
    }

    public static String defaultIfEmpty(String value, String fallback) {
        return isEmpty(value) ? fallback : value;
    }

    public static String defaultIfNull(String value, String fallback) {
        return value == null ? fallback : value;
    }

    /**
     * Replaces only null; valueOrDefault below also replaces the empty string.
     */
    public static String orDefault(String value, String fallback) {
        return defaultIfNull(value, fallback);
    }

    public static String valueOrDefault(String value, String fallback) {
        return defaultIfEmpty(value, fallback);
    }

    /**
     * Null elements are appended as "null".
     */
    public static String join(Object[] parts, String separator) {
        return join(java.util.Arrays.asList(parts), separator);
    }

    /**
     * The separator goes only between parts: ["a", "b"] with "," gives "a,b", and no parts give
     * "".
     */
    public static String join(Iterable<?> parts, String separator) {
        StringBuilder b = new StringBuilder();
        boolean first = true;
        for (Object part : parts) {
            if (!first) {
                b.append(separator);
            }
            b.append(part);
            first = false;
        }
        return b.toString();
    }

    /** Upper-case hex of every byte; empty for null. */
    public static String getHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder b = new StringBuilder(bytes.length * 2);
        for (byte x : bytes) {
            // The shift sign-extends a negative byte, and the mask keeps only its high nibble, so
            // -1 gives "FF".
            b.append(HEX_DIGITS[(x >> 4) & 0xF]).append(HEX_DIGITS[x & 0xF]);
        }
        return b.toString();
    }
}
