/*
 * Defines the licenses table, whose 25 columns describe a purchasable license: identifiers, type,
 * duration and name, display texts, price and billing, level and availability flags, several date
 * columns, and optional provider and trial fields. It has no indexes or seed rows, so getIndexes
 * and getInitializations return the inherited null.
 */
package app.db.tables.stats;

import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.database.tables.ColumnDefinition.DataType;

import app.db.tables.TableDefinition;

public class LicensesTable extends TableDefinition {

    /**
     * The column list comes from the static buildColumns. It can be called here, before the
     * superclass constructor runs, because it uses no instance state.
     */
    public LicensesTable() {
        super("licenses", buildColumns());
    }

    /**
     * Builds a new array on every call, so a caller can read or extend the list without touching
     * the array held by an existing table. Columns marked not null must be supplied on every
     * insert; these include price, billing and the four INTEGER dates from license_expiration_date
     * to update_date. The descriptive texts and provider fields may be left null.
     */
    public static ColumnDefinition[] buildColumns() {
        return new ColumnDefinition[]{
                new ColumnDefinition("_id", DataType.INTEGER, "primary key autoincrement"),
                new ColumnDefinition("product_id", DataType.TEXT, "not null"),
                new ColumnDefinition("license_id", DataType.TEXT, "not null"),
                new ColumnDefinition("license_type", DataType.TEXT, "not null"),
                new ColumnDefinition("license_duration", DataType.TEXT, "not null"),
                new ColumnDefinition("license_name", DataType.TEXT, "not null"),
                new ColumnDefinition("short_description", DataType.TEXT, "null"),
                new ColumnDefinition("long_description", DataType.TEXT, "null"),
                new ColumnDefinition("purchase_button_text_inactive", DataType.TEXT, "null"),
                new ColumnDefinition("purchase_button_text_active", DataType.TEXT, "null"),
                new ColumnDefinition("product_price", DataType.TEXT, "not null"),
                new ColumnDefinition("license_level", DataType.INTEGER, "not null"),
                new ColumnDefinition("available_for_purchase", DataType.INTEGER, "not null"),
                new ColumnDefinition("license_expiration_date", DataType.INTEGER, "not null"),
                new ColumnDefinition("cancelled_date", DataType.INTEGER, "not null"),
                new ColumnDefinition("create_date", DataType.INTEGER, "not null"),
                new ColumnDefinition("update_date", DataType.INTEGER, "not null"),
                new ColumnDefinition("boku_service_id", DataType.TEXT, "null"),
                new ColumnDefinition("product_billing", DataType.TEXT, "not null"),
                new ColumnDefinition("promo_text_1", DataType.TEXT, "null"),
                new ColumnDefinition("display_sequence", DataType.INTEGER, "null"),
                new ColumnDefinition("provider_enabled", DataType.INTEGER, "null"),
                new ColumnDefinition("trial_period_ms", DataType.INTEGER, "null"),
                new ColumnDefinition("mmc_purchase_report", DataType.INTEGER, "null"),
                new ColumnDefinition("last_provider_expiration", DataType.INTEGER, "null")
        };
    }
}
