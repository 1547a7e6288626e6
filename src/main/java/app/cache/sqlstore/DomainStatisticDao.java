/*
 * Stores and reads per-domain cache byte counts in the daily_domain_statistic table through the
 * connection that BaseDao.openDatabase sets, which must have run before any method here is called.
 * insertStat adds one row per call. queryDomainSummaries sums bytes per domain and timestamp
 * within a time window and maps each result row to a CacheUsage through DomainSummaryMapper. reset
 * and deleteByDomain remove rows, and DomainRowMapper reads a full row, including connection_type,
 * into the same CacheUsage shape.
 */
package app.cache.sqlstore;

import app.client.CursorReader;
import app.client.DatabaseHelperHolder;
import app.client.Index;
import app.database.api.QueryParams;
import app.database.api.RowMapper;
import usage.stats.CacheUsage;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.logging.MoboLogger;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;

public class DomainStatisticDao extends BaseDao implements Index {

    public static final Logger log = MoboLogger.INSTANCE.getLogger(DomainStatisticDao.class.getName());
    public DomainStatisticDao(DatabaseHelperHolder config) {
        super(config);
    }

    /**
     * Passes no where clause and no arguments, so the delete is not limited to any domain; the
     * returned row count is only logged.
     */
    public void reset() throws SQLException {
        int rows = database.delete("daily_domain_statistic", null, null);
        log.info("Deleted " + rows + " rows from daily_domain_statistic");
    }

    /**
     * inserts into an existing stats table
     *
     * @param domain          the domain
     * @param timeInMillis    the date of the records
     * @param bytesFromCache  bytes from the cache
     * @param connectionType  the connection type, may be null
     */
    public void insertStat(String domain, long timeInMillis, long bytesFromCache, ConnectionType connectionType) throws SQLException {

        QueryParams values = new QueryParams();
        values.putString("domain", domain);
        values.putLong("timestamp", timeInMillis);
        values.putLong("bytes_from_cache", bytesFromCache);
        // The enum's ordinal is stored rather than its name, and the mappers turn it back through
        // ConnectionType.values(), so reordering the enum constants would change what stored rows
        // mean; a null type is written as a null value.
        values.putLong("connection_type", connectionType == null ? null : Long.valueOf(connectionType.ordinal()));
        database.insert("daily_domain_statistic", values);
    }





    /**
     * Rows count when begin <= timestamp < end, so with begin 1000 and end 2000 a row at 2000 is
     * left out; each result row is one domain and timestamp pair with its bytes summed under the
     * name bytes_from_cache.
     */
    public List<CacheUsage> queryDomainSummaries(long begin, long end, int maxSize) throws SQLException {

        StringBuilder builder = new StringBuilder();
        builder.append("select ").append("timestamp")
                .append(", ")
                .append("domain")
                .append(", ").append("sum(").append("bytes_from_cache")
                .append(") as ").append("bytes_from_cache")
                .append(" from ")
                .append("daily_domain_statistic")
                .append(" where ")
                .append("timestamp")
                .append(" >= ?")
                .append(" and ")
                .append("timestamp").append(" < ?")
                .append(" group by ")
                .append("domain")
                .append(", ")
                .append("timestamp");


        // A maxSize of zero or less means no ordering and no limit; with maxSize 3 the three
        // groups with the largest summed bytes come back, largest first.
        if (maxSize > 0) {
            builder.append(" ORDER BY ").append("bytes_from_cache").append(" DESC ");
            builder.append(" LIMIT ");
            builder.append(maxSize);
        }
        // query
        String[] args = new String[]{String.valueOf(begin),  String.valueOf(end)};
        return database.queryList(builder.toString(), args, new DomainSummaryMapper(), false);
    }

    /**
     * String.valueOf turns a null domain into the text "null", so such a call matches only rows
     * holding that text.
     */
    public void deleteByDomain(String domain) throws SQLException {
        int rows = database.delete("daily_domain_statistic",
                "domain = ?", new String[]{String.valueOf(domain)});
        log.info("Deleted " + rows + " rows from daily_domain_statistic");
    }


    /**
     * Used by queryDomainSummaries, whose select list has no connection_type column, so the
     * hasColumn check leaves connectionType unset for those rows.
     */
    public static class DomainSummaryMapper implements RowMapper {
        @Override
        public Object mapRow(CursorReader reader) throws SQLException {
            CacheUsage domain = new CacheUsage();
            domain.timestamp=reader.getLong(reader.cursor.getColumnIndex("timestamp"));
            domain.bytesFromCache=reader.getLong(reader.cursor.getColumnIndex("bytes_from_cache"));
            // Any Throwable in this block, such as a stored ordinal outside
            // ConnectionType.values(), sets connectionType to null; when that happens before the
            // domain check, source is not filled either.
            try {
                if (reader.hasColumn("connection_type") && !reader.cursor.isNull(reader.cursor.getColumnIndex("connection_type"))) {
                    domain.connectionType=ConnectionType.values()[(int) reader.getLong(reader.cursor.getColumnIndex("connection_type"))];
                }
                if (reader.hasColumn("domain") && !reader.cursor.isNull(reader.cursor.getColumnIndex("domain"))) {
                    domain.source=reader.getString(reader.cursor.getColumnIndex("domain"));
                }
            } catch (Throwable e) {
                domain.connectionType=null;
            }
            return domain;
        }
    }




    /**
     * Reads domain, timestamp and bytes_from_cache with no hasColumn check, so the result set must
     * contain them; any failure while reading connection_type falls to the catch below.
     */
    public static class DomainRowMapper implements RowMapper {
        @Override
        public Object mapRow(CursorReader reader) throws SQLException {
            CacheUsage domain = new CacheUsage();
            domain.source=reader.getString(reader.cursor.getColumnIndex("domain"));
            domain.timestamp=reader.getLong(reader.cursor.getColumnIndex("timestamp"));
            domain.bytesFromCache=reader.getLong(reader.cursor.getColumnIndex("bytes_from_cache"));


            try {
                if (!reader.cursor.isNull(reader.cursor.getColumnIndex("connection_type"))) {
                    domain.connectionType=ConnectionType.values()[(int) reader.getLong(reader.cursor.getColumnIndex("connection_type"))];
                }
            } catch (Throwable e) {
                domain.connectionType=null;
            }
            return domain;
        }
    }
}
