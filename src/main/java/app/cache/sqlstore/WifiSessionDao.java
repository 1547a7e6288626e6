/*
 * Records counts of secured, unsecured and boosted sessions per ssid and date in the
 * wifi_session_count table, and tracks whether each row was posted or an attempt to post it was
 * made. The constructor fixes the select list from WifiSessionCountTable's column definitions, and
 * every query here selects that list and maps rows through WifiSessionRowMapper into CounterState
 * objects. A row starts from insertSession with both posting markers at 0 and may be changed by
 * updateSessionCounts. queryUnpostedSessions finds it once it is old enough, and markAllAttempted
 * and markAllPosted stamp the markers for a batch inside one transaction each. All calls use the
 * connection set by BaseDao.openDatabase.
 */
package app.cache.sqlstore;

import app.client.CursorReader;
import app.client.DatabaseHelperHolder;
import app.client.Marker;
import app.client.Transactional;
import app.database.api.QueryParams;
import app.database.api.RowMapper;
import app.db.tables.stats.WifiSessionCountTable;
import org.apache.commons.lang3.StringUtils;
import app.util.text.TextBuilders;
import usage.stats.CounterState;

import org.apache.commons.lang3.mutable.MutableInt;
import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.datausage.Utils;
import com.velledex.utilities.logging.MoboLogger;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

public class WifiSessionDao extends BaseDao implements Marker {

    public static final Logger log = MoboLogger.INSTANCE.getLogger(WifiSessionDao.class.getName());
    /**
     * Holds the column names in the order buildColumns returns them; it is filled once per
     * instance and joined with commas into every SELECT here.
     */
    public final String[] columns;

    public WifiSessionDao(DatabaseHelperHolder config) {
        super(config);
        LinkedList<String> columnList = new LinkedList<>();
        ColumnDefinition[] buildColumns = WifiSessionCountTable.buildColumns();
        for (ColumnDefinition columnDefinition : buildColumns) {
            columnList.add(columnDefinition.columnName);
        }
        columns = columnList.toArray(new String[0]);
    }

    /**
     * Updates the posted to mmc value of the session
     *
     * @param session      the session to update
     * @param postedToMmcDate the new posted to mmc value
     * @return the number of updated rows
     */
    public static int updatePostedToMmc(WifiSessionDao sessionDao, CounterState session, long postedToMmcDate) throws SQLException {
        // Called from the transaction in markAllPosted with WifiSessionDao.this; the update
        // matches on session.id alone, so the ssid and date held in session play no part.
        QueryParams values = new QueryParams();
        values.putLong("posted_to_mmc", postedToMmcDate);

        String[] selectionArgs = new String[]{String.valueOf(session.id)};
        return sessionDao.database.update("wifi_session_count",
                values,
                "_id=?", selectionArgs);
    }

    /**
     * marks all wifiSessions as posted
     */
    public int markAllPosted(final List<CounterState> sessions, final long postedToMmcDate) throws SQLException {
        // An empty list returns 0 before any transaction is opened.
        if (sessions.size() == 0) {
            return 0;
        }
        // A MutableInt is used because the anonymous Transactional can only capture effectively
        // final locals; it sums the per-session update counts, so three sessions that each match
        // one row give 3.
        final MutableInt counter = new MutableInt();

        Transactional transaction = new Transactional() {
            @Override
            public void run() throws SQLException {

                for (CounterState session : sessions) {
                    try {
                        counter.add(WifiSessionDao.updatePostedToMmc(WifiSessionDao.this, session, postedToMmcDate));
                    } catch (RuntimeException e) {
                        // run() may only throw SQLException, so unchecked failures from an update
                        // are wrapped and leave the transaction as a checked exception.
                        throw new SQLException(e);
                    }
                }
            }

        };
        // The count is read only after runInTransaction returns; if run() throws, the exception
        // propagates and no count is returned.
        database.runInTransaction(transaction);
        return counter.intValue();
    }


    /**
     * @param ssid the ssid
     * @return the sessions with the ssid between dates
     */
    public List<CounterState> querySessionsBySsid(String ssid, long start, long end) throws SQLException {
        // Both ends are inclusive: with start 100 and end 200, rows dated 100 and 200 are both
        // returned.
        String sql = TextBuilders.concatTwo(TextBuilders.appendThree(TextBuilders.newStringBuilder("SELECT "), StringUtils.join(columns, ", "), " FROM ", "wifi_session_count"), " WHERE ssid=? AND date>=? AND date<=?");
        String[] selectionArgs = new String[]{ssid, String.valueOf(start), String.valueOf(end)};
        return database.queryList(sql, selectionArgs, new WifiSessionRowMapper(), false);
    }

    /**
     * @return the sessions dated up to a day ago that were neither posted nor attempted to be posted
     */
    public List<CounterState> queryUnpostedSessions() throws SQLException {
        // 86400000 ms is one day, so the cutoff is what Utils.startOfDayMillis returns for one day
        // and one second before now; with now at 200,000,000 ms, the argument is 113,599,000.
        long dateInMillis = Utils.startOfDayMillis(-1 * 86400000L + System.currentTimeMillis() - 1000L);
        // Only rows whose posted and attempt markers are both still 0, as insertSession leaves
        // them, and whose date is at or before the cutoff qualify.
        String sql = TextBuilders.concatTwo(TextBuilders.appendThree(TextBuilders.newStringBuilder("SELECT "), StringUtils.join(columns, ", "), " FROM ", "wifi_session_count"), " WHERE posted_to_mmc=0 "

                + " AND attempt_post_to_mmc_date=0" + " AND date<= ?");
        log.warn("selectAllToPostToMmc: sql='" + sql + "', date=" + dateInMillis);
        return database.queryList(sql, new String[]{String.valueOf(dateInMillis)}, new WifiSessionRowMapper(), false);
    }

    /**
     * Finds the row by exact ssid and date and overwrites its counts, its state and posted_to_mmc
     * with the given values, leaving attempt_post_to_mmc_date as it was; the return is the number
     * of matched rows.
     */
    public int updateSessionCounts(String ssid, int securedCount, int unsecuredCount, int protectedBoostedCount, int unprotectedBoostedCount, int boostedSessionState, long date, long postedToMmc) throws SQLException {
        QueryParams values = new QueryParams();
        values.putInt("secured_count", securedCount);
        values.putInt("unsecured_count", unsecuredCount);
        values.putInt("protected_boosted_count", protectedBoostedCount);
        values.putInt("unprotected_boosted_count", unprotectedBoostedCount);
        values.putLong("posted_to_mmc", postedToMmc);
        values.putInt("boosted_session_state", boostedSessionState);


        String[] rowArgs = new String[]{ssid, String.valueOf(date)};
        return database.update("wifi_session_count",
                values,
                "ssid=? AND date=?", rowArgs);

    }

    /**
     * @return the sessions dated between the two times
     */
    public List<CounterState> querySessionsBetween(long startInMillis, long endInMillis) throws SQLException {
        // Uses the same inclusive bounds as querySessionsBySsid, across every ssid.
        String sql = TextBuilders.concatTwo(TextBuilders.appendThree(TextBuilders.newStringBuilder("SELECT "), StringUtils.join(columns, ", "), " FROM ", "wifi_session_count"), " WHERE date>=?  AND date<=?");
        String[] whereArgs = new String[]{String.valueOf(startInMillis), String.valueOf(endInMillis)};
        return database.queryList(sql, whereArgs, new WifiSessionRowMapper(), false);
    }

    /**
     * Queries all the wifi sessions
     *
     * @return the list of session recrds in the db
     */
    public List<CounterState> queryAllSessions() throws SQLException {
        // There is no where clause, so every row of the table is read into the returned list at
        // once.
        String sql = TextBuilders.appendThree(TextBuilders.newStringBuilder("SELECT "), StringUtils.join(columns, ", "), " FROM ", "wifi_session_count");
        return database.queryList(sql, null, new WifiSessionRowMapper(), false);
    }

    public void insertSession(String ssid, int securedCount, int unsecuredCount, int protectedBoostedCount, int unprotectedBoostedCount, int boostedSessionState, long date) throws SQLException {
        QueryParams values = new QueryParams();
        values.putString("ssid", ssid);
        values.putInt("secured_count", securedCount);
        values.putInt("unsecured_count", unsecuredCount);
        values.putInt("protected_boosted_count", protectedBoostedCount);
        values.putInt("unprotected_boosted_count", unprotectedBoostedCount);
        values.putLong("date", date);
        // New rows start unposted and unattempted, which is the state queryUnpostedSessions looks
        // for.
        values.putInt("posted_to_mmc", 0);
        values.putInt("attempt_post_to_mmc_date", 0);
        values.putInt("boosted_session_state", boostedSessionState);
        database.insert("wifi_session_count", values);

    }

    /**
     * Updates the attempted post to mmc date of the session
     *
     * @param session      the session to update
     * @param attemptPostDate the new attempted post to mmc date
     * @return the number of updated rows
     */
    public static int updateAttemptPostDate(WifiSessionDao sessionDao, CounterState session, long attemptPostDate) throws SQLException {
        // Works like updatePostedToMmc but stamps the attempt date; a nonzero value keeps the row
        // out of queryUnpostedSessions.
        QueryParams values = new QueryParams();
        values.putLong("attempt_post_to_mmc_date", attemptPostDate);

        String[] selectionArgs = new String[]{String.valueOf(session.id)};
        return sessionDao.database.update("wifi_session_count",
                values,
                "_id=?", selectionArgs);
    }

    /**
     * marks all wifiSessions as attempted to be posted
     */
    public int markAllAttempted(final List<CounterState> sessions, final long attemptPostDate) throws SQLException {

        // Follows the same batch pattern as markAllPosted: empty input returns 0, the updates run
        // inside one transaction and the summed row count comes back.
        if (sessions.size() == 0) {
            return 0;
        }
        final MutableInt counter = new MutableInt();

        Transactional transaction = new Transactional() {
            @Override
            public void run() throws SQLException {

                for (CounterState session : sessions) {
                    try {
                        counter.add(WifiSessionDao.updateAttemptPostDate(WifiSessionDao.this, session, attemptPostDate));
                    } catch (RuntimeException e) {
                        throw new SQLException(e);
                    }
                }
            }

        };
        database.runInTransaction(transaction);
        return counter.intValue();
    }

    /**
     * Each field is set only when its column is in the result, so a narrower select leaves the
     * rest as a new CounterState has them; ssid goes into name and date into limit.
     */
    public static class WifiSessionRowMapper implements RowMapper {

        @Override
        public Object mapRow(CursorReader reader) throws SQLException {
            CounterState wifiSessionRow = new CounterState();
            if (reader.hasColumn("_id")) {
                wifiSessionRow.id = (reader.getLong(reader.cursor.getColumnIndex("_id")));
            }
            if (reader.hasColumn("ssid")) {
                wifiSessionRow.name = (reader.getString(reader.cursor.getColumnIndex("ssid")));
            }
            if (reader.hasColumn("secured_count")) {
                wifiSessionRow.protectedCount = (reader.getInt(reader.cursor.getColumnIndex("secured_count")));
            }
            if (reader.hasColumn("unsecured_count")) {
                wifiSessionRow.unprotectedCount = (reader.getInt(reader.cursor.getColumnIndex("unsecured_count")));
            }
            if (reader.hasColumn("date")) {
                wifiSessionRow.limit = (reader.getLong(reader.cursor.getColumnIndex("date")));
            }
            if (reader.hasColumn("posted_to_mmc")) {
                // The posted and attempt values are read but not stored on the row object.
                reader.getLong(reader.cursor.getColumnIndex("posted_to_mmc"));
            }
            if (reader.hasColumn("attempt_post_to_mmc_date")) {
                reader.getLong(reader.cursor.getColumnIndex("attempt_post_to_mmc_date"));
            }
            if (reader.hasColumn("protected_boosted_count")) {
                wifiSessionRow.pendingProtected = (reader.getInt(reader.cursor.getColumnIndex("protected_boosted_count")));
            }
            if (reader.hasColumn("unprotected_boosted_count")) {
                wifiSessionRow.pendingUnprotected = (reader.getInt(reader.cursor.getColumnIndex("unprotected_boosted_count")));
            }
            if (reader.hasColumn("boosted_session_state")) {
                wifiSessionRow.sessionState = (reader.getInt(reader.cursor.getColumnIndex("boosted_session_state")));
            }
            return wifiSessionRow;
        }
    }
}
