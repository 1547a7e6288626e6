/*
 * Defines the server_quota_tracking table with a single required quota_remaining column and seeds
 * it with one row.
 */
package app.db.tables.stats;

import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.database.tables.ColumnDefinition.DataType;

import app.db.tables.TableDefinition;

public class ServerQuotaTrackingTable extends TableDefinition {

    /**
     * Seeds a row with quota_remaining 0 and lets _id be assigned. It must run after the create
     * statement, and each further run adds another row.
     */
    public static final String[] initStatements = {
            "insert into server_quota_tracking (quota_remaining) values (0)"
    };

    public ServerQuotaTrackingTable() {
        super("server_quota_tracking", new ColumnDefinition[]{
                new ColumnDefinition("_id", DataType.INTEGER, "primary key autoincrement"),
                new ColumnDefinition("quota_remaining", DataType.INTEGER, "not null")
        });
    }

    @Override
    public String[] getInitializations() {
        return initStatements;
    }
}
