/*
 * Keeps per-resource request and byte counts in the resource_statistic table, keyed by domain and
 * resource_name, using the connection set by BaseDao.openDatabase. A row is looked up with
 * findResource, changed with updateResourceStat or added with insertResourceStat, and rows are
 * removed by age, by domain or all at once. queryRepeatBytes joins these rows with
 * domain_statistic to total, per domain, the bytes of resources requested more than once. The
 * nested mappers turn cursor rows into UsageRow or ByteTally objects.
 */
package app.cache.sqlstore;

import app.client.CursorReader;
import app.client.DatabaseHelperHolder;
import app.client.ResourceStatisticReader;
import app.database.api.QueryParams;
import app.database.api.RowMapper;
import app.account.match.AccountMatcher;
import usage.stats.ByteTally;
import usage.stats.UsageRow;

import com.velledex.utilities.logging.MoboLogger;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;

public class ResourceStatisticDao extends BaseDao implements ResourceStatisticReader {

    public static final Logger log = MoboLogger.INSTANCE.getLogger(ResourceStatisticDao.class.getName());
    /**
     * This is the select list for findResource, and ResourceRowMapper looks up each of these names
     * by column index, so the two lists must stay in step.
     */
    public static final String[] columns = {"_id",
            "domain",
            "resource_name",
            "requests",
            "bytes_in",
            "bytes_out",
            "last_request_date"};

    public ResourceStatisticDao(DatabaseHelperHolder config) {
        super(config);
    }


    /**
     * Matches on both domain and resource_name and hands the result to queryFirst with
     * ResourceRowMapper, so at most one UsageRow is built.
     */
    public UsageRow findResource(String domain, String resource) throws SQLException {
        String query = AccountMatcher.buildSelectQuery("resource_statistic",
                columns,
                "domain=? and resource_name=?", null, null, null, null);
        String[] whereArgs = new String[]{domain, resource};
        return database.queryFirst(query, whereArgs, new ResourceRowMapper(), false);
    }

    /**
     * Overwrites the four counters instead of adding to them, so callers must pass running totals;
     * the returned value is the row count of the update matched on domain and resource_name.
     */
    public int updateResourceStat(String domain, String resource, int count, long bytesIn, long bytesOut, long date) throws SQLException {
        QueryParams values = new QueryParams();
        values.putInt("requests", count);
        values.putLong("bytes_in", bytesIn);
        values.putLong("bytes_out", bytesOut);
        values.putLong("last_request_date", date);

        String[] whereArgs = new String[]{domain, resource};
        return database.update("resource_statistic",
                values,
                "domain=? and resource_name=?",
                whereArgs);
    }

    public void reset() throws SQLException {
        int rows = database.delete("resource_statistic", null, null);
        log.info("Deleted " + rows + " rows from resource_statistic");
    }

    /**
     * Inserts the resource stats in the database
     *
     * @param domain    the domain
     * @param resource  the resource we are inserting
     * @param count     the count
     * @param bytesIn   the bytes we have used
     * @param bytesOut  the bytes sent
     * @param timestamp the timestamp
     */
    public void insertResourceStat(String domain, String resource, int count, long bytesIn, long bytesOut, long timestamp) throws SQLException {
        QueryParams values = new QueryParams();
        values.putString("domain", domain);
        values.putString("resource_name", resource);
        values.putInt("requests", count);
        values.putLong("bytes_in", bytesIn);
        values.putLong("bytes_out", bytesOut);
        values.putLong("last_request_date", timestamp);
        database.insert("resource_statistic", values);
    }

    /**
     * Delete occurrences older than the specified dat
     *
     * @param dateInMillis the date past which rows should be deleted
     * @return the number of removed entries
     */
    public int deleteOlderThan(long dateInMillis) throws SQLException {
        // The comparison is strict: with dateInMillis 5000, a row last requested at 5000 is kept
        // and one at 4999 is removed.
        String nativeClause = "last_request_date<?";
        return database.delete("resource_statistic",
                nativeClause,
                new String[]{String.valueOf(dateInMillis)});
    }


    /**
     * Both thresholds are strict. With minimumCountForDomain 5 and minimumBytesCount 1000, take a
     * domain whose domain_statistic rows show requests_cachable above 5 and whose resources are
     * (requests 3, bytes_in 600), (requests 1, bytes_in 900) and (requests 2, bytes_in 500): the
     * sum is 600 + 500 = 1100, which passes, and the 900 is dropped because its requests count is
     * not above 1.
     */
    public List<ByteTally> queryRepeatBytes(int minimumCountForDomain, long minimumBytesCount) throws SQLException {
        // The thresholds are formatted into the SQL as %d numbers rather than bound, which is why
        // null is passed as the argument array below.
        String query = String.format("select domain, sum(bytes_in) as repeat_bytes " +
                        "from ( " +
                        "    select " +
                        "        rs.domain, " +
                        "        rs.resource_name, " +
                        "        rs.bytes_in, " +
                        "        rs.requests " +
                        "    from " +
                        "        resource_statistic rs join " +
                        "        ( " +
                        "            select distinct domain from domain_statistic where requests_cachable > %d " +
                        "        ) d on rs.domain = d.domain " +
                        "    where " +
                        "        requests > 1 " +
                        ") group by domain having sum(bytes_in) > %d;",
                minimumCountForDomain,
                minimumBytesCount);
        return database.queryList(query, null, new RepeatBytesMapper(), false);

    }

    /**
     * A null domain becomes the text "null" through String.valueOf and matches only rows holding
     * that text.
     */
    public void deleteByDomain(String domain) throws SQLException {

        int rows = database.delete("resource_statistic",
                "domain = ?", new String[]{String.valueOf(domain)});

        log.info("Deleted " + rows + " rows from resource_statistic");

    }


    // mappers
    public static class ResourceBytesMapper implements RowMapper {

        /**
         * Needs result columns named domain and bytes_in; the domain text goes into name.
         */
        @Override
        public Object mapRow(CursorReader reader) throws SQLException {
            UsageRow resourceUsage = new UsageRow();
            resourceUsage.name=reader.getString(reader.cursor.getColumnIndex("domain"));
            resourceUsage.bytesIn=reader.getLong(reader.cursor.getColumnIndex("bytes_in"));
            return resourceUsage;
        }
    }

    /**
     * Pairs with queryRepeatBytes, reading its domain column and the summed repeat_bytes alias.
     */
    public static class RepeatBytesMapper implements RowMapper {

        @Override
        public Object mapRow(CursorReader reader) throws SQLException {
            ByteTally resourceUsage = new ByteTally();
            resourceUsage.key=reader.getString(reader.cursor.getColumnIndex("domain"));
            resourceUsage.bytes=reader.getLong(reader.cursor.getColumnIndex("repeat_bytes"));
            return resourceUsage;
        }
    }

    public static class ResourceRowMapper implements RowMapper<UsageRow> {

        @Override
        public UsageRow mapRow(CursorReader reader) throws SQLException {
            UsageRow resourceUsage = new UsageRow();
            // The _id value is read and not kept; resource_name goes into label and
            // last_request_date into duration.
            reader.getLong(reader.cursor.getColumnIndex("_id"));
            resourceUsage.name=reader.getString(reader.cursor.getColumnIndex("domain"));
            resourceUsage.label=reader.getString(reader.cursor.getColumnIndex("resource_name"));
            resourceUsage.count=reader.getInt(reader.cursor.getColumnIndex("requests"));
            resourceUsage.bytesIn=reader.getLong(reader.cursor.getColumnIndex("bytes_in"));
            resourceUsage.bytesOut=reader.getLong(reader.cursor.getColumnIndex("bytes_out"));
            resourceUsage.duration=(reader.getLong(reader.cursor.getColumnIndex("last_request_date")));
            return resourceUsage;
        }
    }
}
