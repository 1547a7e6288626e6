package app.cache.sqlstore;

import app.client.CursorReader;
import app.client.Transactional;
import app.database.api.RowContext;
import app.database.api.RowMapper;
import app.db.tables.ForeignKeyDefinition;
import app.db.tables.TableDefinition;
import app.util.text.TextBuilders;
import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.utilities.logging.MoboLogger;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

/**
 * Implements basic database structure that can be overloaded to facilitate
 * upgrading and general maintenance functions.
 */
public abstract class AbstractSqlDatabaseDefinition implements SqlDatabaseDefinition {
    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(AbstractSqlDatabaseDefinition.class.getSimpleName());
    public static final String ERROR_DUPLICATE_COLUMN = "duplicate column";

    private final String databaseName;
    private final String databaseFilename;
    private final int databaseVersion;
    private final List<TableDefinition> databaseTables;

    public AbstractSqlDatabaseDefinition(String name, String filename, int version, TableDefinition[] tables) {
        this.databaseName = name;
        this.databaseFilename = filename;
        this.databaseVersion = version;
        // The array is cloned and wrapped unmodifiable, so later changes to the caller's array
        // don't alter the table list.
        this.databaseTables = Collections.unmodifiableList(Arrays.asList(tables.clone()));
    }

    /**
     * Helper function to check if a column exists in a table. If the column
     * does not exist we will try to add the column to the table as a NULL column.
     *
     * @param table      Table to check
     * @param columnName Column to check if it exists
     * @return Whether or not column exists. False after a missing column was added.
     */
    private boolean doesColumnExist(RowContext database, final TableDefinition table, final ColumnDefinition columnName) {
        try {
            // LIMIT 0,1 reads at most one row; only the cursor's column names matter.
            String sql = "SELECT * FROM " + table.getTableName() + " LIMIT 0,1";

            final Boolean found = database.queryOne(sql, new RowMapper<Boolean>() {
                @Override
                public Boolean mapRow(CursorReader cursor) throws SQLException {
                    return cursor.getColumnIndex(columnName.columnName) != -1;
                }
            });

            if (found) {
                // Column found. Everything is good.
                return true;
            }

        } catch (Exception e) {
            // A "No result from query" error from the lookup is not logged; the code goes on to
            // add the column.
            if (!e.getMessage().contains("No result from query")) {
                LOGGER.error(TextBuilders.newStringBuilder("doesColumnExist() ").append(table.getTableName()).append(" error querying for column: ").append(columnName.columnName).toString(), e);
            }
        }

        // Column not found. A foreign key column is checked again and added as an integer column.
        if (columnName instanceof ForeignKeyDefinition) {
            final ForeignKeyDefinition fk = (ForeignKeyDefinition) columnName;
            try {
                String fkTableSql = "SELECT * FROM " + table.getTableName() + " LIMIT 0,1";

                final Boolean found = database.queryOne(fkTableSql, new RowMapper<Boolean>() {
                    @Override
                    public Boolean mapRow(CursorReader cursor) throws SQLException {
                        return cursor.getColumnIndex(fk.columnName) != -1;
                    }
                });

                if (found) {
                    // Column found. Everything is good.
                    return true;
                }
            } catch (Exception e) {
                if (!e.getMessage().contains("No result from query")) {
                    LOGGER.error(TextBuilders.newStringBuilder("doesColumnExist() ").append(table.getTableName()).append(" error querying for Foreign Key column: ").append(columnName.columnName).toString(), e);
                }
            }

            // Add the foreign key column as an integer column. It will fail if it already exists.
            String fkSql = TextBuilders.appendTwoBuilder(TextBuilders.newStringBuilder("alter table ").append(table.getTableName()).append(" add column "), fk.columnName, " integer null");
            try {
                database.execSql(fkSql);
                return false;
            } catch (SQLException e) {
                // A duplicate column error means the column already exists, so it counts as
                // present.
                if (e.getMessage().contains(ERROR_DUPLICATE_COLUMN)) {
                    return true;
                }
                LOGGER.error("doesColumnExist() Error executing the following statement: " + fkSql, e);
                return false;
            }

        } else {
            // Not a FK. We can add the column with a simple alter table statement
            String sql = TextBuilders.newStringBuilder("alter table ").append(table.getTableName()).append(" add column ").append(columnName.columnName).append(" ").append(columnName.dataType.getType()).append(" null").toString();
            try {
                // Try to add the column in to the table. It will fail if it already exists.
                database.execSql(sql);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("doesColumnExist() Altering table with new column was missing: " + sql);
                }

                // Can't long be sure here if it existed or need to add but we can assume the need to add.
                return false;
            } catch (SQLException e) {
                if (e.getMessage().contains(ERROR_DUPLICATE_COLUMN)) {
                    return true;
                } else {
                    LOGGER.error("doesColumnExist() Error executing the following statement: " + sql, e);
                }
            }
        }

        // Reached when the add failed for a reason other than a duplicate column.
        return false;
    }

    /**
     * Creates a table in a given database. Inserts any initial data into the
     * table if it is provided in the table definition.
     *
     * @param database Database to add table to.
     * @param table    TableDefinition of table to add to the database.
     * @throws SQLException
     */
    public void createTable(final RowContext database, final TableDefinition table) throws SQLException {
        database.runInTransaction(new Transactional() {

            @Override
            public void run() throws SQLException {
                // The table definition's toString is expected to be the full CREATE statement.
                String sql = table.toString();

                database.execSql(sql);

                if (table.getIndexes() != null) {
                    for (String index : table.getIndexes()) {
                        //index is already a full SQL statement
                        database.execSql(index);
                    }
                }

                // Check for initial data.
                if (table.getInitializations() != null) {

                    for (String initialization : table.getInitializations()) {
                        database.execSql(initialization);
                    }
                }
            }
        });
    }

    /**
     * Creates all tables in a given database.
     *
     * @param database Database to create tables in.
     * @throws SQLException
     */
    @Override
    public void createTables(RowContext database) throws SQLException {
        // Tables are created in list order, so a table must come after any table it depends on.
        for (TableDefinition table : getTableDefinitions()) {
            createTable(database, table);
        }
    }

    /**
     * Drops all database tables in a given database.
     *
     * @param database Database to drop tables from.
     */
    @Override
    public void dropTables(RowContext database) {
        // Each failure is logged and skipped so one bad table does not stop the rest from being
        // dropped.
        for (TableDefinition table : getTableDefinitions()) {
            try {
                String sql = "DROP TABLE IF EXISTS " + table.getTableName();

                database.execSql(sql);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("dropTables() Table dropped successfully {}", table.getTableName());
                }
            } catch (SQLException e) {
                // Log the error and go on with the next table.
                LOGGER.error("dropTables() table drop error", e);
            }
        }
    }

    /**
     * @return Database file name.
     */
    @Override
    public final String getDatabaseFilename() {
        return databaseFilename;
    }

    /**
     * @return Database name as given to the constructor
     */
    @Override
    public final String getDatabaseName() {
        return databaseName;
    }

    /**
     * @return Database version.
     */
    @Override
    public final int getDatabaseVersion() {
        return databaseVersion;
    }

    /**
     * @return List of tables of this database.
     */
    public List<TableDefinition> getTableDefinitions() {
        return databaseTables;
    }

    /**
     * Make sure that all tables are valid by checking every column to
     * ensure that it exists. Column will be added if it doesn't exist.
     *
     * @return true if all tables are valid. False if not.
     */
    @Override
    public boolean isValid(RowContext database) {
        // Every column of every table is checked even after a failure, so all missing columns get
        // their add attempt in one call.
        boolean isValid = true;


        for (TableDefinition table : getTableDefinitions()) {
            Boolean tableIsValid = true;

            for (ColumnDefinition column : table.getColumnDefinitions()) {

                if (!doesColumnExist(database, table, column)) {
                    LOGGER.warn("SimpleSQLDatabaseDefinition.isValid() {} table does NOT contain column: {} ", table.getTableName(), column.columnName);
                    tableIsValid = false;
                }
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("SimpleSQLDatabaseDefinition.isValid() Table: {} = {}", table.getTableName(), (tableIsValid ? "Valid" : "Invalid"));
            }

            isValid &= tableIsValid;
        }

        return isValid;
    }
}
