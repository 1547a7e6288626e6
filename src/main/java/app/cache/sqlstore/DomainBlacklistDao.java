/*
 * Stores and queries the domain blacklist through the inherited database handle. The blacklist
 * table pairs a lowercased domain with a category, and blacklist_settings holds named string
 * values. blacklisted_domains_seen keeps a seen count per domain and blocked flag, and
 * blocked_items keeps a running block count per day key. Domains are lowercased on every write and
 * lookup, so matching ignores case. Filters over several values are built as SQL text with single
 * quotes doubled, while single values go through ? placeholders, and only addBlockedCount
 * serializes on the lock field.
 */
package app.cache.sqlstore;

import com.velledex.common.datausage.Utils;
import com.velledex.utilities.logging.MoboLogger;

import app.client.CursorReader;
import app.client.DatabaseHelperHolder;
import app.client.SchemaTable;
import app.database.api.QueryParams;
import app.database.api.RowContext;
import app.database.api.RowMapper;
import app.account.match.AccountMatcher;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Database class that manages the BlacklistTable
 */
public class DomainBlacklistDao extends BaseDao implements SchemaTable {

    public static final Logger log = MoboLogger.INSTANCE.getLogger(DomainBlacklistDao.class.getName());

    /**
     * Lock object just for methods that need to be locked
     */
    public final Object lock = new Object();

    /**
     * Constructor. Initialize members.
     *
     * @param dbHelperHolder the database helper holder
     */
    public DomainBlacklistDao(DatabaseHelperHolder dbHelperHolder) {
        super(dbHelperHolder);
    }


    /**
     * Deletes the rows whose domain is any of the given domains and whose category equals the
     * given one, in a single delete call.
     */
    public void removeDomains(Set<String> domains, String category) throws SQLException {
        // The guard skips building the array text when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("remove: removing " + Arrays.toString(domains.toArray(new String[]{})) +
                    " category=" + category);
        }
        // An empty set returns before any delete runs, so the builder never has to be trimmed when
        // it holds nothing.
        if (domains.isEmpty()) {
            log.debug("No domains to remove");
            return;
        }
        // create the where clause
        RowContext db = database;
        StringBuilder builder = new StringBuilder();
        Iterator<String> itr = domains.iterator();
        while (itr.hasNext()) {
            String domain = itr.next();

            // Each domain is lowercased to match how addDomains stores it.
            builder.append("domain");
            builder.append("='");
            // quotes are doubled so the value stays inside the SQL literal
            builder.append(domain.toLowerCase().replace("'", "''"));
            builder.append("' or ");
        }

        // append the last "and category='foo'"
        if (domains.size() > 0) {
            // Removes the trailing "or " and leaves "' ". For {a, b} and category ads the result
            // is "(domain='a' or domain='b' ) and category='ads'".
            builder.delete(builder.length() - 3, builder.length());
            // group the domain conditions so the category applies to all of them
            builder.insert(0, "(");
            builder.append(")");
            builder.append(" and ");
            builder.append("category");
            builder.append("='");
            // String.valueOf turns a null category into the text null rather than throwing.
            builder.append(String.valueOf(category).replace("'", "''"));
            builder.append("'");
        }

        String whereClause = builder.toString();
        int retval = db.delete("blacklist", whereClause, null);
        log.debug("remove: deleted " + retval + " rows");
    }

    /**
     * A null version is stored as an empty string. The method only updates the row named
     * installed_version and inserts nothing.
     */
    public void setInstalledVersion(String installedVersion) throws SQLException {
        log.debug("Setting installed version to " + installedVersion);
        QueryParams params = new QueryParams();
        if (installedVersion == null) {
            installedVersion = "";
        }
        params.addObject("value", installedVersion, String.class);

        database.update("blacklist_settings", params, "name= ?",
                new String[] { "installed_version" });
    }

    /**
     * Same pattern as setInstalledVersion, applied to the row named working_file_name.
     */
    public void setWorkingFileName(String fileName) throws SQLException {
        log.debug("Setting working file to " + fileName);
        QueryParams params = new QueryParams();
        if (fileName == null) {
            fileName = "";
        }
        params.addObject("value", fileName, String.class);

        database.update("blacklist_settings", params, "name= ?",
                new String[] { "working_file_name" });
    }

    public void setWorkingFilePosition(long filePosition) throws SQLException {
        log.debug("Setting working file position to " + filePosition);
        QueryParams params = new QueryParams();
        // The position is stored as text, and WorkingFilePositionMapper parses it back into a
        // number.
        String value = String.valueOf(filePosition);

        params.addObject("value", value, String.class);

        database.update("blacklist_settings", params, "name= ?",
                new String[] { "working_file_position" });
    }

    /**
     * Inserts one row per domain, lowercased, under the given category. An empty set does nothing.
     */
    public void addDomains(Set<String> domainsToAdd, String category) throws SQLException {
        if (log.isDebugEnabled()) {
            log.debug("add: category=" + category + " domains=" +
                    Arrays.toString(domainsToAdd.toArray(new String[] {})));
        }
        Iterator<String> itr = domainsToAdd.iterator();
        while (itr.hasNext()) {
            final String domain = itr.next();

            QueryParams params = new QueryParams();
            params.addObject("domain", domain.toLowerCase(), String.class);
            params.addObject("category", category, String.class);

            try {
                long retval = database.insert(
                        "blacklist",
                        params);
                if (log.isTraceEnabled()) {
                    // A return of -1 from insert means no row was added, and this is only traced,
                    // not treated as an error.
                    if (retval == -1) {
                        log.trace("Didn't insert domain=" + domain);
                    } else {
                        log.trace("Inserted domain=" + domain);
                    }
                }

            } catch (SQLException e) {
                // A duplicate domain and category pair shows up as a unique-constraint error and
                // is skipped. Any other SQL error stops the loop and propagates, so earlier
                // inserts in the set remain.
                if (e.getMessage().toLowerCase().contains("unique constraint")) {
                    if (log.isTraceEnabled()) {
                        log.trace("add: already exists (domain=" + domain + ")");
                    }
                    // silently discard. This is okay.
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Records that a domain was seen and whether it was
     * blocked
     *
     * @param domain the domain seen
     * @param isBlocked true if it was blocked; false otherwise
     */
    public void recordSeen(String domain, boolean isBlocked) throws SQLException {
        // Reassigning the lowercased value means the select, update and insert below all use the
        // same key.
        domain = domain.toLowerCase();
        String selectStmt = AccountMatcher.buildSelectQuery(
                "blacklisted_domains_seen", new String[]{"seen_count"},
                "domain=? and is_blocked=?",
                null, null, null, null);
        // The blocked flag is passed as the text 1 or 0 to match how it is stored in is_blocked.
        Long count = database.queryFirst(
                selectStmt, new String[]{domain, String.valueOf(isBlocked ? 1 : 0)},
                new SingleColumnMapper("seen_count"), false);

        boolean updated = false;
        // When a row exists, for example with seen_count 4, the count becomes 5 and last_seen is
        // set to now.
        if (count != null) {
            QueryParams params = new QueryParams();
            count++;
            params.addObject("seen_count", count, Long.class);
            params.addObject("last_seen", System.currentTimeMillis(), Long.class);

            database.update(
                    "blacklisted_domains_seen",
                    params,
                    "domain=? and is_blocked=?",
                    new String[] { domain, String.valueOf(isBlocked ? 1 : 0) });
            updated = true;
        }

        // When no row was found, a new row starts at seen_count 1.
        if (!updated) {
            QueryParams params = new QueryParams();
            params.addObject("domain", domain, String.class);
            params.addObject("seen_count", 1, Integer.class);
            params.addObject("is_blocked", isBlocked ? 1 : 0, Integer.class);
            params.addObject("last_seen", System.currentTimeMillis(), Long.class);
            database.insert("blacklisted_domains_seen", params);
        }
    }

    /**
     * Returns true when the lowercased domain appears under any of the given categories.
     */
    public boolean containsDomain(String domain, Set<String> categories) throws SQLException {
        log.debug("find: domain=" + domain);

        // Returning early here also keeps the trimming step below from cutting into "domain=? and
        // (".
        if (categories.isEmpty()) {
            // we don't care about any of the given categories.
            return false;
        }

        String[] columns = new String[] { "domain" };

        // select domain from blacklist where domain=? and (category='ads' or category='personal');
        StringBuilder additionalWhereClause = new StringBuilder("domain");
        additionalWhereClause.append("=? and (");

        Iterator<String> itr = categories.iterator();
        while (itr.hasNext()) {
            String category = itr.next();
            // quotes are doubled so the value stays inside the SQL literal
            additionalWhereClause.append("category").append("='")
                    .append(String.valueOf(category).replace("'", "''")).append("' or ");
        }
        // Drops the trailing "or ". For categories ads and personal the filter becomes "domain=?
        // and (category='ads' or category='personal' )".
        additionalWhereClause.delete(additionalWhereClause.length() - 3, additionalWhereClause.length());
        additionalWhereClause.append(")");

        String stmt = AccountMatcher.buildSelectQuery("blacklist", columns,
                additionalWhereClause.toString(), null, null, null, null);

        RowContext db = database;

        String retval = db.queryFirst(
                stmt, new String[] { domain.toLowerCase() },
                new RowMapper<String>() {

                    @Override
                    public String mapRow(CursorReader rs) throws SQLException {
                        return rs.getString(rs.getCursor().getColumnIndex("domain"));
                    }

                }, false);

        log.debug("find: result=" + retval);
        // Only whether a row came back matters; the mapped domain value is used just for the log
        // line.
        return retval != null;
    }


    /**
     * Adds the count to the database. Adding a number is thread-safe.
     *
     * @param count the additional number to set
     * @return the updated value
     * @throws SQLException
     */
    public long addBlockedCount(int count)
            throws SQLException {
        // All counts for one day share the key returned by Utils.startOfDayMillis, so repeated
        // calls on the same day add to one row.
        long now = Utils.startOfDayMillis(System.currentTimeMillis());

        String query = AccountMatcher.buildSelectQuery(
                "blocked_items",
                new String[] { "block_count" },
                "block_date=?",
                null,
                null,
                null,
                null);

        // The read, add and write happen under the lock, so concurrent callers of this method on
        // the same instance cannot both read the same previous count.
        synchronized (lock) {
            RowContext db = database;
            Long prevVal = db.queryFirst(
                    query,
                    new String[]{String.valueOf(now)},
                    new SingleColumnMapper("block_count"),
                    false);
            // The first call of a day inserts the row with count as its value. For a count of 3,
            // the row is stored and 3 is returned.
            if (prevVal == null) {
                prevVal = (long)count;
                QueryParams params = new QueryParams();
                params.addObject("block_date", now, Long.class);
                params.addObject("block_count", prevVal, Long.class);
                db.insert("blocked_items", params);
            } else {
                // With a stored value of 5 and a count of 3, the row becomes 8 and 8 is returned.
                prevVal += count;
                QueryParams params = new QueryParams();
                params.addObject("block_count", prevVal, Long.class);

                database.update("blocked_items", params, "block_date=?",
                        new String[] { String.valueOf(now) });
            }

            return prevVal;
        }

    }

    /**
     * Gets the count of items between the two dates.
     *
     * @param fromDate the start date (inclusive)
     * @param toDate the end date (exclusive)
     * @return the number of items blocked
     * @throws SQLException
     */
    public long getBlockedCount(long fromDate, long toDate)
            throws SQLException {
        // Sums the daily rows whose day key falls in [fromDate, toDate). The sum is aliased back
        // to block_count so SingleColumnMapper can read it.
        String query = AccountMatcher.buildSelectQuery(
                "blocked_items",
                new String[] { "sum(block_count) as block_count" },
                "block_date>=? and block_date<?",
                null,
                null,
                null,
                null);

        RowContext db = database;
        Long retval = db.queryFirst(
                query,
                new String[]{String.valueOf(fromDate), String.valueOf(toDate)},
                new SingleColumnMapper("block_count"),
                false);
        // A null result, such as when no day rows lie in the range, is reported as 0.
        return retval == null ? 0 : retval;
    }

    /**
     * Builds the select for the value column of a named setting row. SettingValueMapper,
     * StringSettingMapper and WorkingFilePositionMapper read that column.
     */
    public static String queryBlacklistSettings() {
        return AccountMatcher.buildSelectQuery("blacklist_settings", new String[]{"value"},
                "name=?", null, null, null, null);
    }
}
