/*
 * Defines the daily_domain_statistic table, one row per domain and timestamp with the bytes served
 * from cache and an optional connection type, and supplies four single-column indexes.
 */
package app.db.tables.stats;

import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.database.tables.ColumnDefinition.DataType;

import app.db.tables.TableDefinition;

public class DailyDomainStatisticTable extends TableDefinition {

    /**
     * There is one index per filtered column, and each statement repeats the table name, so
     * renaming the table means editing them as well. The connection_type index also covers rows
     * where that column is null, since the column allows null.
     */
    public static final String[] indexStatements = {
            "create index idx_daily_domain_statistic_domain on daily_domain_statistic(domain)",
            "create index idx_daily_domain_statistic_timestamp on daily_domain_statistic(timestamp)",
            "create index idx_daily_domain_statistic_connection_type on daily_domain_statistic(connection_type)",
            "create index idx_daily_domain_statistic_bytes_from_cache on daily_domain_statistic(bytes_from_cache)"
    };

    public DailyDomainStatisticTable() {
        super("daily_domain_statistic", new ColumnDefinition[]{
                new ColumnDefinition("_id", DataType.INTEGER, "primary key autoincrement"),
                new ColumnDefinition("domain", DataType.TEXT, "not null"),
                new ColumnDefinition("bytes_from_cache", DataType.INTEGER, "not null"),
                new ColumnDefinition("timestamp", DataType.INTEGER, "not null"),
                new ColumnDefinition("connection_type", DataType.INTEGER, "null")});
    }

    @Override
    public String[] getIndexes() {
        return indexStatements;
    }
}
