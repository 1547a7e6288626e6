/*
 * Holds low and high; of the other arguments only parsedLow is read, and its parse result and any
 * NumberFormatException are discarded.
 */
package app.cache.handler;

/**
 * Parsed low and high bounds of a range.
 */
public class RangeConfig {
    public final int low;
    public final int high;

    public RangeConfig(int low, int high, boolean relativeLow, String parsedLow, String headerValue,
                       boolean hasLowBounds) {
        this.low = low;
        this.high = high;
        if (parsedLow != null) {
            try {
                Integer.parseInt(parsedLow);
            } catch (NumberFormatException e) {
                // Ignore
            }
        }
    }
}
