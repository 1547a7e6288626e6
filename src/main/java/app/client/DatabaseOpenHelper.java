/*
 * Ties a SqlDatabaseDefinition to Android's SQLiteOpenHelper. The file name and version come from
 * the schema, and Android's create and upgrade callbacks run the schema's createTables or upgrade
 * through an SqliteDatabase adapter, then verify the result with checkDatabase. checkDatabase is
 * also reached from SqliteDatabase.handleException when that adapter's listener is this helper.
 * Checked SQLExceptions from the schema are turned into unchecked ones before they leave these
 * methods.
 */
package app.client;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.account.ServiceDescriptor;
import app.cache.sqlstore.SqlDatabaseDefinition;
import app.database.api.RowContext;

import com.velledex.utilities.logging.MoboLogger;

import java.sql.SQLException;

import org.slf4j.Logger;

public class DatabaseOpenHelper extends SQLiteOpenHelper implements Migration {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(DatabaseOpenHelper.class.getSimpleName());
    public final SqlDatabaseDefinition schema;
    public final ServiceDescriptor accountConfig;


    public DatabaseOpenHelper(Context context, SqlDatabaseDefinition schema, ServiceDescriptor accountConfig) {
        // A null CursorFactory selects Android's default cursors; raising
        // schema.getDatabaseVersion() above the stored version is what makes Android call
        // onUpgrade.
        super(context, schema.getDatabaseFilename(), null, schema.getDatabaseVersion());

        this.schema = schema;
        this.accountConfig = accountConfig;
    }

    /**
     * Validity is decided by schema.isValid; an invalid schema is repaired by dropping and
     * recreating the tables, so stored rows are lost rather than migrated.
     */
    public final void checkDatabase(RowContext rowContext) {

        try {

            if (schema.isValid(rowContext)) {

                if (LOG.isDebugEnabled()) {
                    LOG.debug("SQLiteDatabaseOpenHelper.checkDatabase() Database is valid");
                }
                return;
            }
        } catch (SQLException e) {

            // SqliteDatabase wraps Android's unchecked SQLException as the cause of a checked one;
            // rethrowing that cause hands callers the original exception, and any other failure
            // becomes a RuntimeException.
            Throwable cause = e.getCause();

            if (cause instanceof android.database.SQLException) {
                throw (android.database.SQLException) cause;
            }

            throw new RuntimeException(e);
        }

        LOG.error("SQLiteDatabaseOpenHelper.checkDatabase() Database is NOT valid. "
                + "Dropping all tables and recreating");

        try {
            schema.dropTables(rowContext);
            schema.createTables(rowContext);
        } catch (SQLException e) {
            Throwable cause = e.getCause();
            if (cause instanceof android.database.SQLException) {
                throw (android.database.SQLException) cause;
            }
            throw new RuntimeException(e);
        }
    }

    public void onCreate(SQLiteDatabase database) {

        LOG.info("Creating database: {}", schema.getDatabaseName());

        // The null listener keeps handleException from calling checkDatabase while tables are
        // being created, so a failure here cannot start a nested drop and recreate.
        SqliteDatabase sqliteDatabase = new SqliteDatabase(database, accountConfig, null);

        try {
            schema.createTables(sqliteDatabase);
        } catch (SQLException e) {
            Throwable cause = e.getCause();
            if (cause instanceof android.database.SQLException) {
                throw (android.database.SQLException) cause;
            }
            throw new RuntimeException(e);
        }
        // Runs right after creation, so if isValid disagrees with what createTables built, the
        // fresh tables are dropped and made again.
        checkDatabase(sqliteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        LOG.warn("Upgrading database: name={}, oldVersion={}, newVersion={}",
                schema.getDatabaseName(), oldVersion, newVersion);

        SqliteDatabase sqliteDatabase = new SqliteDatabase(database, accountConfig, null);

        try {
            schema.upgrade(sqliteDatabase, oldVersion, newVersion);
        } catch (SQLException e) {
            Throwable cause = e.getCause();
            if (cause instanceof android.database.SQLException) {
                throw (android.database.SQLException) cause;
            }
            throw new RuntimeException(e);
        }
        // A schema still judged invalid after the upgrade is rebuilt from scratch here.
        checkDatabase(sqliteDatabase);
    }
}
