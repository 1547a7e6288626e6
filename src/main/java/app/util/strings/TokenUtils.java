package app.util.strings;

/**
 * Tokens of comma-separated header values (Connection, Upgrade ...).
 */
public final class TokenUtils {
    private TokenUtils() {
    }

    /**
     * True when one of the comma-separated tokens of value equals token, ignoring case; false for
     * a null value.
     */
    public static boolean containsToken(String value, String token) {
        if (value == null) {
            return false;
        }
        for (String part : value.split(",")) {
            if (part.trim().equalsIgnoreCase(token)) {
                return true;
            }
        }
        return false;
    }
}
