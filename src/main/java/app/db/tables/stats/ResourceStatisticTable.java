/*
 * Defines the resource_statistic table of per-resource request counts and byte totals, plus a
 * ready-made select over all its columns ordered by domain.
 */
package app.db.tables.stats;

import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.database.tables.ColumnDefinition.DataType;

import app.util.text.TextBuilders;
import app.preferences.StringUtils;
import app.db.tables.TableDefinition;

public class ResourceStatisticTable extends TableDefinition {

    /**
     * Lists the same seven columns the constructor declares, but with domain before resource_name.
     * Result columns from selectQuery follow this order, so reads by position must use it rather
     * than the table's declared order.
     */
    public static final String[] columnNames = new String[]{"_id", "domain",
            "resource_name", "requests",
            "bytes_in", "bytes_out", "last_request_date"};
    /**
     * Built once, when the class is loaded, by joining columnNames with ", " through
     * StringUtils.join. The table name is written here separately from the constructor argument,
     * so the two must be kept equal.
     */
    public static final String selectQuery = TextBuilders.newStringBuilder("SELECT ").
            append(StringUtils.join(columnNames, ", ")).append(" FROM ").
            append("resource_statistic").append(" ORDER BY ").
            append("domain").toString();

    public ResourceStatisticTable() {
        super("resource_statistic", new ColumnDefinition[]{
                new ColumnDefinition("_id", DataType.INTEGER, "primary key autoincrement"),
                new ColumnDefinition("resource_name", DataType.TEXT, "not null"),
                new ColumnDefinition("domain", DataType.TEXT, "not null"),
                new ColumnDefinition("requests", DataType.INTEGER, "not null"),
                new ColumnDefinition("bytes_in", DataType.INTEGER, "not null"),
                new ColumnDefinition("bytes_out", DataType.INTEGER, "not null"),
                new ColumnDefinition("last_request_date", DataType.INTEGER, "not null")});
    }
}
