/*
 * Plain row of label, name, count, byte totals and duration.
 */
package usage.stats;

public class UsageRow {

    public String label, name;

    public int count;

    public long bytesIn, bytesOut, duration;

}
