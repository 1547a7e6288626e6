/*
 * Defines a settings table of name/value text rows, with an index on the setting name and one seed
 * row.
 */
package app.db.tables.core;

import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.database.tables.ColumnDefinition.DataType;

import app.db.tables.TableDefinition;

public class SettingsTable extends TableDefinition {

    public static final String[] indexStatements = {
            "create index idx_settings_setting on settings(setting)"
    };

    /**
     * Inserts the seed row with value '0' stored as text, since value is a TEXT column; it must
     * run after the table is created. The index on setting is not unique, so running this twice
     * leaves two rows for the same setting.
     */
    public static final String[] initStatements = {
            "insert into settings (setting,value) values ('last_consistency_check_time', '0')"
    };

    public SettingsTable() {
        super("settings",new ColumnDefinition[]{
                new ColumnDefinition("id",DataType.INTEGER,"primary key autoincrement"),
                new ColumnDefinition("setting",DataType.TEXT,"not null"),
                new ColumnDefinition("value",DataType.TEXT,"not null")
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
