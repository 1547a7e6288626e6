/*
 * Defines the monthly_statistics table by reusing UserStatisticsTable through its two-argument
 * constructor, with its own table name and column list. It drops the inherited user_statistics
 * indexes by returning null from getIndexes.
 */
package app.db.tables.stats;

import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.database.tables.ColumnDefinition.DataType;

public class MonthlyStatisticsTable extends UserStatisticsTable {

    /**
     * Inside this class, buildColumns resolves to MonthlyStatisticsTable's own static method, not
     * the one with the same name in UserStatisticsTable. Static methods are hidden rather than
     * overridden.
     */
    public MonthlyStatisticsTable() {
        super("monthly_statistics", buildColumns());
    }

    /**
     * This override is needed because the inherited statements all create indexes on
     * user_statistics; without it, this table would return statements that target the other table.
     * Null here means no index statements for monthly_statistics.
     */
    @Override
    public String[] getIndexes() {
        return null;
    }

    /**
     * Lists the same 27 columns, in the same order and with the same constraints, as
     * UserStatisticsTable.buildColumns, but as a separate array. A column added to one list is
     * therefore not added to the other. Each call returns a new array.
     */
    public static ColumnDefinition[] buildColumns() {
        return new ColumnDefinition[]{
                new ColumnDefinition("_id", DataType.INTEGER, "primary key autoincrement"),
                new ColumnDefinition("referer_domain", DataType.TEXT, "not null"),
                new ColumnDefinition("stat_source", DataType.TEXT, "not null"),
                new ColumnDefinition("optimization_level", DataType.INTEGER, "not null"),
                new ColumnDefinition("server_region_host", DataType.TEXT, "null"),
                new ColumnDefinition("server_region_port", DataType.INTEGER, "not null"),
                new ColumnDefinition("bytes_from_cache_total", DataType.INTEGER, "not null"),
                new ColumnDefinition("bytes_total", DataType.INTEGER, "not null"),
                new ColumnDefinition("cached_request_time", DataType.INTEGER, "not null"),
                new ColumnDefinition("non_cached_request_time", DataType.INTEGER, "not null"),
                new ColumnDefinition("connection_type", DataType.INTEGER, "null"),
                new ColumnDefinition("create_date", DataType.INTEGER, "not null"),
                new ColumnDefinition("original_content_length_from_network", DataType.INTEGER, "not null"),
                new ColumnDefinition("compressed_content_length_from_network", DataType.INTEGER, "not null"),
                new ColumnDefinition("bytes_out_encrypted", DataType.INTEGER, "not null"),
                new ColumnDefinition("bytes_in_encrypted", DataType.INTEGER, "not null"),
                new ColumnDefinition("bytes_out_non_encrypted", DataType.INTEGER, "not null"),
                new ColumnDefinition("bytes_in_non_encrypted", DataType.INTEGER, "not null"),
                new ColumnDefinition("requests_throttled", DataType.INTEGER, "not null"),
                new ColumnDefinition("video_savings", DataType.INTEGER, "not null"),
                new ColumnDefinition("video_throttle_rate", DataType.INTEGER, "null"),
                new ColumnDefinition("protection_level", DataType.INTEGER, "not null"),
                new ColumnDefinition("requests_total", DataType.INTEGER, "not null"),
                new ColumnDefinition("secured_wifi_session_count", DataType.INTEGER, "not null"),
                new ColumnDefinition("unsecured_wifi_session_count", DataType.INTEGER, "not null"),
                new ColumnDefinition("active_network", DataType.INTEGER, "not null"),
                new ColumnDefinition("doubletap_winners", DataType.INTEGER, "not null")
        };
    }
}
