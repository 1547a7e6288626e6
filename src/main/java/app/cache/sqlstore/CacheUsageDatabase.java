/*
 * Defines the CacheUsage database, stored in cacheusage.db at version 1, with the file-list and
 * settings tables; upgrade does nothing, so a version change performs no schema migration.
 */
package app.cache.sqlstore;

import app.database.api.RowContext;
import app.db.tables.TableDefinition;
import app.db.tables.core.AccountSortedFileListTable;
import app.db.tables.core.SettingsTable;

import java.sql.SQLException;

public class CacheUsageDatabase extends AbstractSqlDatabaseDefinition {

    public static final TableDefinition[] TABLES = {
            new AccountSortedFileListTable(),
            new SettingsTable()
    };

    public CacheUsageDatabase() {
        super("CacheUsage", "cacheusage.db", 1, TABLES);
    }

    @Override
    public void upgrade(RowContext database, int oldVersion, int newVersion) throws SQLException {
    }
}
