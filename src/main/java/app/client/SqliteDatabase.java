/*
 * Adapts an Android SQLiteDatabase to the RowContext operations used by the schema and the stores.
 * When an Android call throws Android's unchecked SQLException, the operation first runs
 * handleException, then rethrows the exception as the cause of a checked java.sql.SQLException,
 * which DatabaseOpenHelper later unwraps. Queries wrap their cursor in a CursorReader for the
 * RowMapper or RowFilter and close it in a finally block.
 */
package app.client;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import app.account.ServiceDescriptor;
import app.database.api.QueryParams;
import app.database.api.RowContext;
import app.database.api.RowFilter;
import app.database.api.RowMapper;

import com.velledex.utilities.logging.MoboLogger;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class SqliteDatabase implements RowContext {

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(SqliteDatabase.class.getSimpleName());
    public final SQLiteDatabase database;
    public final ServiceDescriptor accountConfig;
    /**
     * When non-null this must be a DatabaseOpenHelper, since handleException casts it to one;
     * DatabaseOpenHelper passes null for the instances it creates.
     */
    public final Migration listener;

    public SqliteDatabase(SQLiteDatabase database, ServiceDescriptor accountConfig, Migration listener) {
        this.database = database;
        this.accountConfig = accountConfig;
        this.listener = listener;
    }

    /**
     * Copies params.valueByName into ContentValues, choosing the put overload from the class
     * recorded under the same name in params.typeByName; count=5 declared Integer and label="x"
     * declared String give two entries. Only Integer, Long, Double, Byte, Float, Short, Boolean
     * and String are copied, and an entry of any other declared type, such as BigDecimal, is left
     * out without notice. Each value must be an instance of its declared class or the cast throws
     * ClassCastException.
     */
    public static ContentValues toContentValues(QueryParams params) {

        ContentValues cv = new ContentValues();

        Iterator it = Collections.unmodifiableMap(params.valueByName).entrySet().iterator();

        while (it.hasNext()) {

            Map.Entry entry = (Map.Entry) it.next();
            String name = (String) entry.getKey();
            Object value = entry.getValue();
            Class<?> clazz = params.typeByName.get(name);

            if (Number.class.isAssignableFrom(clazz)) {

                if (Integer.class.equals(clazz)) {
                    cv.put(name, (Integer) value);
                } else if (Long.class.equals(clazz)) {
                    cv.put(name, (Long) value);
                } else if (Double.class.equals(clazz)) {
                    cv.put(name, (Double) value);
                } else if (Byte.class.equals(clazz)) {
                    cv.put(name, (Byte) value);
                } else if (Float.class.equals(clazz)) {
                    cv.put(name, (Float) value);
                } else if (Short.class.equals(clazz)) {
                    cv.put(name, (Short) value);
                }
            } else if (Boolean.class.equals(clazz)) {
                cv.put(name, (Boolean) value);
            } else if (String.class.equals(clazz)) {
                cv.put(name, (String) value);
            }
        }

        return cv;
    }

    /**
     * Returns the number of rows database.delete removed.
     */
    public int delete(String table, String whereClause, String[] whereValues) throws SQLException {

        try {
            return database.delete(table, whereClause, whereValues);
        } catch (android.database.SQLException e) {
            handleException(e);
            throw new SQLException(e);
        }
    }

    /**
     * Android commits at endTransaction only if setTransactionSuccessful ran, so an exception from
     * transactional.run skips that call, rolls the work back and propagates. endTransaction sits
     * in finally so the transaction is always closed; if it throws, its SQLException replaces
     * whatever run threw. The IllegalStateException path is wrapped without going through
     * handleException.
     */
    @Override
    public void runInTransaction(Transactional transactional) throws SQLException {

        try {
            database.beginTransaction();
        } catch (android.database.SQLException e) {
            handleException(e);
            throw new SQLException(e);
        }

        try {
            transactional.run();

            try {
                database.setTransactionSuccessful();
            } catch (IllegalStateException e) {
                throw new SQLException(e);
            } catch (android.database.SQLException e) {
                handleException(e);
                throw new SQLException(e);
            }
        } finally {
            try {
                database.endTransaction();
            } catch (android.database.SQLException e) {
                handleException(e);
                throw new SQLException(e);
            }
        }
    }

    /**
     * Runs sql without arguments and maps only the first row. An empty result throws the checked
     * SQLException directly, which the Android catch does not intercept, so handleException is not
     * called for it.
     */
    @Override
    public <T> T queryOne(String sql, RowMapper<T> rowMapper) throws SQLException {

        try {

            Cursor cursor = database.rawQuery(sql, null);

            try {
                if (!cursor.moveToFirst()) {
                    throw new SQLException("No result from query");
                }
                return rowMapper.mapRow(new CursorReader(cursor));
            } finally {
                cursor.close();
            }
        } catch (android.database.SQLException e) {
            handleException(e);
            throw new SQLException(e);
        }
    }

    @Override
    public void execSql(String sql) throws SQLException {

        try {
            database.execSQL(sql);
        } catch (android.database.SQLException e) {
            handleException(e);
            throw new SQLException(e);
        }
    }

    /**
     * insertOrThrow makes an insert failure surface as an exception, which then reaches
     * handleException.
     */
    @Override
    public long insert(String table, QueryParams params) throws SQLException {

        ContentValues cv = toContentValues(params);

        try {
            return database.insertOrThrow(table, null, cv);
        } catch (android.database.SQLException e) {
            handleException(e);
            throw new SQLException(e);
        }
    }

    /**
     * Each operation calls this before it rethrows. Apart from the exit case, every error ends in
     * accountConfig.onError, including one that set off a schema check. That check uses this
     * instance as its RowContext, so it runs on the same database the failing statement used.
     */
    public final void handleException(Exception e) {

        String msg = e.getMessage();

        // SQLite error code 1032 ends the process.
        if (msg != null && msg.contains("code 1032")) {
            System.exit(1);
        } else if (listener != null) {
            DatabaseOpenHelper openHelper = (DatabaseOpenHelper) listener;
            // A missing column outside of an "alter table" triggers a database check.
            if (!e.getMessage().contains("alter table") && e.getMessage().contains("no such column")) {
                DatabaseOpenHelper.LOG.error("SQLiteDatabaseOpenHelper.onException() " + e.getMessage(), e);
                openHelper.checkDatabase(this);
            }
        }

        accountConfig.onError(e);
    }

    /**
     * Maps every row into a LinkedList, or returns an empty list when there are none. One
     * CursorReader serves all rows because it reads at the cursor's current position; the cursor
     * is closed before returning, so a mapper must copy values out rather than keep the reader.
     */
    @Override
    public <T> List<T> queryList(String sql, String[] selectionArgs, RowMapper<T> rowMapper, boolean
            logCursor) throws SQLException {

        List<T> rows = new LinkedList<T>();

        try {

            Cursor cursor = database.rawQuery(sql, selectionArgs);

            // The dump happens before moveToFirst, so reading still starts at the first row
            // whatever position the dump leaves.
            if (logCursor) {
                LOG.info("cursor: {}", DatabaseUtils.dumpCursorToString(cursor));
            }

            try {

                CursorReader reader = new CursorReader(cursor);

                if (cursor.moveToFirst()) {

                    do {
                        rows.add(rowMapper.mapRow(reader));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        } catch (android.database.SQLException e) {
            handleException(e);
            throw new SQLException(e);
        }

        return rows;
    }

    /**
     * Walks rows while rowFilter.matches returns true, stopping at the first false or after the
     * last row; for rows A, B, C answered true then false, C is never passed to the filter. The
     * filter also receives this instance, so it can run further queries while the cursor is open.
     */
    @Override
    public void queryWithCallback(String table, String[] columns, String selection, String[]
            selectionArgs, String groupBy, String having, String orderBy, String limit, RowFilter
            rowFilter, boolean logCursor) throws SQLException {

        try {

            // groupBy and having are passed through to the query.
            Cursor cursor = database.query(table, columns, selection, selectionArgs, groupBy, having,
                    orderBy, limit);

            if (logCursor) {
                LOG.info("cursor: {}", DatabaseUtils.dumpCursorToString(cursor));
            }

            try {

                CursorReader reader = new CursorReader(cursor);

                if (cursor.moveToFirst()) {
                    while (rowFilter.matches(this, reader)) {
                        if (!cursor.moveToNext()) {
                            break;
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        } catch (android.database.SQLException e) {
            handleException(e);
            throw new SQLException(e);
        }
    }

    /**
     * Returns null for an empty result, otherwise the mapping of the first row alone; the early
     * return still closes the cursor through the finally block.
     */
    @Override
    public <T> T queryFirst(String sql, String[] selectionArgs, RowMapper<T> rowMapper, boolean
            logCursor) throws SQLException {

        T row = null;

        try {

            Cursor cursor = database.rawQuery(sql, selectionArgs);

            if (logCursor) {
                LOG.info("cursor: {}", DatabaseUtils.dumpCursorToString(cursor));
            }

            try {
                if (!cursor.moveToFirst()) {
                    return null;
                }

                row = rowMapper.mapRow(new CursorReader(cursor));

            } finally {
                cursor.close();
            }
        } catch (android.database.SQLException e) {
            handleException(e);
            throw new SQLException(e);
        }

        return row;
    }

    /**
     * Ends a caller's use of this store. The SQLiteDatabase is the open helper's, shared by every
     * store, so it stays open for the next call (BaseDao.checkDatabase is the same step).
     */
    public void close() throws SQLException {
    }

    /**
     * Returns the number of rows database.update changed; values pass through toContentValues, so
     * entries of unsupported types are not written.
     */
    @Override
    public int update(String table, QueryParams params, String whereClause, String[] whereValues) throws SQLException {

        ContentValues cv = toContentValues(params);

        try {
            return database.update(table, cv, whereClause, whereValues);
        } catch (android.database.SQLException e) {
            handleException(e);
            throw new SQLException(e);
        }
    }
}
