/*
 * Defines the blacklisted_domains_seen table, which holds a per-domain seen count, a blocked flag,
 * a last-seen value, and two optional posting columns, indexed uniquely by domain and blocked
 * flag.
 */
package app.blacklist.tables;

import app.db.tables.TableDefinition;
import com.velledex.common.database.tables.ColumnDefinition;

public class BlacklistedDomainsSeenTable extends TableDefinition {
    /**
     * Because the unique index covers (domain, is_blocked), one domain can have at most one row
     * for each distinct flag value, for example one row with 0 and one with 1.
     */
    public static final String[] indexStatements = {
            "create unique index idx_blacklisted_domains_seen_domain_is_blocked on blacklisted_domains_seen(domain,is_blocked)"
    };

    public BlacklistedDomainsSeenTable() {
        // The last two columns are the only ones declared null, so a row can be inserted before
        // those values exist.
        super("blacklisted_domains_seen", new ColumnDefinition[]{
                new ColumnDefinition("id", ColumnDefinition.DataType.INTEGER, "primary key autoincrement"),
                new ColumnDefinition("domain", ColumnDefinition.DataType.TEXT, "not null"),
                new ColumnDefinition("seen_count", ColumnDefinition.DataType.INTEGER, "not null"),
                new ColumnDefinition("is_blocked", ColumnDefinition.DataType.INTEGER, "not null"),
                new ColumnDefinition("last_seen", ColumnDefinition.DataType.INTEGER, "not null"),
                new ColumnDefinition("last_post_seen_count", ColumnDefinition.DataType.INTEGER, "null"),
                new ColumnDefinition("post_to_mmc_date", ColumnDefinition.DataType.INTEGER, "null")
        });
    }

    @Override
    public String[] getIndexes() {
        return indexStatements;
    }
}
