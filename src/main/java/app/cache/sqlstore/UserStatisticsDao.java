/*
 * Stores usage statistics rows in the user_statistics table and reads them back as UsageRecord
 * objects, which are either single rows or sums over a create_date window. Every query goes
 * through the inherited database handle. Full-row reads use the columns array. Grouped reads use
 * AGGREGATED_COLUMNS. StatisticsRowMapper turns each result row into a BaseUsageRecord and fills
 * only the fields whose columns the query returned. The traffic totals sum a few byte counters
 * over a date range, and each method picks its own bounds. Some methods return raw SQL text rather
 * than running it, and exists executes any such text. vacuum creates the table from the same
 * column definitions the constructor reads.
 */
package app.cache.sqlstore;

import app.client.CursorReader;
import app.client.DatabaseHelperHolder;
import app.client.MailStore;
import app.database.api.QueryParams;
import app.database.api.RowMapper;
import app.db.tables.stats.UserStatisticsTable;
import app.util.text.TextBuilders;
import app.account.match.AccountMatcher;
import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.BlacklistConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.datausage.Utils;
import com.velledex.utilities.logging.MoboLogger;
import usage.stats.BaseUsageRecord;
import usage.stats.UsageRecord;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Each MailStore method maps to one query or statement on user_statistics. The only instance state
 * is the column list built in the constructor and the database handle from BaseDao.
 */
public class UserStatisticsDao extends BaseDao implements MailStore {
    /**
     * Shared by the instance methods here for warnings about failed totals and for the statements
     * logged by vacuum and reset.
     */
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(UserStatisticsDao.class.getName());
    /**
     * Projection for listBetween, which groups by referer_domain and stat_source. The counters are
     * summed, and each sum is aliased back to its column name so StatisticsRowMapper finds it
     * under the usual name. The other columns (_id, create_date, optimization_level and so on) are
     * not aggregated, so their values come from however the database resolves bare columns in a
     * grouped query. requests_total, active_network and doubletap_winners are not selected, so
     * those fields stay unset in the mapped records.
     */
    public static final String[] AGGREGATED_COLUMNS = {"_id", "referer_domain", "stat_source", "create_date", "optimization_level",
            "server_region_host", "server_region_port", "connection_type", "sum(bytes_from_cache_total) as bytes_from_cache_total", "sum(bytes_total) as bytes_total",
            "sum(cached_request_time) as cached_request_time", "sum(non_cached_request_time) as non_cached_request_time", "sum(original_content_length_from_network) as original_content_length_from_network",
            "sum(compressed_content_length_from_network) as compressed_content_length_from_network", "sum(requests_throttled) as requests_throttled", "sum(video_savings) as video_savings",
            "video_throttle_rate", "protection_level", "sum(bytes_in_encrypted) as bytes_in_encrypted", "sum(bytes_out_encrypted) as bytes_out_encrypted",
            "sum(bytes_in_non_encrypted) as bytes_in_non_encrypted", "sum(bytes_out_non_encrypted) as bytes_out_non_encrypted",
            "sum(secured_wifi_session_count) as secured_wifi_session_count", "sum(unsecured_wifi_session_count) as unsecured_wifi_session_count"};
    /**
     * Column names of user_statistics, in the order UserStatisticsTable.buildColumns returns them.
     * They serve as the projection for every full-row read.
     */
    public final String[] columns;

    /**
     * Reads the table's column definitions once, so the full-row queries and vacuum both follow
     * the same source of column names.
     */
    public UserStatisticsDao(DatabaseHelperHolder databaseHelperHolder) {
        super(databaseHelperHolder);
        LinkedList<String> linkedList = new LinkedList();
        for (ColumnDefinition columnDefinition : UserStatisticsTable.buildColumns()) {
            linkedList.add(columnDefinition.columnName);
        }
        // Passing a zero-length array lets toArray allocate a String[] of the list's exact size.
        // The cast only restates that type.
        this.columns = (String[]) linkedList.toArray(new String[0]);
    }

    /**
     * Builds a select that sums sumColumn into one column named scanned. The window is half-open:
     * dateColumn >= from and dateColumn < to. Rows whose categoryColumn equals the CATEGORY_NONE
     * blacklist value are left out. With from=100 and to=200 on create_date, the where text begins
     * "create_date>=100 and create_date<200", followed by the category test. The numbers are
     * written straight into the SQL, so nothing is bound later.
     */
    public static String buildSumQuery(String table, String sumColumn, String dateColumn, String categoryColumn, long from, long to) {
        StringBuilder sb = new StringBuilder(dateColumn);
        sb.append(">=");
        sb.append(from);
        sb.append(" and ");
        sb.append(dateColumn);
        sb.append("<");
        sb.append(to);
        // Adds the category inequality. The CATEGORY_NONE value appended on the next line
        // completes it, so these two appends must stay together and in this order.
        TextBuilders.appendStrings(sb, " and ", categoryColumn, " <>");
        sb.append(BlacklistConfig.BlacklistCategories.CATEGORY_NONE.getValue());
        // The alias "scanned" built here must match the column name that countRange passes to
        // SingleColumnMapper.
        return AccountMatcher.buildSelectQuery(table,
                new String[]{TextBuilders.concatFourStrings("sum(", sumColumn, ") as ", "scanned")},
                sb.toString(), null, null, null, null);
    }

    /**
     * Returns one record per distinct stat_source among rows with from < create_date <= to. The
     * lower bound is excluded here, unlike listRange. Only statSource is filled in each record,
     * because the mapper skips absent columns.
     */
    public List<UsageRecord> loadDistinctStatSources(long from, long to) throws SQLException {
        return this.database.queryList("SELECT DISTINCT stat_source FROM user_statistics WHERE create_date > ? AND create_date <= ?", new String[]{String.valueOf(from), String.valueOf(to)}, new StatisticsRowMapper(), false);
    }

    /**
     * Sums requests_total over [from, to) through buildSumQuery, with protection_level as the
     * excluded category column. The result is unboxed with longValue, so the call depends on
     * queryOne returning a non-null Number.
     */
    @Override
    public long countRange(long from, long to) throws SQLException {
        return this.database.queryOne(buildSumQuery("user_statistics", "requests_total", "create_date", "protection_level", from, to), new SingleColumnMapper("scanned")).longValue();
    }

    /**
     * Builds the text of a delete statement for one row id; it does not execute it. For id 42 the
     * text is the delete prefix followed by 42. The text can be handed to exists, which runs any
     * SQL string it gets.
     */
    @Override
    public String keyOf(long id) {
        return TextBuilders.concatLong("delete from user_statistics where _id=", id);
    }

    /**
     * Returns every full row with from <= create_date <= to, both bounds included, ordered by
     * bytes_from_cache_total from largest to smallest.
     */
    @Override
    public List<UsageRecord> listRange(long from, long to) throws SQLException {
        return queryStatistics(this.columns, "create_date>=? AND create_date<=?", new String[]{String.valueOf(from), String.valueOf(to)}, null, null, "bytes_from_cache_total DESC", false);
    }

    /**
     * Returns total encrypted plus non-encrypted bytes from a start time up to now. The start time
     * comes from Utils.adjustedTimeMillis with the configured max server quota range negated. The
     * database is opened first and checked in the finally block on every path.
     */
    @Override
    public long count() {
        try {
            openDatabase();
            // The end bound is read after the start has been computed, so the window ends at the
            // moment of the query.
            return sumAllTrafficBytes(Utils.adjustedTimeMillis(null, null, null, -MoboConfigInstance.get().getGlobal().getMaxServerQuotaRange(), 0, 0, 0, 0), System.currentTimeMillis());
        } catch (SQLException e) {
            // A failed query is logged without its exception, and the method then falls through to
            // return 0. Callers cannot tell a failure from a real zero total.
            LOG.error("could not set bytesInOutServer");
        } finally {
            // Runs after both the return in the try and the catch, so the open done above is
            // always followed by this check.
            checkDatabase();
        }
        return 0L;
    }

    /**
     * Returns false whatever the table holds, without a query.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

    /**
     * Returns every row with all columns and no filter, ordered by bytes_from_cache_total
     * descending.
     */
    @Override
    public List<UsageRecord> listAll() throws SQLException {
        return queryStatistics(this.columns, null, null, null, null, "bytes_from_cache_total DESC", false);
    }

    /**
     * Sums bytes_total over from <= create_date <= to, both bounds included.
     */
    @Override
    public long sumRange(long from, long to) throws SQLException {
        List<UsageRecord> queryStatistics = queryStatistics(new String[]{"sum(bytes_total) as bytes_total"}, "create_date>=? AND create_date<=?", new String[]{String.valueOf(from), String.valueOf(to)}, null, null, null, false);
        long total = 0;
        // An aggregate with no group-by yields a single row, so the loop adds one value. Keeping
        // the loop means a grouped projection would still produce the overall total.
        for (UsageRecord usageRecord : queryStatistics) {
            total += usageRecord.getBytesTotal();
        }
        return total;
    }

    /**
     * Overwrites the stored row whose _id matches the record's id with the record's counters and
     * labels, and returns whatever count database.update reports. create_date, connection_type and
     * active_network are not in the parameters, so their stored values are left as they are.
     */
    @Override
    public int indexOf(UsageRecord UsageRecord) throws SQLException {
        QueryParams queryParams = new QueryParams();
        // Reads the public fields of BaseUsageRecord directly, so any other UsageRecord
        // implementation fails here with a ClassCastException before anything is written.
        BaseUsageRecord BaseUsageRecord = (BaseUsageRecord) UsageRecord;
        String statSource = BaseUsageRecord.statSource;
        // For each column, the declared Java type goes into typeByName and the value into
        // valueByName under the same key. Both maps must get an entry for every column that is
        // set.
        queryParams.typeByName.put("stat_source", String.class);
        queryParams.valueByName.put("stat_source", statSource);
        String refererDomain = BaseUsageRecord.refererDomain;
        queryParams.typeByName.put("referer_domain", String.class);
        queryParams.valueByName.put("referer_domain", refererDomain);
        Integer optimizationLevel = BaseUsageRecord.optimizationLevel;
        queryParams.typeByName.put("optimization_level", Integer.class);
        queryParams.valueByName.put("optimization_level", optimizationLevel);
        String serverRegionHost = BaseUsageRecord.serverRegionHost;
        queryParams.typeByName.put("server_region_host", String.class);
        queryParams.valueByName.put("server_region_host", serverRegionHost);
        Integer serverRegionPort = BaseUsageRecord.serverRegionPort;
        queryParams.typeByName.put("server_region_port", Integer.class);
        queryParams.valueByName.put("server_region_port", serverRegionPort);
        Long bytesFromCacheTotal = BaseUsageRecord.bytesFromCacheTotal;
        queryParams.typeByName.put("bytes_from_cache_total", Long.class);
        queryParams.valueByName.put("bytes_from_cache_total", bytesFromCacheTotal);
        Long bytesTotal = BaseUsageRecord.bytesTotal;
        queryParams.typeByName.put("bytes_total", Long.class);
        queryParams.valueByName.put("bytes_total", bytesTotal);
        Long cachedRequestTime = BaseUsageRecord.cachedRequestTime;
        queryParams.typeByName.put("cached_request_time", Long.class);
        queryParams.valueByName.put("cached_request_time", cachedRequestTime);
        Long nonCachedRequestTime = BaseUsageRecord.nonCachedRequestTime;
        queryParams.typeByName.put("non_cached_request_time", Long.class);
        queryParams.valueByName.put("non_cached_request_time", nonCachedRequestTime);
        Long originalContentLength = BaseUsageRecord.originalContentLengthFromNetwork;
        queryParams.typeByName.put("original_content_length_from_network", Long.class);
        queryParams.valueByName.put("original_content_length_from_network", originalContentLength);
        Long compressedContentLength = BaseUsageRecord.compressedContentLengthFromNetwork;
        queryParams.typeByName.put("compressed_content_length_from_network", Long.class);
        queryParams.valueByName.put("compressed_content_length_from_network", compressedContentLength);
        Long bytesInEncrypted = BaseUsageRecord.bytesInEncrypted;
        queryParams.typeByName.put("bytes_in_encrypted", Long.class);
        queryParams.valueByName.put("bytes_in_encrypted", bytesInEncrypted);
        Long bytesOutEncrypted = BaseUsageRecord.bytesOutEncrypted;
        queryParams.typeByName.put("bytes_out_encrypted", Long.class);
        queryParams.valueByName.put("bytes_out_encrypted", bytesOutEncrypted);
        Long bytesInNonEncrypted = BaseUsageRecord.bytesInNonEncrypted;
        queryParams.typeByName.put("bytes_in_non_encrypted", Long.class);
        queryParams.valueByName.put("bytes_in_non_encrypted", bytesInNonEncrypted);
        Long bytesOutNonEncrypted = BaseUsageRecord.bytesOutNonEncrypted;
        queryParams.typeByName.put("bytes_out_non_encrypted", Long.class);
        queryParams.valueByName.put("bytes_out_non_encrypted", bytesOutNonEncrypted);
        Integer requestsThrottled = BaseUsageRecord.requestsThrottled;
        queryParams.typeByName.put("requests_throttled", Integer.class);
        queryParams.valueByName.put("requests_throttled", requestsThrottled);
        Long videoSavings = BaseUsageRecord.videoSavings;
        queryParams.typeByName.put("video_savings", Long.class);
        queryParams.valueByName.put("video_savings", videoSavings);
        Integer videoThrottleRate = BaseUsageRecord.videoThrottleRate;
        queryParams.typeByName.put("video_throttle_rate", Integer.class);
        queryParams.valueByName.put("video_throttle_rate", videoThrottleRate);
        Integer protectionLevel = BaseUsageRecord.protectionLevel;
        queryParams.typeByName.put("protection_level", Integer.class);
        queryParams.valueByName.put("protection_level", protectionLevel);
        Long requestsTotal = BaseUsageRecord.requestsTotal;
        queryParams.typeByName.put("requests_total", Long.class);
        queryParams.valueByName.put("requests_total", requestsTotal);
        Long securedWifiSessionCount = BaseUsageRecord.securedWifiSessionCount;
        queryParams.typeByName.put("secured_wifi_session_count", Long.class);
        queryParams.valueByName.put("secured_wifi_session_count", securedWifiSessionCount);
        Long unsecuredWifiSessionCount = BaseUsageRecord.unsecuredWifiSessionCount;
        queryParams.typeByName.put("unsecured_wifi_session_count", Long.class);
        queryParams.valueByName.put("unsecured_wifi_session_count", unsecuredWifiSessionCount);
        // doubletap_winners is written here but is not part of the update text that keyString
        // builds.
        Integer doubletapWinners = BaseUsageRecord.doubletapWinners;
        queryParams.typeByName.put("doubletap_winners", Integer.class);
        queryParams.valueByName.put("doubletap_winners", doubletapWinners);
        // The id is bound as the text form of the field. A record never read from or inserted into
        // the table would target whatever row carries its default id.
        return this.database.update("user_statistics", queryParams, "_id=?", new String[]{String.valueOf(BaseUsageRecord.id)});
    }

    /**
     * Returns full rows for one stat_source with from < create_date <= to, oldest first. The
     * exclusive lower bound means a row stamped exactly at from is not returned.
     */
    @Override
    public List<UsageRecord> listByKeyRange(String statSource, long from, long to) throws SQLException {
        return queryStatistics(this.columns, "stat_source=? AND create_date>? AND create_date <=?", new String[]{statSource, String.valueOf(from), String.valueOf(to)}, null, null, "create_date ASC", false);
    }

    /**
     * Executes the given SQL text as is and returns true once it completes. A failing statement
     * throws SQLException instead of returning false.
     */
    @Override
    public boolean exists(String sql) throws SQLException {
        this.database.execSql(sql);
        return true;
    }

    /**
     * Returns per-(referer_domain, stat_source) sums for from <= create_date < to, so the upper
     * bound is excluded. The groups are ordered by their summed bytes_from_cache_total, largest
     * first.
     */
    @Override
    public List<UsageRecord> listBetween(long from, long to) throws SQLException {
        return queryStatistics(AGGREGATED_COLUMNS, "create_date>=? AND create_date<?", new String[]{String.valueOf(from), String.valueOf(to)}, "referer_domain,stat_source", null, "bytes_from_cache_total DESC", false);
    }

    /**
     * Matches create_date exactly rather than as a range, so only rows stamped with that very
     * value come back.
     */
    @Override
    public List<UsageRecord> listByName(String refererDomain, long createDate) throws SQLException {
        return queryStatistics(this.columns, "referer_domain=? AND create_date=?", new String[]{refererDomain, String.valueOf(createDate)}, null, null, null, false);
    }

    /**
     * Returns the summed encrypted bytes, inbound plus outbound, over from <= create_date <= to.
     * With sums of 300 in and 200 out, the result is 500.
     */
    @Override
    public long maxRange(long from, long to) throws SQLException {
        // Each sum is aliased to its plain column name so that StatisticsRowMapper's hasColumn
        // checks recognise it.
        List<UsageRecord> queryStatistics = queryStatistics(new String[]{"sum(bytes_in_encrypted) as bytes_in_encrypted", "sum(bytes_out_encrypted) as bytes_out_encrypted"}, "create_date>=? AND create_date<=?", new String[]{String.valueOf(from), String.valueOf(to)}, null, null, null, false);
        long total = 0;
        for (UsageRecord usageRecord : queryStatistics) {
            total += usageRecord.getBytesInEncrypted() + usageRecord.getBytesOutEncrypted();
        }
        return total;
    }

    /**
     * Writes one new row from the record's getters and returns a fresh BaseUsageRecord holding the
     * same values plus the new row id. The argument itself is not changed.
     */
    @Override
    public UsageRecord insertRecord(UsageRecord UsageRecord) throws SQLException {
        Long connectionTypeOrdinal;
        Long activeNetworkOrdinal;
        QueryParams queryParams = new QueryParams();
        String statSource = UsageRecord.getStatSource();
        queryParams.typeByName.put("stat_source", String.class);
        queryParams.valueByName.put("stat_source", statSource);
        String refererDomain = UsageRecord.getRefererDomain();
        queryParams.typeByName.put("referer_domain", String.class);
        queryParams.valueByName.put("referer_domain", refererDomain);
        // Enums are stored as their ordinal, and a missing enum is stored as null. Reordering the
        // ConnectionType constants would change what every stored number reads back as in
        // StatisticsRowMapper.
        if (UsageRecord.getConnectionType() == null) {
            connectionTypeOrdinal = null;
        } else {
            connectionTypeOrdinal = Long.valueOf(UsageRecord.getConnectionType().ordinal());
        }
        queryParams.typeByName.put("connection_type", Long.class);
        queryParams.valueByName.put("connection_type", connectionTypeOrdinal);
        Integer optimizationLevel = UsageRecord.getOptimizationLevel();
        queryParams.typeByName.put("optimization_level", Integer.class);
        queryParams.valueByName.put("optimization_level", optimizationLevel);
        String serverRegionHost = UsageRecord.getServerRegionHost();
        queryParams.typeByName.put("server_region_host", String.class);
        queryParams.valueByName.put("server_region_host", serverRegionHost);
        Integer serverRegionPort = UsageRecord.getServerRegionPort();
        queryParams.typeByName.put("server_region_port", Integer.class);
        queryParams.valueByName.put("server_region_port", serverRegionPort);
        Long bytesFromCacheTotal = UsageRecord.getBytesFromCacheTotal();
        queryParams.typeByName.put("bytes_from_cache_total", Long.class);
        queryParams.valueByName.put("bytes_from_cache_total", bytesFromCacheTotal);
        Long bytesTotal = UsageRecord.getBytesTotal();
        queryParams.typeByName.put("bytes_total", Long.class);
        queryParams.valueByName.put("bytes_total", bytesTotal);
        Long cachedRequestTime = UsageRecord.getCachedRequestTime();
        queryParams.typeByName.put("cached_request_time", Long.class);
        queryParams.valueByName.put("cached_request_time", cachedRequestTime);
        Long nonCachedRequestTime = UsageRecord.getNonCachedRequestTime();
        queryParams.typeByName.put("non_cached_request_time", Long.class);
        queryParams.valueByName.put("non_cached_request_time", nonCachedRequestTime);
        Long createDate = UsageRecord.getCreateDate();
        queryParams.typeByName.put("create_date", Long.class);
        queryParams.valueByName.put("create_date", createDate);
        Long originalContentLength = UsageRecord.getOriginalContentLengthFromNetwork();
        queryParams.typeByName.put("original_content_length_from_network", Long.class);
        queryParams.valueByName.put("original_content_length_from_network", originalContentLength);
        Long compressedContentLength = UsageRecord.getCompressedContentLengthFromNetwork();
        queryParams.typeByName.put("compressed_content_length_from_network", Long.class);
        queryParams.valueByName.put("compressed_content_length_from_network", compressedContentLength);
        Long bytesInEncrypted = UsageRecord.getBytesInEncrypted();
        queryParams.typeByName.put("bytes_in_encrypted", Long.class);
        queryParams.valueByName.put("bytes_in_encrypted", bytesInEncrypted);
        Long bytesOutEncrypted = UsageRecord.getBytesOutEncrypted();
        queryParams.typeByName.put("bytes_out_encrypted", Long.class);
        queryParams.valueByName.put("bytes_out_encrypted", bytesOutEncrypted);
        Long bytesInNonEncrypted = UsageRecord.getBytesInNonEncrypted();
        queryParams.typeByName.put("bytes_in_non_encrypted", Long.class);
        queryParams.valueByName.put("bytes_in_non_encrypted", bytesInNonEncrypted);
        Long bytesOutNonEncrypted = UsageRecord.getBytesOutNonEncrypted();
        queryParams.typeByName.put("bytes_out_non_encrypted", Long.class);
        queryParams.valueByName.put("bytes_out_non_encrypted", bytesOutNonEncrypted);
        Integer requestsThrottled = UsageRecord.getRequestsThrottled();
        queryParams.typeByName.put("requests_throttled", Integer.class);
        queryParams.valueByName.put("requests_throttled", requestsThrottled);
        Long videoSavings = UsageRecord.getVideoSavings();
        queryParams.typeByName.put("video_savings", Long.class);
        queryParams.valueByName.put("video_savings", videoSavings);
        Integer videoThrottleRate = UsageRecord.getVideoThrottleRate();
        queryParams.typeByName.put("video_throttle_rate", Integer.class);
        queryParams.valueByName.put("video_throttle_rate", videoThrottleRate);
        Integer protectionLevel = UsageRecord.getProtectionLevel();
        queryParams.typeByName.put("protection_level", Integer.class);
        queryParams.valueByName.put("protection_level", protectionLevel);
        Long requestsTotal = UsageRecord.getRequestsTotal();
        queryParams.typeByName.put("requests_total", Long.class);
        queryParams.valueByName.put("requests_total", requestsTotal);
        Long securedWifiSessionCount = UsageRecord.getSecuredWifiSessionCount();
        queryParams.typeByName.put("secured_wifi_session_count", Long.class);
        queryParams.valueByName.put("secured_wifi_session_count", securedWifiSessionCount);
        Long unsecuredWifiSessionCount = UsageRecord.getUnsecuredWifiSessionCount();
        queryParams.typeByName.put("unsecured_wifi_session_count", Long.class);
        queryParams.valueByName.put("unsecured_wifi_session_count", unsecuredWifiSessionCount);
        // active_network is stored as an ordinal in the same way as connection_type.
        if (UsageRecord.getActiveNetwork() == null) {
            activeNetworkOrdinal = null;
        } else {
            activeNetworkOrdinal = Long.valueOf(UsageRecord.getActiveNetwork().ordinal());
        }
        queryParams.typeByName.put("active_network", Long.class);
        queryParams.valueByName.put("active_network", activeNetworkOrdinal);
        Integer doubletapWinners = UsageRecord.getDoubletapWinners();
        queryParams.typeByName.put("doubletap_winners", Integer.class);
        queryParams.valueByName.put("doubletap_winners", doubletapWinners);
        // The value returned by insert becomes the id of the returned record, and indexOf later
        // uses that id to find the row.
        long insert = this.database.insert("user_statistics", queryParams);
        // The copy is built from the argument's getters rather than by reading the row back, so it
        // holds exactly what was passed in and nothing the database might fill in.
        BaseUsageRecord BaseUsageRecord = new BaseUsageRecord();
        BaseUsageRecord.statSource = UsageRecord.getStatSource();
        BaseUsageRecord.refererDomain = UsageRecord.getRefererDomain();
        BaseUsageRecord.connectionType = UsageRecord.getConnectionType();
        BaseUsageRecord.optimizationLevel = UsageRecord.getOptimizationLevel();
        BaseUsageRecord.serverRegionHost = UsageRecord.getServerRegionHost();
        BaseUsageRecord.serverRegionPort = UsageRecord.getServerRegionPort();
        BaseUsageRecord.bytesFromCacheTotal = UsageRecord.getBytesFromCacheTotal();
        BaseUsageRecord.bytesTotal = UsageRecord.getBytesTotal();
        BaseUsageRecord.cachedRequestTime = UsageRecord.getCachedRequestTime();
        BaseUsageRecord.nonCachedRequestTime = UsageRecord.getNonCachedRequestTime();
        BaseUsageRecord.createDate = UsageRecord.getCreateDate();
        BaseUsageRecord.originalContentLengthFromNetwork = UsageRecord.getOriginalContentLengthFromNetwork();
        BaseUsageRecord.compressedContentLengthFromNetwork = UsageRecord.getCompressedContentLengthFromNetwork();
        BaseUsageRecord.bytesInEncrypted = UsageRecord.getBytesInEncrypted();
        BaseUsageRecord.bytesOutNonEncrypted = UsageRecord.getBytesOutNonEncrypted();
        BaseUsageRecord.bytesOutEncrypted = UsageRecord.getBytesOutEncrypted();
        BaseUsageRecord.bytesInNonEncrypted = UsageRecord.getBytesInNonEncrypted();
        BaseUsageRecord.requestsThrottled = UsageRecord.getRequestsThrottled();
        BaseUsageRecord.videoSavings = UsageRecord.getVideoSavings();
        BaseUsageRecord.videoThrottleRate = UsageRecord.getVideoThrottleRate();
        BaseUsageRecord.protectionLevel = UsageRecord.getProtectionLevel();
        BaseUsageRecord.requestsTotal = UsageRecord.getRequestsTotal();
        BaseUsageRecord.securedWifiSessionCount = UsageRecord.getSecuredWifiSessionCount();
        BaseUsageRecord.unsecuredWifiSessionCount = UsageRecord.getUnsecuredWifiSessionCount();
        BaseUsageRecord.activeNetwork = UsageRecord.getActiveNetwork();
        BaseUsageRecord.doubletapWinners = UsageRecord.getDoubletapWinners();
        // Set last. Callers that later update this record through indexOf or keyString depend on
        // this value.
        BaseUsageRecord.id = insert;
        return BaseUsageRecord;
    }

    /**
     * Returns full rows matching both referer_domain and stat_source with from < create_date <=
     * to, oldest first.
     */
    @Override
    public List<UsageRecord> listFiltered(String refererDomain, String statSource, long from, long to) throws SQLException {
        return queryStatistics(this.columns, "referer_domain=? AND stat_source=? AND create_date>? AND create_date <=?", new String[]{refererDomain, statSource, String.valueOf(from), String.valueOf(to)}, null, null, "create_date ASC", false);
    }

    /**
     * Sums bytes_total over from <= create_date <= to, limited to rows with the active_network and
     * connection_type values bound below.
     */
    @Override
    public long minRange(long from, long to) throws SQLException {
        Logger logger = LOG;
        ConnectionType cellular = ConnectionType.CELLULAR;
        String cellularString = String.valueOf(1);
        ConnectionType wifi = ConnectionType.WIFI;
        // Logs the two literal filter values at warn level on every call, before the query runs.
        logger.warn("Cellular string: {}  WIFI String: {}", cellularString, String.valueOf(0));
        // rows whose active network is 0 and whose connection type is 1
        List<UsageRecord> queryStatistics = queryStatistics(new String[]{"sum(bytes_total) as bytes_total"}, "create_date>=? AND create_date<=? AND active_network=? AND connection_type=?", new String[]{String.valueOf(from), String.valueOf(to), String.valueOf(0), String.valueOf(1)}, null, null, null, false);
        // The sum arrives as a single aggregate row. Rows outside the filter add nothing to it.
        long total = 0;
        for (UsageRecord usageRecord : queryStatistics) {
            total += usageRecord.getBytesTotal();
        }
        return total;
    }

    /**
     * Returns, without running it, an update statement that writes the record's labels and
     * counters into the row with the record's id. Values are inlined, not bound. Strings pass
     * through escapeQuotes. connection_type, create_date, active_network and doubletap_winners are
     * not set.
     */
    @Override
    public String keyString(UsageRecord usageRecord) {
        StringBuilder sb = new StringBuilder(TextBuilders.newStringBuilder("update "));
        sb.append("user_statistics");
        sb.append(" set ");
        sb.append("referer_domain");
        sb.append("='");
        // Quote doubling keeps a domain that contains an apostrophe inside its literal.
        sb.append(escapeQuotes(usageRecord.getRefererDomain()));
        sb.append("',");
        sb.append("stat_source");
        sb.append("='");
        sb.append(escapeQuotes(usageRecord.getStatSource()));
        sb.append("',");
        sb.append("optimization_level");
        // optimization_level and server_region_port are written inside quotes even though they are
        // numbers, so the database receives them as text literals.
        sb.append("='");
        sb.append(usageRecord.getOptimizationLevel());
        sb.append("',");
        sb.append("server_region_host");
        sb.append("='");
        sb.append(escapeQuotes(usageRecord.getServerRegionHost()));
        sb.append("',");
        sb.append("server_region_port");
        sb.append("='");
        sb.append(usageRecord.getServerRegionPort());
        sb.append("',");
        sb.append("bytes_from_cache_total");
        // The counters from here on are written without quotes, as plain numeric text.
        sb.append("=");
        sb.append(usageRecord.getBytesFromCacheTotal());
        sb.append(",");
        sb.append("bytes_total");
        sb.append("=");
        sb.append(usageRecord.getBytesTotal());
        sb.append(",");
        sb.append("cached_request_time");
        sb.append("=");
        sb.append(usageRecord.getCachedRequestTime());
        sb.append(",");
        sb.append("non_cached_request_time");
        sb.append("=");
        sb.append(usageRecord.getNonCachedRequestTime());
        sb.append(",");
        sb.append("original_content_length_from_network");
        sb.append("=");
        sb.append(usageRecord.getOriginalContentLengthFromNetwork());
        sb.append(",");
        sb.append("compressed_content_length_from_network");
        sb.append("=");
        sb.append(usageRecord.getCompressedContentLengthFromNetwork());
        sb.append(",");
        sb.append("bytes_in_encrypted");
        sb.append("=");
        sb.append(usageRecord.getBytesInEncrypted());
        sb.append(",");
        sb.append("bytes_out_encrypted");
        sb.append("=");
        sb.append(usageRecord.getBytesOutEncrypted());
        sb.append(",");
        sb.append("bytes_in_non_encrypted");
        sb.append("=");
        sb.append(usageRecord.getBytesInNonEncrypted());
        sb.append(",");
        sb.append("bytes_out_non_encrypted");
        sb.append("=");
        sb.append(usageRecord.getBytesOutNonEncrypted());
        sb.append(",");
        sb.append("requests_throttled");
        sb.append("=");
        sb.append(usageRecord.getRequestsThrottled());
        sb.append(",");
        sb.append("video_savings");
        sb.append("=");
        sb.append(usageRecord.getVideoSavings());
        sb.append(",");
        sb.append("video_throttle_rate");
        sb.append("=");
        sb.append(usageRecord.getVideoThrottleRate());
        sb.append(",");
        sb.append("protection_level");
        sb.append("=");
        sb.append(usageRecord.getProtectionLevel());
        sb.append(",");
        sb.append("requests_total");
        sb.append("=");
        sb.append(usageRecord.getRequestsTotal());
        sb.append(",");
        sb.append("secured_wifi_session_count");
        sb.append("=");
        sb.append(usageRecord.getSecuredWifiSessionCount());
        sb.append(",");
        sb.append("unsecured_wifi_session_count");
        sb.append("=");
        sb.append(usageRecord.getUnsecuredWifiSessionCount());
        // No comma comes before where, because unsecured_wifi_session_count is the last column in
        // the set list.
        sb.append(" where ");
        sb.append("_id");
        sb.append("=");
        sb.append(usageRecord.getId());
        return sb.toString();
    }

    // Doubles single quotes so a value cannot end its SQL string literal; null stays "null".
    private static String escapeQuotes(String value) {
        // For the input a'b the result is a''b. A null value gives the four-letter text null,
        // which is then written inside quotes as a string.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Creates user_statistics from UserStatisticsTable's column definitions if it does not exist
     * yet. It drops nothing and changes no existing table, and it runs no database vacuum.
     */
    @Override
    public void vacuum() throws SQLException {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        sb.append("user_statistics");
        sb.append("(");
        ColumnDefinition[] definitions = UserStatisticsTable.buildColumns();
        // Joins the definitions with commas and puts none after the last. Two definitions a and b
        // give "CREATE TABLE IF NOT EXISTS user_statistics(a,b);".
        for (int i = 0; i < definitions.length; i++) {
            sb.append(definitions[i].toString());
            if (i != definitions.length - 1) {
                sb.append(",");
            }
        }
        // Closes the column list and ends the statement before it is logged and run.
        sb.append(");");
        // Logs the full statement at warn level so the schema that was applied appears in the log.
        LOG.warn(TextBuilders.newStringBuilder("Recreating table if not exist ").append(sb.toString()).toString());
        // If the table already exists, this leaves it and its rows as they were.
        this.database.execSql(sb.toString());
    }

    /**
     * Deletes the rows of user_statistics and logs how many were removed. The table itself stays.
     */
    @Override
    public void reset() throws SQLException {
        // Passing no where clause and no arguments makes the delete cover the whole table. The
        // returned count feeds the log line.
        int delete = this.database.delete("user_statistics", null, null);
        LOG.info("Deleted " + delete + " rows from user_statistics");
    }

    /**
     * Returns the summed non-encrypted bytes, inbound plus outbound, over from <= create_date <=
     * to. It mirrors maxRange, which does the same for the encrypted columns.
     */
    @Override
    public long sumAll(long from, long to) throws SQLException {
        List<UsageRecord> queryStatistics = queryStatistics(new String[]{"sum(bytes_in_non_encrypted) as bytes_in_non_encrypted", "sum(bytes_out_non_encrypted) as bytes_out_non_encrypted"}, "create_date>=? AND create_date<=?", new String[]{String.valueOf(from), String.valueOf(to)}, null, null, null, false);
        long total = 0;
        for (UsageRecord usageRecord : queryStatistics) {
            total += usageRecord.getBytesInNonEncrypted() + usageRecord.getBytesOutNonEncrypted();
        }
        return total;
    }

    /**
     * Returns the sum of all four byte counters over from <= create_date <= to. count calls it
     * with a window that ends at the current time.
     */
    public long sumAllTrafficBytes(long from, long to) throws SQLException {
        List<UsageRecord> queryStatistics = queryStatistics(new String[]{"sum(bytes_in_encrypted) as bytes_in_encrypted", "sum(bytes_out_encrypted) as bytes_out_encrypted", "sum(bytes_in_non_encrypted) as bytes_in_non_encrypted", "sum(bytes_out_non_encrypted) as bytes_out_non_encrypted"}, "create_date>=? AND create_date<=?", new String[]{String.valueOf(from), String.valueOf(to)}, null, null, null, false);
        long total = 0;
        // With sums of 10, 20, 30 and 40, the result is 100. Each column is aliased to its own
        // name, so the mapper reads all four.
        for (UsageRecord usageRecord : queryStatistics) {
            total += usageRecord.getBytesInEncrypted() + usageRecord.getBytesOutEncrypted() + usageRecord.getBytesInNonEncrypted() + usageRecord.getBytesOutNonEncrypted();
        }
        return total;
    }

    // The having clause is not passed on to the query.
    public final List<UsageRecord> queryStatistics(String[] projection, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, boolean queryFlag) throws SQLException {
        // Every read that goes through here builds its SQL from the same helper, binds
        // selectionArgs to the ? marks in order, and maps each row with a new StatisticsRowMapper.
        // queryFlag is passed straight through to queryList.
        return this.database.queryList(AccountMatcher.buildSelectQuery("user_statistics", projection, selection, groupBy, null, orderBy, null), selectionArgs, new StatisticsRowMapper(), queryFlag);
    }

    /**
     * Returns one record per distinct (referer_domain, stat_source) pair with from < create_date
     * <= to. Only those two fields are filled in each record.
     */
    public List<UsageRecord> listDistinctDomainSource(long from, long to) throws SQLException {
        return this.database.queryList("SELECT DISTINCT referer_domain, stat_source FROM user_statistics WHERE create_date > ? AND create_date <= ?", new String[]{String.valueOf(from), String.valueOf(to)}, new StatisticsRowMapper(), false);
    }

    /**
     * Builds one BaseUsageRecord per result row. Each column is read only if the row has it, so
     * the same mapper serves full rows, summed projections and the distinct queries. Fields whose
     * columns are absent keep BaseUsageRecord's defaults.
     */
    public static class StatisticsRowMapper implements RowMapper {
        @Override
        public Object mapRow(CursorReader cursorReader) throws SQLException {
            // Every row gets a new record, so the records returned in one list never share an
            // instance.
            BaseUsageRecord BaseUsageRecord = new BaseUsageRecord();
            // Each column's index is looked up by name, so reading does not depend on the order of
            // the projection.
            if (cursorReader.hasColumn("_id")) {
                BaseUsageRecord.id = cursorReader.getLong(cursorReader.cursor.getColumnIndex("_id"));
            }
            if (cursorReader.hasColumn("stat_source")) {
                BaseUsageRecord.statSource = cursorReader.getString(cursorReader.cursor.getColumnIndex("stat_source"));
            }
            if (cursorReader.hasColumn("optimization_level")) {
                BaseUsageRecord.optimizationLevel = Integer.valueOf(cursorReader.getInt(cursorReader.cursor.getColumnIndex("optimization_level")));
            }
            if (cursorReader.hasColumn("server_region_host")) {
                BaseUsageRecord.serverRegionHost = cursorReader.getString(cursorReader.cursor.getColumnIndex("server_region_host"));
            }
            if (cursorReader.hasColumn("server_region_port")) {
                BaseUsageRecord.serverRegionPort = Integer.valueOf(cursorReader.getInt(cursorReader.cursor.getColumnIndex("server_region_port")));
            }
            if (cursorReader.hasColumn("referer_domain")) {
                BaseUsageRecord.refererDomain = cursorReader.getString(cursorReader.cursor.getColumnIndex("referer_domain"));
            }
            if (cursorReader.hasColumn("bytes_from_cache_total")) {
                BaseUsageRecord.bytesFromCacheTotal = Long.valueOf(cursorReader.getLong(cursorReader.cursor.getColumnIndex("bytes_from_cache_total")));
            }
            if (cursorReader.hasColumn("bytes_total")) {
                BaseUsageRecord.bytesTotal = Long.valueOf(cursorReader.getLong(cursorReader.cursor.getColumnIndex("bytes_total")));
            }
            if (cursorReader.hasColumn("cached_request_time")) {
                BaseUsageRecord.cachedRequestTime = Long.valueOf(cursorReader.getLong(cursorReader.cursor.getColumnIndex("cached_request_time")));
            }
            if (cursorReader.hasColumn("non_cached_request_time")) {
                BaseUsageRecord.nonCachedRequestTime = Long.valueOf(cursorReader.getLong(cursorReader.cursor.getColumnIndex("non_cached_request_time")));
            }
            // A stored null leaves connectionType unset instead of being turned into an ordinal.
            if (cursorReader.hasColumn("connection_type") && !cursorReader.cursor.isNull(cursorReader.cursor.getColumnIndex("connection_type"))) {
                // The stored number indexes ConnectionType.values(), so a value outside 0 to
                // length-1 throws ArrayIndexOutOfBoundsException.
                BaseUsageRecord.connectionType = ConnectionType.values()[(int) cursorReader.getLong(cursorReader.cursor.getColumnIndex("connection_type"))];
            }
            if (cursorReader.hasColumn("create_date")) {
                BaseUsageRecord.createDate = Long.valueOf(cursorReader.getLong(cursorReader.cursor.getColumnIndex("create_date")));
            }
            if (cursorReader.hasColumn("original_content_length_from_network")) {
                BaseUsageRecord.originalContentLengthFromNetwork = Long.valueOf(cursorReader.getLong(cursorReader.cursor.getColumnIndex("original_content_length_from_network")));
            }
            if (cursorReader.hasColumn("compressed_content_length_from_network")) {
                BaseUsageRecord.compressedContentLengthFromNetwork = Long.valueOf(cursorReader.getLong(cursorReader.cursor.getColumnIndex("compressed_content_length_from_network")));
            }
            if (cursorReader.hasColumn("bytes_in_encrypted")) {
                BaseUsageRecord.bytesInEncrypted = Long.valueOf(cursorReader.getLong(cursorReader.cursor.getColumnIndex("bytes_in_encrypted")));
            }
            if (cursorReader.hasColumn("bytes_out_encrypted")) {
                BaseUsageRecord.bytesOutEncrypted = Long.valueOf(cursorReader.getLong(cursorReader.cursor.getColumnIndex("bytes_out_encrypted")));
            }
            if (cursorReader.hasColumn("bytes_in_non_encrypted")) {
                BaseUsageRecord.bytesInNonEncrypted = Long.valueOf(cursorReader.getLong(cursorReader.cursor.getColumnIndex("bytes_in_non_encrypted")));
            }
            if (cursorReader.hasColumn("bytes_out_non_encrypted")) {
                BaseUsageRecord.bytesOutNonEncrypted = Long.valueOf(cursorReader.getLong(cursorReader.cursor.getColumnIndex("bytes_out_non_encrypted")));
            }
            if (cursorReader.hasColumn("requests_throttled")) {
                BaseUsageRecord.requestsThrottled = Integer.valueOf(cursorReader.getInt(cursorReader.cursor.getColumnIndex("requests_throttled")));
            }
            if (cursorReader.hasColumn("video_savings")) {
                BaseUsageRecord.videoSavings = Long.valueOf(cursorReader.getLong(cursorReader.cursor.getColumnIndex("video_savings")));
            }
            if (cursorReader.hasColumn("video_throttle_rate")) {
                BaseUsageRecord.videoThrottleRate = Integer.valueOf(cursorReader.getInt(cursorReader.cursor.getColumnIndex("video_throttle_rate")));
            }
            if (cursorReader.hasColumn("protection_level")) {
                BaseUsageRecord.protectionLevel = Integer.valueOf(cursorReader.getInt(cursorReader.cursor.getColumnIndex("protection_level")));
            }
            if (cursorReader.hasColumn("requests_total")) {
                BaseUsageRecord.requestsTotal = Long.valueOf(cursorReader.getLong(cursorReader.cursor.getColumnIndex("requests_total")));
            }
            if (cursorReader.hasColumn("secured_wifi_session_count")) {
                BaseUsageRecord.securedWifiSessionCount = Long.valueOf(cursorReader.getLong(cursorReader.cursor.getColumnIndex("secured_wifi_session_count")));
            }
            if (cursorReader.hasColumn("unsecured_wifi_session_count")) {
                BaseUsageRecord.unsecuredWifiSessionCount = Long.valueOf(cursorReader.getLong(cursorReader.cursor.getColumnIndex("unsecured_wifi_session_count")));
            }
            if (cursorReader.hasColumn("active_network")) {
                // Unlike connection_type, there is no null check before the ordinal is used to
                // index ConnectionType.values().
                BaseUsageRecord.activeNetwork = ConnectionType.values()[(int) cursorReader.getLong(cursorReader.cursor.getColumnIndex("active_network"))];
            }
            if (cursorReader.hasColumn("doubletap_winners")) {
                BaseUsageRecord.doubletapWinners = Integer.valueOf(cursorReader.getInt(cursorReader.cursor.getColumnIndex("doubletap_winners")));
            }
            // The record is returned as Object; queryList and the callers here treat it as a
            // UsageRecord.
            return BaseUsageRecord;
        }
    }

}
