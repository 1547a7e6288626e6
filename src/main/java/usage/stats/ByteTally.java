/*
 * Pairs a key with a byte count that starts at zero.
 */
package usage.stats;

public class ByteTally {
    public String key;
    public long bytes = 0L;

}
