/*
 * Defines the blocked_items table, which holds a block count for each block date and has a
 * non-unique index on the date.
 */
package app.blacklist.tables;

import app.db.tables.TableDefinition;
import com.velledex.common.database.tables.ColumnDefinition;

public class BlockedItemsTable extends TableDefinition {
    /**
     * The index speeds up lookups and ordering by block_date; since it is not unique, several rows
     * may share the same date.
     */
    public static final String[] indexStatements = {
            "create index idx_blocked_items_block_date on blocked_items(block_date)"
    };

    public BlockedItemsTable() {
        super("blocked_items", new ColumnDefinition[]{
                new ColumnDefinition("id", ColumnDefinition.DataType.INTEGER, "primary key autoincrement"),
                new ColumnDefinition("block_date", ColumnDefinition.DataType.INTEGER, "not null"),
                new ColumnDefinition("block_count", ColumnDefinition.DataType.INTEGER, "not null")
        });
    }

    @Override
    public String[] getIndexes() {
        return indexStatements;
    }
}
