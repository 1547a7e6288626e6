/*
 * Contract for a SQL database description: its name, file and version; creating, dropping and
 * checking its tables against a RowContext; and upgrading between versions.
 */
package app.cache.sqlstore;

import app.database.api.RowContext;

import java.sql.SQLException;

public interface SqlDatabaseDefinition {

    void createTables(RowContext database) throws SQLException;

    void dropTables(RowContext database) throws SQLException;

    String getDatabaseFilename();

    String getDatabaseName();

    int getDatabaseVersion();

    boolean isValid(RowContext database) throws SQLException;

    /**
     * Upgrade oldVersion to newVersion
     */
    void upgrade(RowContext database, int oldVersion, int newVersion) throws SQLException;
}
