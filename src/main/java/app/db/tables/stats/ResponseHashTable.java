/*
 * Defines the response_hash table of per-account response hashes and sizes, with one composite
 * index; response_hash_request rows point at its _id.
 */
package app.db.tables.stats;

import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.database.tables.ColumnDefinition.DataType;

import app.db.tables.TableDefinition;

public class ResponseHashTable extends TableDefinition {

    /**
     * The index orders account_uid, then response_hash, then response_size. It serves lookups that
     * filter by account first and then by hash, optionally with size; a filter on hash alone does
     * not start from its leading column.
     */
    public static final String[] indexStatements = {
            "create index idx_response_hash_account_uid_response_hash_response_size on response_hash(account_uid,response_hash,response_size)"
    };

    public ResponseHashTable() {
        super("response_hash",new ColumnDefinition[]{
                new ColumnDefinition("_id", DataType.INTEGER, "primary key autoincrement"),
                new ColumnDefinition("account_uid",DataType.INTEGER, "not null"),
                new ColumnDefinition("response_hash", DataType.TEXT, "not null"),
                new ColumnDefinition("response_size", DataType.INTEGER, "not null")
        });
    }

    @Override
    public String[] getIndexes() {
        return indexStatements;
    }
}
