/*
 * Defines the response_hash_request table, storing a request's URL and headers plus an optional
 * hash_id that the last entry links to the _id of the response_hash table.
 */
package app.db.tables.stats;

import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.database.tables.ColumnDefinition.DataType;

import app.db.tables.ForeignKeyDefinition;
import app.db.tables.TableDefinition;

public class ResponseHashRequestTable extends TableDefinition {

    public ResponseHashRequestTable() {
        // hash_id appears twice: once as a plain INTEGER column with no constraint text, and once
        // as the foreign-key entry. The foreign-key entry renders after the ordinary columns
        // because it is last in the array.
        super("response_hash_request", new ColumnDefinition[]{
                new ColumnDefinition("_id", DataType.INTEGER, "primary key autoincrement"),
                new ColumnDefinition("request_url", DataType.TEXT, "not null"),
                new ColumnDefinition("request_headers", DataType.TEXT, "not null"),
                new ColumnDefinition("hash_id", DataType.INTEGER, null),
                new ForeignKeyDefinition("hash_id", "response_hash", "_id")});
    }
}
