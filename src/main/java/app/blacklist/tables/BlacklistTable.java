/*
 * Defines the blacklist table, which pairs a domain with a category. Both are required text
 * columns, and the pair must be unique.
 */
package app.blacklist.tables;

import app.db.tables.TableDefinition;
import com.velledex.common.database.tables.ColumnDefinition;

public class BlacklistTable extends TableDefinition {
    /**
     * The unique index rejects a second row for the same domain and category, while one domain may
     * still appear under several categories.
     */
    public static final String[] indexStatements = {
            "create unique index idx_blacklist_domain_category on blacklist(domain,category)"
    };

    public BlacklistTable() {
        super("blacklist", new ColumnDefinition[]{
                new ColumnDefinition("id", ColumnDefinition.DataType.INTEGER, "primary key autoincrement"),
                new ColumnDefinition("domain", ColumnDefinition.DataType.TEXT, "not null"),
                new ColumnDefinition("category", ColumnDefinition.DataType.TEXT, "not null")
        });
    }

    @Override
    public String[] getIndexes() {
        return indexStatements;
    }
}
