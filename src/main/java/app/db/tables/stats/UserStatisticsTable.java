/*
 * Defines the user_statistics table: 27 columns of per-referer-domain traffic statistics, such as
 * byte totals, cached and uncached request times, encrypted and unencrypted byte counts,
 * throttling, video figures and Wi-Fi session counts, together with six indexes. It extends
 * DomainStatisticTableDefinition rather than TableDefinition directly. Its second constructor lets
 * MonthlyStatisticsTable reuse the class with another name and column list.
 */
package app.db.tables.stats;

import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.database.tables.ColumnDefinition.DataType;
import com.velledex.common.database.tables.datausage.DomainStatisticTableDefinition;

public class UserStatisticsTable extends DomainStatisticTableDefinition {

    /**
     * Each statement names user_statistics literally, so a subclass using another table name must
     * override getIndexes, as MonthlyStatisticsTable does by returning null. Four of the indexes
     * cover one byte-count column each. Java allows the trailing comma after the last entry and it
     * adds no element, so the array holds six statements.
     */
    public static final String[] indexStatements = new String[]{
            "create index idx_user_statistics_referer_domain on user_statistics(referer_domain)",
            "create index idx_user_statistics_create_date on user_statistics(create_date)",
            "create index id_xuser_statistics_bytes_in_encrypted on user_statistics(bytes_in_encrypted)",
            "create index id_xuser_statistics_bytes_out_encrypted on user_statistics(bytes_out_encrypted)",
            "create index id_xuser_statistics_bytes_in_non_encrypted on user_statistics(bytes_in_non_encrypted)",
            "create index id_xuser_statistics_bytes_out_non_encrypted on user_statistics(bytes_out_non_encrypted)",
    };

    /**
     * Creates the default table; buildColumns here resolves to this class's own static method.
     */
    public UserStatisticsTable() {
        super("user_statistics", buildColumns());
    }

    /**
     * Returns a new array on each call, and the create statement renders the columns in array
     * order. server_region_host, connection_type and video_throttle_rate are the only columns
     * marked null. Every other column apart from _id is not null and must be given on insert.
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

    /**
     * Returns the shared static array, which subclasses inherit unless they override this method.
     */
    @Override
    public String[] getIndexes() {
        return indexStatements;
    }

    /**
     * Passes a caller-chosen name and column list to the superclass. getIndexes still returns the
     * user_statistics statements unless the subclass overrides it.
     */
    public UserStatisticsTable(String tableName, ColumnDefinition[] columnDefinitions) {
        super(tableName, columnDefinitions);
    }
}
