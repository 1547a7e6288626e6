/*
 * Holds per-product bytes, with rate and discount null until set.
 */
package usage.stats;

public class ProductRecord {

    public String accountId;
    public long bytes = 0L;
    public String name;
    public Double rate = null, discount = null;
    public String category, region, label;

}
