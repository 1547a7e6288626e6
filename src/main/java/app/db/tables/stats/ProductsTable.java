/*
 * Defines the products table. Product id, name, oid, category, billing and both dates are
 * required; the description and terms texts are optional. It adds no indexes or seed rows.
 */
package app.db.tables.stats;

import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.database.tables.ColumnDefinition.DataType;

import app.db.tables.TableDefinition;

public class ProductsTable extends TableDefinition {

    public ProductsTable() {
        super("products", buildColumns());
    }

    /**
     * Returns a fresh array on each call. The constructor passes it straight to TableDefinition,
     * which renders the columns in this order. create_date and update_date are INTEGER and
     * required, so inserts must supply them.
     */
    public static ColumnDefinition[] buildColumns() {
        return new ColumnDefinition[]{
            new ColumnDefinition("_id", DataType.INTEGER, "primary key autoincrement"),
            new ColumnDefinition("product_id", DataType.TEXT, "not null"),
            new ColumnDefinition("product_name", DataType.TEXT, "not null"),
            new ColumnDefinition("oid", DataType.INTEGER, "not null"),
            new ColumnDefinition("short_description", DataType.TEXT, "null"),
            new ColumnDefinition("long_description", DataType.TEXT, "null"),
            new ColumnDefinition("terms_and_conditions", DataType.TEXT, "null"),
            new ColumnDefinition("product_category", DataType.TEXT, "not null"),
            new ColumnDefinition("create_date", DataType.INTEGER, "not null"),
            new ColumnDefinition("update_date", DataType.INTEGER, "not null"),
            new ColumnDefinition("product_billing", DataType.TEXT, "not null")};
    }
}
