package app.cache.sqlstore;

import android.database.sqlite.SQLiteOpenHelper;

import app.client.DatabaseHelperHolder;
import app.client.DatabaseOpenHelper;
import app.client.SqliteDatabase;
import app.client.Transactional;
import app.database.api.RowContext;

import java.sql.SQLException;

/**
 * Our DAO for fetching data or quick select calls
 */
public abstract class BaseDao {
    public RowContext database;
    public final DatabaseHelperHolder config;
    /**
     * @param config the config that provides us access to the database
     */
    public BaseDao(DatabaseHelperHolder config) {
        this.config = config;
    }

    /**
     * Checks that the opened database, if any, is a SqliteDatabase
     */
    public void checkDatabase() {
        if (database != null) {
            SqliteDatabase sqliteDatabase = (SqliteDatabase) database;
        }
    }

    /**
     * Requires openDatabase to have run first; with database still null this throws
     * NullPointerException.
     */
    public void runInTransaction(Transactional transaction) throws SQLException {
        database.runInTransaction(transaction);
    }


    public void openDatabase() throws SQLException {
        SQLiteOpenHelper helper = config.getHelper();
        // The helper is cast to DatabaseOpenHelper, so a holder returning any other
        // SQLiteOpenHelper fails here with ClassCastException; the database field stays null until
        // this succeeds.
        database = new SqliteDatabase(helper.getWritableDatabase(), config.accountConfig, (DatabaseOpenHelper) helper);


    }
}
