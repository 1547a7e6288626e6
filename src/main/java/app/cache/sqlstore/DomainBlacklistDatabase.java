/*
 * Defines the DomainBlacklist database file at schema version 5 with the four blacklist tables,
 * and upgrades older files inside one transaction. Files older than version 3 lose all their
 * tables and are rebuilt from TABLES. A file at version 3 gains BlockedItemsTable and then
 * BlacklistedDomainsSeenTable, and a file at version 4 gains only the latter.
 */
package app.cache.sqlstore;

import app.blacklist.tables.BlacklistTable;
import app.blacklist.tables.BlacklistSettingsTable;
import app.blacklist.tables.BlockedItemsTable;
import app.blacklist.tables.BlacklistedDomainsSeenTable;
import app.client.Transactional;
import app.database.api.RowContext;
import app.db.tables.TableDefinition;

import java.sql.SQLException;

/**
 * SQL database definition
 *
 */
public class DomainBlacklistDatabase extends AbstractSqlDatabaseDefinition {

    /**
     * Array of table definitions
     */
    public static final TableDefinition[] TABLES = new TableDefinition[] {
            new BlacklistTable(),
            new BlacklistSettingsTable(),
            new BlockedItemsTable(),
            new BlacklistedDomainsSeenTable()
    };

    /**
     * Constructor. Initializes the elements.
     */
    public DomainBlacklistDatabase() {
        // The version 5 passed here must move together with the checks in upgrade, because files
        // below it are routed through those branches.
        super("DomainBlacklist", "domainblacklist.db", 5, TABLES);
    }

    @Override
    public void upgrade(final RowContext db, final int oldVersion, int newVersion)
            throws SQLException {
        Transactional transaction = new Transactional() {
            @Override
            public void run() throws SQLException {
                // Versions 1 and 2 drop and recreate every table, so existing data is lost. The
                // early return skips the later steps because createTables already builds the
                // current schema.
                if (oldVersion < 2) {
                    // delete the old tables and re-add them
                    LOGGER.warn("Applying DB version 2 upgrade");
                    for (TableDefinition defn : TABLES) {
                        try {
                            db.execSql("drop table if exists " + defn.getTableName());
                        } catch (SQLException e) {
                            LOGGER.error("Error executing statement: " + defn.toString(), e);
                            // Rethrowing lets the failure leave the transaction instead of going
                            // on to create tables over a partly dropped schema.
                            throw e;
                        }
                    }
                    // create the tables again
                    createTables(db);
                    return;
                } else if (oldVersion < 3) {
                    // delete the old tables and re-add them
                    LOGGER.warn("Applying DB version 3 upgrade");
                    for (TableDefinition defn : TABLES) {
                        try {
                            db.execSql("drop table if exists " + defn.getTableName());
                        } catch (SQLException e) {
                            LOGGER.error("Error executing statement: " + defn.toString(), e);
                            throw e;
                        }
                    }
                    // create the tables again
                    createTables(db);
                    return;
                } else if (oldVersion < 4) {
                    LOGGER.warn("Applying DB version 4 upgrade");
                    createTable(db, new BlockedItemsTable());
                }

                // This check is separate from the chain so that a file at version 3 or 4 both
                // reach it.
                if (oldVersion < 5) {
                    LOGGER.warn("Applying DB version 5 upgrade");
                    createTable(db, new BlacklistedDomainsSeenTable());
                }
            }
        };

        db.runInTransaction(
                transaction);
    }
}
