/*
 * Defines the network_access_point table, recording an access point's type and ids, an optional
 * cell type, location and client info, and its posting state. It has no indexes or seed rows.
 */
package app.db.tables.stats;

import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.database.tables.ColumnDefinition.DataType;

import app.db.tables.TableDefinition;

public class NetworkAccessPointTable extends TableDefinition {

    public NetworkAccessPointTable() {
        super("network_access_point", buildColumns());
    }

    /**
     * Builds a new array on each call. latitude and longitude are REAL and nullable, so a point
     * without a location can still be stored. posted_to_mmc and attempt_post_to_mmc_date are
     * required and must be given on insert.
     */
    public static ColumnDefinition[] buildColumns() {
        return new ColumnDefinition[]{
                new ColumnDefinition("_id", DataType.INTEGER, "primary key autoincrement"),
                new ColumnDefinition("ap_type", DataType.TEXT, "not null"),
                new ColumnDefinition("network_access_point_id", DataType.TEXT, "not null"),
                new ColumnDefinition("network_id", DataType.TEXT, "not null"),
                new ColumnDefinition("cell_type", DataType.TEXT, "null"),
                new ColumnDefinition("latitude", DataType.REAL, "null"),
                new ColumnDefinition("longitude", DataType.REAL, "null"),
                new ColumnDefinition("more_info_client", DataType.TEXT, "null"),
                new ColumnDefinition("posted_to_mmc", DataType.INTEGER, "not null"),
                new ColumnDefinition("attempt_post_to_mmc_date", DataType.INTEGER, "not null"),
                new ColumnDefinition("create_date", DataType.INTEGER, "not null")
        };
    }
}
