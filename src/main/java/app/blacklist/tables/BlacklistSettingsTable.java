/*
 * Defines the blacklist_settings name/value table. It has an autoincrement id and non-null text
 * name and value columns, a non-unique index on name, and three seed rows.
 */
package app.blacklist.tables;

import app.db.tables.TableDefinition;
import com.velledex.common.database.tables.ColumnDefinition;

public class BlacklistSettingsTable extends TableDefinition {
    public static final String[] indexStatements = {
            "create index idx_blacklist_settings_name on blacklist_settings(name)"
    };

    /**
     * The seed values are text: two settings start as empty strings and the file position starts
     * as the string '0', so readers must parse the position into a number.
     */
    public static final String[] initStatements = {
            "insert into blacklist_settings (name,value) values ('installed_version', '')",
            "insert into blacklist_settings (name,value) values ('working_file_name', '')",
            "insert into blacklist_settings (name,value) values ('working_file_position', '0')"
    };

    public BlacklistSettingsTable() {
        // Both name and value are not null, so an unset setting must be stored as an empty string,
        // as the seed rows do.
        super("blacklist_settings", new ColumnDefinition[]{
                new ColumnDefinition("id", ColumnDefinition.DataType.INTEGER, "primary key autoincrement"),
                new ColumnDefinition("name", ColumnDefinition.DataType.TEXT, "not null"),
                new ColumnDefinition("value", ColumnDefinition.DataType.TEXT, "not null")
        });
    }

    @Override
    public String[] getIndexes() {
        return indexStatements;
    }

    @Override
    public String[] getInitializations() {
        return initStatements;
    }
}
