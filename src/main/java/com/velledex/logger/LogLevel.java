/*
 * Maps log levels to the numbers 0 through 7 and back, and parses names or numeric strings,
 * falling back to WARN or a caller-given default when input is null, unknown or malformed.
 */
package com.velledex.logger;

public enum LogLevel {
    OFF(0),
    FATAL(1),
    ERROR(2),
    WARN(3),    // Default
    INFO(4),
    DEBUG(5),
    TRACE(6),
    ALL(7);

    private static final LogLevel DEFAULT = LogLevel.WARN;

    private final int value;

    private final String intString;

    private LogLevel(int level) {
        value = level;
        // Caching the decimal string lets toIntString return it without reformatting on each call.
        intString = Integer.toString(level);
    }

    public static LogLevel fromInt(int level) {
        switch(level) {
        case 0:
            return OFF;

        case 1:
            return FATAL;

        case 2:
            return ERROR;

        case 3:
            return WARN;

        case 4:
            return INFO;

        case 5:
            return DEBUG;

        case 6:
            return TRACE;

        case 7:
            return ALL;

        // Any number outside 0 to 7, such as 9 or -1, maps to WARN.
        default:
            return DEFAULT;
        }
    }

    public static LogLevel fromIntString(String intString) {
        return fromIntString(intString, DEFAULT);
    }

    public static LogLevel fromString(String logLevel) {
        // valueOf matches exact constant names only, so "info" or "Info" gives WARN; the null
        // check is needed because valueOf throws NullPointerException on a null name.
        if (logLevel == null)
            return DEFAULT;

        try {
            return LogLevel.valueOf(logLevel);
        } catch (IllegalArgumentException ex) {
            return DEFAULT;
        }
    }

    /**
     * Turns a level name into its number as text, for example "DEBUG" becomes "5".
     */
    public static String toIntString(String logLevel, LogLevel defaultValue) {
        if (logLevel == null)
            return defaultValue.toIntString();

        try {
            return LogLevel.valueOf(logLevel).toIntString();
        } catch (IllegalArgumentException ex) {
            return defaultValue.toIntString();
        }
    }

    public int toInt() {
        return value;
    }

    public static LogLevel fromIntString(String intString, LogLevel defaultValue) {
        if (intString == null)
            return defaultValue;

        try {
            // Only null or unparsable text yields defaultValue; a parsed number outside 0 to 7,
            // such as "9", yields WARN from fromInt regardless of defaultValue.
            return fromInt(Integer.parseInt(intString));
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    public static int toInt(LogLevel level) {
        if (level == null)
            return DEFAULT.toInt();
        return level.toInt();
    }

    public String toIntString() {
        return intString;
    }
}
