/*
 * Holds a string stamped at construction with the current epoch milliseconds.
 */
package usage.stats;

public class StampedValue {

    public long createdAtMillis = System.currentTimeMillis();

    public String value;

}
