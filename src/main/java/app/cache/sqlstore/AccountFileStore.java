/*
 * Stores per-account file records (lookup key, size, timestamp) in the account_sorted_file_list
 * table, and two named rows of the settings table, through the inherited database handle. Writes
 * use update-then-insert: an update keyed by account and lookup key runs first, and a row is
 * inserted only when that update touched none. updateFile sends records with a known size to
 * upsertFile. Records without a size get a timestamp-only update, which falls back to upsertFile
 * with size 0. listFiles passes rows oldest first to a caller's RowFilter instead of building a
 * list.
 */
package app.cache.sqlstore;

import app.client.CursorReader;
import app.client.DatabaseHelperHolder;
import app.client.Table;
import app.database.api.QueryParams;
import app.database.api.RowFilter;
import app.database.api.RowMapper;
import app.usage.cache.key.FileKey;
import app.account.match.AccountMatcher;
import app.util.text.TextBuilders;
import com.velledex.utilities.logging.MoboLogger;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;

/**
 * Data access for the account_sorted_file_list table and the settings rows this cache keeps.
 */
public class AccountFileStore extends BaseDao implements Table {
    public final static Logger LOGGER = MoboLogger.INSTANCE.getLogger(AccountFileStore.class.getName());

    public AccountFileStore(DatabaseHelperHolder databaseHolder) {
        super(databaseHolder);
    }

    public int getFileCount(int acctUid) throws SQLException {
        // Counts the account's rows through one aggregate column aliased rows; the account id is
        // bound as a string parameter.
        String sql = AccountMatcher.buildSelectQuery("account_sorted_file_list", new String[]{"count(*) as rows"}, "acct_uid = ?", null, null, null, null);
        return database.queryFirst(sql, new String[]{String.valueOf(acctUid)}, new RowMapper<Integer>() {
            @Override
            public Integer mapRow(CursorReader cursor) throws SQLException {
                // Reads the count by its alias, so this name must match the select list above.
                return Integer.valueOf(cursor.getInt(cursor.cursor.getColumnIndex("rows")));
            }
        }, false).intValue();
    }

    /**
     * Deletes all the specified lookupKey items of an account from the account_sorted_file_list table
     */
    public void deleteFiles(int acctUid, List<String> lookupKey) throws SQLException {

        // Only the account id is bound as a parameter; each lookup key is written into the SQL as
        // a quoted literal. For acctUid 7 and keys a and b the clause becomes acct_uid = ? and
        // (lookup_key='a' or lookup_key='b' ).
        StringBuilder sb = new StringBuilder("acct_uid")
                .append(" = ? and (");
        StringBuilder keyWhereClause = new StringBuilder();

        for (String key : lookupKey) {
            // Quotes inside a key are doubled so the key stays a single SQL literal
            TextBuilders.appendFourStrings(keyWhereClause, "lookup_key", "='", String.valueOf(key).replace("'", "''"), "' or ");
        }

        // Removes the trailing "or " left by the last key (3 characters); with an empty list
        // the clause becomes "(0)" and matches no row.
        if (lookupKey.size() > 0) {
            keyWhereClause.delete(keyWhereClause.length() - 3, keyWhereClause.length());
        } else {
            keyWhereClause.append("0");
        }
        sb.append(keyWhereClause.toString()).append(")");
        String whereClause = sb.toString();

        int rowsDeleted = database.delete(
                "account_sorted_file_list",
                whereClause,
                new String[]{String.valueOf(acctUid)});

        // A count different from the number of keys, for example when a key is listed twice or has
        // no row, is logged as a warning with the full clause; nothing is thrown.
        if (rowsDeleted == lookupKey.size()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Deleted: " +
                        rowsDeleted + " rows");
            }
        } else {
            LOGGER.warn(TextBuilders.newStringBuilderWithInt("Deleted: ", rowsDeleted, " out of ").append(lookupKey.size()).append(" ").append(whereClause).append(" ").append(acctUid).toString());
        }
    }

    /**
     * @param accountUid Current account to analyze. null removes the setting.
     */
    public void updateAnalyzeSetting(Integer accountUid) throws SQLException {
        // The setting is the row named current_account_analyze; null removes that row rather than
        // storing an empty value.
        if (accountUid == null) {
            int rows = database.delete(
                    "settings",
                    "setting = ?",
                    new String[]{"current_account_analyze"});
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Deleted " + rows + " rows");
            }
        } else {

            QueryParams queryParams = new QueryParams();

            // The account id is stored as text in the value column, so 42 becomes "42".
            String stringValue = String.valueOf(accountUid);
            queryParams.columnTypes.put("value", String.class);
            queryParams.columnValues.put("value", stringValue);

            // Update first; a return of 0 means no current_account_analyze row exists yet.
            int rows = database.update("settings",
                    queryParams,
                    "setting = ?",
                    new String[]{"current_account_analyze"});

            // Not updated. So insert.
            if (rows == 0) {
                // A fresh QueryParams carries both the setting name and the value, because the new
                // row needs both columns.
                queryParams = new QueryParams();
                queryParams.columnTypes.put("setting", String.class);
                queryParams.columnValues.put("setting", "current_account_analyze");
                queryParams.columnTypes.put("value", String.class);
                queryParams.columnValues.put("value", stringValue);
                database.insert("settings", queryParams);
            }
        }
    }

    public void updateLastConsistencyCheckTime(long timeMillis) throws SQLException {
        QueryParams queryParams = new QueryParams();

        String stringValue = String.valueOf(timeMillis);
        queryParams.columnTypes.put("value", String.class);
        queryParams.columnValues.put("value", stringValue);

        // Unlike updateAnalyzeSetting, this only updates: if the last_consistency_check_time row
        // is absent, nothing is inserted and an error is logged.
        int rows = database.update("settings",
                queryParams,
                "setting = ?",
                new String[]{"last_consistency_check_time"});

        if (rows == 0) {
            LOGGER.error("Missing setting last_consistency_check_time");
        } else if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Updated last_consistency_check_time with " + timeMillis);
        }
    }

    public final void upsertFile(int acctUid, FileKey file) throws SQLException {
        int rows = 0;

        try {
            QueryParams qParams = new QueryParams();
            qParams.columnTypes.put("file_size", Long.class);
            qParams.columnValues.put("file_size", file.size);
            qParams.columnTypes.put("file_timestamp", Long.class);
            qParams.columnValues.put("file_timestamp", file.timestamp);


            // Sets size and timestamp on the row matching both account and lookup key; the key
            // itself is left unchanged.
            rows = database.update(
                    "account_sorted_file_list",
                    qParams,
                    "acct_uid = ? and lookup_key = ?",
                    new String[]{String.valueOf(acctUid), file.fileKey});
        } catch (Throwable t) {
            // Any Throwable, including runtime errors, is logged and rethrown wrapped in
            // SQLException, so callers see one checked type.
            LOGGER.error("Database error", t);

            throw new SQLException(t);
        }

        // Zero rows updated means there is no record for this account and key, so one is inserted
        // with all four columns.
        if (rows == 0) {
            // Insert
            try {
                QueryParams qParams = new QueryParams();

                qParams.columnTypes.put("acct_uid", Integer.class);
                qParams.columnValues.put("acct_uid", Integer.valueOf(acctUid));
                qParams.columnTypes.put("lookup_key", String.class);
                qParams.columnValues.put("lookup_key", file.fileKey);
                qParams.columnTypes.put("file_size", Long.class);
                qParams.columnValues.put("file_size", file.size);
                qParams.columnTypes.put("file_timestamp", Long.class);
                qParams.columnValues.put("file_timestamp", file.timestamp);

                long id = database.insert("account_sorted_file_list", qParams);
                // An insert result of -1 is turned into an exception that names the account and
                // the record; the catch below logs it and wraps it again.
                if (id == -1) {
                    throw new SQLException(
                            "Unable to insert into account_sorted_file_list acctUid="
                                    + acctUid + " record=" + file);
                }
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Inserted: " + file);
                }
            } catch (Throwable t) {
                LOGGER.error("Database error", t);

                throw new SQLException(t);
            }
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Updated: " + file);
            }
        }
    }

    public void updateFile(int acctUid, FileKey file) throws SQLException {
        // A null size means only the timestamp is known, so an existing row keeps its stored size.
        if (file.size == null) {
            int rows;
            // Size not known, update timestamp or create one if missing
            try {
                QueryParams qParams = new QueryParams();
                qParams.columnTypes.put("file_timestamp", Long.class);
                qParams.columnValues.put("file_timestamp", file.timestamp);

                rows = database.update(
                        "account_sorted_file_list",
                        qParams,
                        "acct_uid = ? and lookup_key = ?",
                        new String[]{String.valueOf(acctUid), file.fileKey});

                if (rows == 0) {
                    // There is no row to update, so upsertFile creates one with size 0 and this
                    // timestamp. Its own update also finds no row, so it inserts.
                    upsertFile(acctUid, new FileKey(file.fileKey, 0L, file.timestamp));
                }

            } catch (Throwable t) {
                LOGGER.error("Database error", t);

                throw new SQLException(t);
            }

            if (rows == 0) {
                LOGGER.warn("No record exists to update: " + file);
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Record updated: " + file);
                }
            }
        } else {
            // Size is known, upsert the entire file
            upsertFile(acctUid, file);
        }

    }

    public void deleteAccountFiles(int acctUid) throws SQLException {
        // Removes every file record of the account in one statement; the settings rows are not
        // touched.
        int rows = database.delete(
                "account_sorted_file_list",
                "acct_uid=?",
                new String[]{String.valueOf(acctUid)});

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Rows deleted: " + rows);
        }
    }

    public FileKey getFile(int acctUid, String lookupKey) throws SQLException {
        String sql = AccountMatcher.buildSelectQuery("account_sorted_file_list",
                new String[]{
                        "lookup_key",
                        "file_size",
                        "file_timestamp"
                },
                "acct_uid = ? and lookup_key = ?",
                null, null, null, null
        );

        // Both account and lookup key are bound as parameters; the mapper builds a FileKey from
        // the matching row, reading each column by name.
        return database.queryFirst(sql, new String[]{String.valueOf(acctUid), lookupKey}, new RowMapper<FileKey>() {
                    @Override
                    public FileKey mapRow(CursorReader cursor) throws SQLException {
                        return new FileKey(cursor.getString(cursor.cursor.getColumnIndex("lookup_key")),
                                cursor.getLong(cursor.cursor.getColumnIndex("file_size")),
                                cursor.getLong(cursor.cursor.getColumnIndex("file_timestamp")));
                    }
                },
                false);
    }

    /**
     * List the files in the database for an account, oldest timestamp first.
     * callback is invoked on each row read.
     */
    public void listFiles(int acctUid, RowFilter callback, final int limit) throws SQLException {
        // A limit of 0 means no limit; negative values are rejected before any query runs.
        if (limit < 0) {
            throw new IllegalArgumentException("Invalid limit, must be >0 or 0 (no limit)");
        }

        // Rows are ordered by file_timestamp ascending and passed one at a time to callback. A
        // limit of 0 becomes a null argument; any other limit is passed as its decimal text, so 50
        // becomes "50".
        database.queryWithCallback("account_sorted_file_list",
                new String[]{"id", "acct_uid", "lookup_key", "file_size", "file_timestamp"},
                "acct_uid = ?",
                new String[]{String.valueOf(acctUid)},
                null,
                null,
                "file_timestamp asc",
                limit == 0 ? null : Integer.toString(limit),
                callback,
                false);
    }
}
