/*
 * Defines the wifi_session_count table: one row per SSID and date, with secured and unsecured
 * session counts, boosted counts and state, and posting status, indexed on date.
 */
package app.db.tables.stats;

import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.database.tables.ColumnDefinition.DataType;

import app.db.tables.TableDefinition;

public class WifiSessionCountTable extends TableDefinition {

    /**
     * The single index on date supports filtering or ordering by day. It repeats the table name,
     * so it must change along with the constructor's argument.
     */
    public static final String[] indexStatements = {
            "create index idx_wifi_session_count_date on wifi_session_count(date)"
    };

    public WifiSessionCountTable() {
        super("wifi_session_count", buildColumns());
    }

    /**
     * Returns a new array on each call. Every column other than _id is not null, including the
     * posting and boosted fields, so an insert must supply all nine of them.
     */
    public static ColumnDefinition[] buildColumns() {
        return new ColumnDefinition[]{
                new ColumnDefinition("_id", DataType.INTEGER, "primary key autoincrement"),
                new ColumnDefinition("ssid", DataType.TEXT, "not null"),
                new ColumnDefinition("secured_count", DataType.INTEGER, "not null"),
                new ColumnDefinition("unsecured_count", DataType.INTEGER, "not null"),
                new ColumnDefinition("date", DataType.INTEGER, "not null"),
                new ColumnDefinition("posted_to_mmc", DataType.INTEGER, "not null"),
                new ColumnDefinition("attempt_post_to_mmc_date", DataType.INTEGER, "not null"),
                new ColumnDefinition("protected_boosted_count", DataType.INTEGER, "not null"),
                new ColumnDefinition("unprotected_boosted_count", DataType.INTEGER, "not null"),
                new ColumnDefinition("boosted_session_state", DataType.INTEGER, "not null")
        };
    }

    @Override
    public String[] getIndexes() {
        return indexStatements;
    }
}
