package app.cache.sqlstore;

import com.velledex.agent.messaging.model.ConnectionType;
import org.apache.commons.lang3.mutable.MutableInt;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.tables.datausage.DomainStatisticTableDefinition;
import com.velledex.utilities.logging.MoboLogger;

import app.client.CursorReader;
import app.client.DatabaseHelperHolder;
import app.client.MessageTable;
import app.client.Transactional;
import app.database.api.QueryParams;
import app.database.api.RowMapper;
import app.account.match.AccountMatcher;
import usage.stats.SessionStats;
import usage.stats.StampedValue;

import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

public class DomainTotalStatisticDao extends BaseDao implements MessageTable {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(DomainTotalStatisticDao.class.getName());

    /**
     * Maps a summary row to a StampedValue, where only the domain and update_date end up in the
     * result. The three byte totals are read from the cursor but never stored.
     */
    public static class SummaryMapper implements RowMapper<StampedValue> {
        @Override
        public StampedValue mapRow(CursorReader cursor) throws SQLException {
            StampedValue result = new StampedValue();
            int indexOfString = cursor.cursor.getColumnIndex("domain");
            result.value = cursor.getString(indexOfString);
            cursor.getLong(cursor.cursor.getColumnIndex("bytes_in_total"));
            cursor.getLong(cursor.cursor.getColumnIndex("bytes_out_total"));
            cursor.getLong(cursor.cursor.getColumnIndex("bytes_out_from_cache"));
            int updateDateIndex = cursor.cursor.getColumnIndex("update_date");
            result.createdAtMillis = cursor.getLong(updateDateIndex);
            return result;
        }
    }

    public DomainTotalStatisticDao(DatabaseHelperHolder holder) {
        super(holder);
    }

    /**
     * Copies the row's current counters into its last_post_* columns and stamps post_to_mmc_date,
     * matched by _id. Once every compared counter equals its last_post_* copy, getStatsNeedingPost
     * stops returning the row until a counter changes again.
     */
    public static int updateLastPostStats(DomainTotalStatisticDao domainTotalStatisticDao, final SessionStats statistic,
            long postToMmcDate) throws SQLException {
        QueryParams queryParams = new QueryParams();
        Long value;
        String columnName;
        value = statistic.bytesInTotal;
        columnName = "last_post_bytes_in_total";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, value);
        value = statistic.bytesInCachable;
        columnName = "last_post_bytes_in_cachable";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, value);
        value = statistic.bytesOutTotal;
        columnName = "last_post_bytes_out_total";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, value);
        value = statistic.bytesOutCachable;
        columnName = "last_post_bytes_out_cachable";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, value);
        value = statistic.bytesOutFromCache;
        columnName = "last_post_bytes_out_from_cache";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, value);
        value = statistic.bytesInFromCache;
        columnName = "last_post_bytes_in_from_cache";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, value);
        value = statistic.requestsTotal;
        columnName = "last_post_requests_total";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, value);
        value = statistic.requestsCachable;
        columnName = "last_post_requests_cachable";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, value);
        value = statistic.responsesChunkedProcessed;
        columnName = "last_post_responses_chunked_processed";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, value);
        value = statistic.bytesInFromNetworkChunkedProcessed;
        columnName = "last_post_bytes_in_from_network_chunked_processed";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, value);
        value = statistic.openConnectionsCount;
        columnName = "last_post_open_connections_count";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, value);
        value = statistic.openConnectionsDuration;
        columnName = "last_post_open_connections_duration";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, value);
        value = statistic.requestsServedFromCache;
        columnName = "last_post_requests_served_from_cache";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, value);
        value = statistic.durationMillis;
        columnName = "last_post_duration_millis";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, value);
        value = statistic.durationMillisFromCache;
        columnName = "last_post_duration_millis_from_cache";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, value);
        value = statistic.originalContentLengthFromNetwork;
        columnName = "last_post_original_content_length_from_network";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, value);
        value = statistic.compressedContentLengthFromNetwork;
        columnName = "last_post_compressed_content_length_from_network";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, value);
        value = statistic.compressedRequestsTotal;
        columnName = "last_post_compressed_requests_total";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, value);
        value = statistic.compressedRequestsLargerThanOriginal;
        columnName = "last_post_compressed_requests_larger_than_original";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, value);
        value = statistic.bytesOutEncrypted;
        columnName = "last_post_bytes_out_encrypted";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, value);
        value = statistic.bytesInEncrypted;
        columnName = "last_post_bytes_in_encrypted";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, value);
        value = statistic.bytesOutNonEncrypted;
        columnName = "last_post_bytes_out_non_encrypted";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, value);
        value = statistic.bytesInNonEncrypted;
        columnName = "last_post_bytes_in_non_encrypted";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, value);
        value = statistic.doubletappedConnections;
        columnName = "last_post_doubletapped_connections";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, value);
        // This column is declared Integer, unlike the Long columns around it, so it follows the
        // int type of doubletapWinners.
        Integer integerValue = statistic.doubletapWinners;
        columnName = "last_post_doubletap_winners";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, integerValue);
        value = statistic.lbThresholdDiff;
        columnName = "last_post_lb_threshold_diff";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, value);
        value = statistic.connections;
        columnName = "last_post_connections";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, value);
        value = statistic.dtSwitches;
        columnName = "last_post_dt_switches";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, value);
        // Stored with the snapshot so the row records when these last_post_* values were taken.
        Long dateValue = postToMmcDate;
        columnName = "post_to_mmc_date";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, dateValue);
        // Returns the number of rows matched by _id: 1 for an existing row, 0 if the id is not in
        // the table.
        return domainTotalStatisticDao.database.update("domain_statistic", queryParams,
                "_id=?", new String[] {String.valueOf(statistic.id)});
    }

    /**
     * Writes only attempt_post_to_mmc_date for one row by _id. getStatsNeedingPost selects only
     * rows where this column is 0, so any nonzero value keeps the row out of later selections.
     */
    public static int updateAttemptPostToMmcDate(DomainTotalStatisticDao domainTotalStatisticDao, SessionStats statistic,
            long postToMmcDate) throws SQLException {
        QueryParams queryParams = new QueryParams();
        Long value = postToMmcDate;
        String columnName = "attempt_post_to_mmc_date";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, value);
        return domainTotalStatisticDao.database.update("domain_statistic", queryParams,
                "_id=?", new String[] {String.valueOf(statistic.id)});
    }

    /**
     * The limit is bound as the single placeholder of topDomainsQuery, as a string.
     */
    public List<StampedValue> getSummaries(int limit) throws SQLException {
        return database.queryList(DomainStatisticTableDefinition.topDomainsQuery,
                new String[] {String.valueOf(limit)}, new DomainTotalStatisticDao.SummaryMapper(), false);
    }

    /**
     * Stamps every listed row inside one transaction and returns the total number of rows updated.
     * An empty list returns 0 without opening a transaction.
     */
    public int updateAttemptPostToMmcDates(final List<SessionStats> connectionStats, final long postToMmcDate)
            throws SQLException {
        if (connectionStats.size() == 0) {
            return 0;
        }
        final MutableInt count = new MutableInt();
        database.runInTransaction(new Transactional() {
            @Override
            public void run() throws SQLException {
                // Ids that match no row add 0, so the result can be smaller than the list size.
                for (SessionStats connectionStat : connectionStats) {
                    try {
                        int updateCount = DomainTotalStatisticDao.updateAttemptPostToMmcDate(DomainTotalStatisticDao.this, connectionStat,
                                postToMmcDate);
                        count.add(updateCount);
                    } catch (RuntimeException rte) {
                        throw new SQLException(rte);
                    }
                }
            }
        });
        return count.intValue();
    }

    /**
     * Snapshots every listed row inside one transaction with the same post_to_mmc_date. An empty
     * list returns 0 without opening a transaction, and the result is the sum of rows matched.
     */
    public int updateLastPostStatsBatch(final List<SessionStats> connectionStatsList, final long postToMmcDate)
            throws SQLException {
        if (connectionStatsList.size() == 0) {
            return 0;
        }
        final MutableInt count = new MutableInt();
        database.runInTransaction(new Transactional() {
            @Override
            public void run() throws SQLException {
                for (SessionStats connectionStats : connectionStatsList) {
                    try {
                        int updateCount = DomainTotalStatisticDao.updateLastPostStats(DomainTotalStatisticDao.this, connectionStats,
                                postToMmcDate);
                        count.add(updateCount);
                    } catch (RuntimeException rte) {
                        throw new SQLException(rte);
                    }
                }
            }
        });
        return count.intValue();
    }

    /**
     * Works on daily_domain_statistic, not on domain_statistic, and removes every row for the
     * given domain.
     */
    public void deleteDailyStatistics(String domain) throws SQLException {
        int count = database.delete("daily_domain_statistic", "domain = ?", new String[] {domain});
        logger.info("Deleted " + count + " rows from daily_domain_statistic");
    }

    public List<SessionStats> getByDomain(String domain) throws SQLException {
        return database.queryList("SELECT * FROM domain_statistic WHERE domain = ?",
                new String[] {domain}, new ConnectionStatsMapper(), false);
    }

    /**
     * Selects rows not yet attempted whose counters differ from their last_post_* snapshot, oldest
     * update_date first, at most maxLimit rows. A row with update_date 0 always passes the age
     * test.
     */
    public List<SessionStats> getStatsNeedingPost(long postToMmcDate, long postAttemptMaxTime, String maxLimit)
            throws SQLException {
        // A row qualifies only if all of these hold: attempt_post_to_mmc_date is 0,
        // post_to_mmc_date differs from the bound value, update_date is 0 or older than the bound
        // value, and at least one counter pair below differs. A counter left out of this list
        // never makes a row eligible on its own.
        String query = "SELECT * FROM domain_statistic WHERE attempt_post_to_mmc_date == 0 AND post_to_mmc_date != ?"
                + " AND ((update_date = 0 OR update_date < ?)"
                + " AND (bytes_in_total != last_post_bytes_in_total OR bytes_in_cachable != last_post_bytes_in_cachable"
                + " OR bytes_out_total != last_post_bytes_out_total OR bytes_out_cachable != last_post_bytes_out_cachable"
                + " OR bytes_out_from_cache != last_post_bytes_out_from_cache OR bytes_in_from_cache != last_post_bytes_in_from_cache"
                + " OR requests_total != last_post_requests_total OR requests_cachable != last_post_requests_cachable"
                + " OR responses_chunked_processed != last_post_responses_chunked_processed"
                + " OR bytes_in_from_network_chunked_processed != last_post_bytes_in_from_network_chunked_processed"
                + " OR open_connections_count != last_post_open_connections_count OR open_connections_duration != last_post_open_connections_duration"
                + " OR duration_millis != last_post_duration_millis OR duration_millis_from_cache != last_post_duration_millis_from_cache"
                + " OR bytes_out_encrypted != last_post_bytes_out_encrypted OR bytes_in_encrypted != last_post_bytes_in_encrypted"
                + " OR bytes_out_non_encrypted != last_post_bytes_out_non_encrypted OR bytes_in_non_encrypted != last_post_bytes_in_non_encrypted"
                + " OR connections != last_post_connections OR doubletap_winners != last_post_doubletap_winners"
                + " OR lb_threshold_diff != last_post_lb_threshold_diff OR dt_switches != last_post_dt_switches"
                + "))" + " ORDER BY update_date LIMIT ?";
        // Both the post_to_mmc_date test and the update_date test are bound to postAttemptMaxTime.
        // maxLimit is passed through as text into LIMIT.
        return database.queryList(query,
                new String[] {String.valueOf(postAttemptMaxTime), String.valueOf(postAttemptMaxTime), maxLimit},
                new ConnectionStatsMapper(), false);
    }

    /**
     * Rewrites every column of the row with this _id from the object, including the last_post_*
     * snapshot and both post dates. update_date is set to the current time, not taken from the
     * object.
     */
    public int updateStatistic(SessionStats connectionStats) throws SQLException {
        QueryParams queryParams = new QueryParams();
        String stringValue;
        String columnName;

        stringValue = connectionStats.domain;
        columnName = "domain";
        queryParams.typeByName.put(columnName, String.class);
        queryParams.valueByName.put(columnName, stringValue);

        stringValue = connectionStats.statSource;
        columnName = "stat_source";
        queryParams.typeByName.put(columnName, String.class);
        queryParams.valueByName.put(columnName, stringValue);

        stringValue = connectionStats.statSourceName;
        columnName = "stat_source_name";
        queryParams.typeByName.put(columnName, String.class);
        queryParams.valueByName.put(columnName, stringValue);

        // The enum ordinal is stored, so reordering ConnectionType changes how existing rows read
        // back. A null type is stored as null.
        Long longValue = connectionStats.connectionType == null ? null
                : Long.valueOf(connectionStats.connectionType.ordinal());
        columnName = "connection_type";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        // A null sub type is stored as the literal "UNKNOWN", never as null.
        stringValue = connectionStats.connectionSubType == null ? "UNKNOWN" : connectionStats.connectionSubType;
        columnName = "connection_sub_type";
        queryParams.typeByName.put(columnName, String.class);
        queryParams.valueByName.put(columnName, stringValue);

        // Booleans are stored as 0 or 1.
        longValue = Long.valueOf(!connectionStats.tunnelled ? 0 : 1);
        columnName = "is_tunnelled";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = Long.valueOf(!connectionStats.domainCached ? 0 : 1);
        columnName = "is_domain_cached";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        stringValue = connectionStats.operatingMode;
        columnName = "operating_mode";
        queryParams.typeByName.put(columnName, String.class);
        queryParams.valueByName.put(columnName, stringValue);

        Integer intValue = connectionStats.optimizationLevel;
        columnName = "optimization_level";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        stringValue = connectionStats.serverRegionHost;
        columnName = "server_region_host";
        queryParams.typeByName.put(columnName, String.class);
        queryParams.valueByName.put(columnName, stringValue);

        intValue = connectionStats.serverRegionPort;
        columnName = "server_region_port";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        longValue = connectionStats.bytesInTotal;
        columnName = "bytes_in_total";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.bytesInCachable;
        columnName = "bytes_in_cachable";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.bytesOutTotal;
        columnName = "bytes_out_total";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.bytesOutCachable;
        columnName = "bytes_out_cachable";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.bytesOutFromCache;
        columnName = "bytes_out_from_cache";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.bytesInFromCache;
        columnName = "bytes_in_from_cache";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.requestsTotal;
        columnName = "requests_total";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.requestsCachable;
        columnName = "requests_cachable";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.doubletappedConnections;
        columnName = "doubletapped_connections";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.responsesChunkedProcessed;
        columnName = "responses_chunked_processed";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.bytesInFromNetworkChunkedProcessed;
        columnName = "bytes_in_from_network_chunked_processed";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.openConnectionsCount;
        columnName = "open_connections_count";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.openConnectionsDuration;
        columnName = "open_connections_duration";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.durationMillis;
        columnName = "duration_millis";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.durationMillisFromCache;
        columnName = "duration_millis_from_cache";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.lastPostBytesInTotal;
        columnName = "last_post_bytes_in_total";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.lastPostBytesInCachable;
        columnName = "last_post_bytes_in_cachable";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.lastPostBytesOutTotal;
        columnName = "last_post_bytes_out_total";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.lastPostBytesOutCachable;
        columnName = "last_post_bytes_out_cachable";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.lastPostBytesOutFromCache;
        columnName = "last_post_bytes_out_from_cache";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.lastPostBytesInFromCache;
        columnName = "last_post_bytes_in_from_cache";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.lastPostRequestsTotal;
        columnName = "last_post_requests_total";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.lastPostRequestsCachable;
        columnName = "last_post_requests_cachable";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.lastPostDoubletappedConnections;
        columnName = "last_post_doubletapped_connections";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.lastPostResponsesChunkedProcessed;
        columnName = "last_post_responses_chunked_processed";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.lastPostBytesInFromNetworkChunkedProcessed;
        columnName = "last_post_bytes_in_from_network_chunked_processed";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.lastPostOpenConnectionsCount;
        columnName = "last_post_open_connections_count";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.lastPostOpenConnectionsDuration;
        columnName = "last_post_open_connections_duration";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.lastPostDurationMillis;
        columnName = "last_post_duration_millis";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.lastPostDurationMillisFromCache;
        columnName = "last_post_duration_millis_from_cache";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        // The update time comes from the clock at write time, which moves the row later in
        // getStatsNeedingPost's update_date order.
        longValue = new Date().getTime();
        columnName = "update_date";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.postToMmcDate;
        columnName = "post_to_mmc_date";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.attemptPostToMmcDate;
        columnName = "attempt_post_to_mmc_date";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.lastPostRequestsServedFromCache;
        columnName = "last_post_requests_served_from_cache";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.requestsServedFromCache;
        columnName = "requests_served_from_cache";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.originalContentLengthFromNetwork;
        columnName = "original_content_length_from_network";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.compressedContentLengthFromNetwork;
        columnName = "compressed_content_length_from_network";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.compressedRequestsTotal;
        columnName = "compressed_requests_total";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.compressedRequestsLargerThanOriginal;
        columnName = "compressed_requests_larger_than_original";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.lastPostOriginalContentLengthFromNetwork;
        columnName = "last_post_original_content_length_from_network";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.lastPostCompressedContentLengthFromNetwork;
        columnName = "last_post_compressed_content_length_from_network";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.lastPostCompressedRequestsTotal;
        columnName = "last_post_compressed_requests_total";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.lastPostCompressedRequestsLargerThanOriginal;
        columnName = "last_post_compressed_requests_larger_than_original";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        intValue = connectionStats.requestsThrottled;
        columnName = "requests_throttled";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        longValue = connectionStats.videoSavings;
        columnName = "video_savings";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        intValue = connectionStats.videoThrottleRate;
        columnName = "video_throttle_rate";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        intValue = connectionStats.lastPostRequestsThrottled;
        columnName = "last_post_requests_throttled";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        longValue = connectionStats.lastPostVideoSavings;
        columnName = "last_post_video_savings";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        intValue = connectionStats.protectionLevel;
        columnName = "protection_level";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        longValue = connectionStats.bytesOutEncrypted;
        columnName = "bytes_out_encrypted";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.bytesInEncrypted;
        columnName = "bytes_in_encrypted";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.bytesOutNonEncrypted;
        columnName = "bytes_out_non_encrypted";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.bytesInNonEncrypted;
        columnName = "bytes_in_non_encrypted";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.lastPostBytesOutEncrypted;
        columnName = "last_post_bytes_out_encrypted";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.lastPostBytesInEncrypted;
        columnName = "last_post_bytes_in_encrypted";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.lastPostBytesOutNonEncrypted;
        columnName = "last_post_bytes_out_non_encrypted";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.lastPostBytesInNonEncrypted;
        columnName = "last_post_bytes_in_non_encrypted";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.forwardedRequestsTotal;
        columnName = "forwarded_requests_total";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.lastPostForwardedRequestsTotal;
        columnName = "last_post_forwarded_requests_total";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.networkAccessPointId;
        columnName = "network_access_point_id";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        // Stored as an ordinal like connection_type. Null stays null.
        longValue = connectionStats.activeNetwork != null ? Long.valueOf(connectionStats.activeNetwork.ordinal()) : null;
        columnName = "active_network";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        intValue = connectionStats.doubletapWinners;
        columnName = "doubletap_winners";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        intValue = connectionStats.lastPostDoubletapWinners;
        columnName = "last_post_doubletap_winners";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        intValue = connectionStats.signalLevel;
        columnName = "signal_level";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        intValue = connectionStats.bondMode;
        columnName = "bond_mode";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        longValue = connectionStats.lbThresholdDiff;
        columnName = "lb_threshold_diff";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.lastPostLbThresholdDiff;
        columnName = "last_post_lb_threshold_diff";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.connections;
        columnName = "connections";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.lastPostConnections;
        columnName = "last_post_connections";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.dtSwitches;
        columnName = "dt_switches";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.lastPostDtSwitches;
        columnName = "last_post_dt_switches";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        // Returns 1 if the _id exists and 0 otherwise. No row is inserted when nothing matches.
        return database.update("domain_statistic", queryParams,
                "_id=?", new String[] {String.valueOf(connectionStats.id)});
    }

    /**
     * Reads the whole table in pages of the configured SQL limit, ordered by domain so that
     * offsets step through one fixed order.
     */
    public List<SessionStats> getAll() throws SQLException {
        List<SessionStats> retVal = new LinkedList<SessionStats>();
        // The row count is taken once before paging. Rows added or removed while paging can shift
        // offsets, so some rows may be skipped or read twice.
        int rowSize = database.queryOne("select count(*) as CNT from domain_statistic",
                new ColumnValueMapper("CNT")).intValue();
        if (rowSize > 0) {
            // The page size must be positive, or the loop never advances. For example, 250 rows
            // with a page size of 100 give the offsets 0, 100 and 200.
            int increment = MoboConfigInstance.get().getGlobal().getSqlimit();
            for (int cnt = 0; cnt < rowSize; cnt += increment) {
                // SQLite reads "LIMIT a, b" as offset a and count b.
                List<SessionStats> tmp = database.queryList(
                        "SELECT * FROM domain_statistic ORDER BY domain LIMIT ?, ?",
                        new String[] {Integer.toString(cnt), Integer.toString(increment)},
                        new ConnectionStatsMapper(), false);
                retVal.addAll(tmp);
            }
        }
        return retVal;
    }

    /**
     * A null where clause deletes every row in domain_statistic.
     */
    public void reset() throws SQLException {
        int count = database.delete("domain_statistic", null, null);
        logger.info("Deleted " + count + " rows from domain_statistic");
    }

    /**
     * Inserts a new row and returns a fresh SessionStats carrying the generated id. The argument
     * object is not given the id.
     */
    public SessionStats insertStatistic(SessionStats connectionStats) throws SQLException {
        QueryParams queryParams = new QueryParams();
        String stringValue;
        Long longValue;
        Integer intValue;
        Long dateValue;
        String columnName;

        stringValue = connectionStats.domain;
        columnName = "domain";
        queryParams.typeByName.put(columnName, String.class);
        queryParams.valueByName.put(columnName, stringValue);

        stringValue = connectionStats.statSource;
        columnName = "stat_source";
        queryParams.typeByName.put(columnName, String.class);
        queryParams.valueByName.put(columnName, stringValue);

        stringValue = connectionStats.statSourceName;
        columnName = "stat_source_name";
        queryParams.typeByName.put(columnName, String.class);
        queryParams.valueByName.put(columnName, stringValue);

        longValue = connectionStats.connectionType == null ? null
                : Long.valueOf(connectionStats.connectionType.ordinal());
        columnName = "connection_type";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        stringValue = connectionStats.connectionSubType == null ? "UNKNOWN" : connectionStats.connectionSubType;
        columnName = "connection_sub_type";
        queryParams.typeByName.put(columnName, String.class);
        queryParams.valueByName.put(columnName, stringValue);

        longValue = Long.valueOf(!connectionStats.tunnelled ? 0 : 1);
        columnName = "is_tunnelled";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        stringValue = connectionStats.operatingMode;
        columnName = "operating_mode";
        queryParams.typeByName.put(columnName, String.class);
        queryParams.valueByName.put(columnName, stringValue);

        longValue = Long.valueOf(!connectionStats.domainCached ? 0 : 1);
        columnName = "is_domain_cached";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        intValue = connectionStats.optimizationLevel;
        columnName = "optimization_level";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        stringValue = connectionStats.serverRegionHost;
        columnName = "server_region_host";
        queryParams.typeByName.put(columnName, String.class);
        queryParams.valueByName.put(columnName, stringValue);

        intValue = connectionStats.serverRegionPort;
        columnName = "server_region_port";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        longValue = connectionStats.bytesInTotal;
        columnName = "bytes_in_total";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.bytesInCachable;
        columnName = "bytes_in_cachable";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.bytesOutTotal;
        columnName = "bytes_out_total";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.bytesOutCachable;
        columnName = "bytes_out_cachable";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.bytesOutFromCache;
        columnName = "bytes_out_from_cache";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.bytesInFromCache;
        columnName = "bytes_in_from_cache";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.requestsTotal;
        columnName = "requests_total";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.requestsCachable;
        columnName = "requests_cachable";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.doubletappedConnections;
        columnName = "doubletapped_connections";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.responsesChunkedProcessed;
        columnName = "responses_chunked_processed";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.bytesInFromNetworkChunkedProcessed;
        columnName = "bytes_in_from_network_chunked_processed";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.openConnectionsCount;
        columnName = "open_connections_count";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.openConnectionsDuration;
        columnName = "open_connections_duration";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.durationMillis;
        columnName = "duration_millis";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.durationMillisFromCache;
        columnName = "duration_millis_from_cache";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.bytesOutEncrypted;
        columnName = "bytes_out_encrypted";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.bytesInEncrypted;
        columnName = "bytes_in_encrypted";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.bytesOutNonEncrypted;
        columnName = "bytes_out_non_encrypted";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        longValue = connectionStats.bytesInNonEncrypted;
        columnName = "bytes_in_non_encrypted";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, longValue);

        // All last_post_* columns start at 0. Any nonzero compared counter therefore makes a new
        // row eligible in getStatsNeedingPost at once.
        intValue = Integer.valueOf(0);
        columnName = "last_post_bytes_in_total";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        intValue = Integer.valueOf(0);
        columnName = "last_post_bytes_in_cachable";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        intValue = Integer.valueOf(0);
        columnName = "last_post_bytes_out_total";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        intValue = Integer.valueOf(0);
        columnName = "last_post_bytes_out_cachable";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        intValue = Integer.valueOf(0);
        columnName = "last_post_bytes_out_from_cache";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        intValue = Integer.valueOf(0);
        columnName = "last_post_bytes_in_from_cache";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        intValue = Integer.valueOf(0);
        columnName = "last_post_requests_total";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        intValue = Integer.valueOf(0);
        columnName = "last_post_requests_cachable";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        intValue = Integer.valueOf(0);
        columnName = "last_post_doubletapped_connections";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        intValue = Integer.valueOf(0);
        columnName = "last_post_responses_chunked_processed";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        intValue = Integer.valueOf(0);
        columnName = "last_post_bytes_in_from_network_chunked_processed";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        intValue = Integer.valueOf(0);
        columnName = "last_post_open_connections_count";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        intValue = Integer.valueOf(0);
        columnName = "last_post_open_connections_duration";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        intValue = Integer.valueOf(0);
        columnName = "last_post_duration_millis";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        intValue = Integer.valueOf(0);
        columnName = "last_post_duration_millis_from_cache";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        intValue = Integer.valueOf(0);
        columnName = "last_post_bytes_out_encrypted";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        intValue = Integer.valueOf(0);
        columnName = "last_post_bytes_in_encrypted";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        intValue = Integer.valueOf(0);
        columnName = "last_post_bytes_out_non_encrypted";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        intValue = Integer.valueOf(0);
        columnName = "last_post_bytes_in_non_encrypted";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        // create_date is always the insert time. update_date, just below, is taken from the object
        // as given.
        dateValue = new Date().getTime();
        columnName = "create_date";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, dateValue);

        dateValue = connectionStats.updateDate;
        columnName = "update_date";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, dateValue);

        // The post dates are written as the object holds them. A nonzero attempt_post_to_mmc_date
        // keeps the new row out of getStatsNeedingPost.
        dateValue = connectionStats.postToMmcDate;
        columnName = "post_to_mmc_date";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, dateValue);

        dateValue = connectionStats.attemptPostToMmcDate;
        columnName = "attempt_post_to_mmc_date";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, dateValue);

        dateValue = connectionStats.requestsServedFromCache;
        columnName = "requests_served_from_cache";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, dateValue);

        dateValue = connectionStats.lastPostRequestsServedFromCache;
        columnName = "last_post_requests_served_from_cache";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, dateValue);

        dateValue = connectionStats.originalContentLengthFromNetwork;
        columnName = "original_content_length_from_network";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, dateValue);

        dateValue = connectionStats.compressedContentLengthFromNetwork;
        columnName = "compressed_content_length_from_network";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, dateValue);

        dateValue = connectionStats.compressedRequestsTotal;
        columnName = "compressed_requests_total";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, dateValue);

        dateValue = connectionStats.compressedRequestsLargerThanOriginal;
        columnName = "compressed_requests_larger_than_original";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, dateValue);

        intValue = Integer.valueOf(0);
        columnName = "last_post_original_content_length_from_network";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        intValue = Integer.valueOf(0);
        columnName = "last_post_compressed_content_length_from_network";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        intValue = Integer.valueOf(0);
        columnName = "last_post_compressed_requests_total";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        intValue = Integer.valueOf(0);
        columnName = "last_post_compressed_requests_larger_than_original";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        intValue = connectionStats.requestsThrottled;
        columnName = "requests_throttled";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        dateValue = connectionStats.videoSavings;
        columnName = "video_savings";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, dateValue);

        intValue = connectionStats.videoThrottleRate;
        columnName = "video_throttle_rate";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        intValue = Integer.valueOf(0);
        columnName = "last_post_requests_throttled";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        intValue = Integer.valueOf(0);
        columnName = "last_post_video_savings";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        intValue = connectionStats.protectionLevel;
        columnName = "protection_level";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        dateValue = connectionStats.forwardedRequestsTotal;
        columnName = "forwarded_requests_total";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, dateValue);

        intValue = Integer.valueOf(0);
        columnName = "last_post_forwarded_requests_total";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        dateValue = connectionStats.networkAccessPointId;
        columnName = "network_access_point_id";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, dateValue);

        dateValue = connectionStats.activeNetwork != null ? Long.valueOf(connectionStats.activeNetwork.ordinal()) : null;
        columnName = "active_network";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, dateValue);

        intValue = connectionStats.doubletapWinners;
        columnName = "doubletap_winners";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        intValue = Integer.valueOf(0);
        columnName = "last_post_doubletap_winners";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        intValue = connectionStats.signalLevel;
        columnName = "signal_level";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        intValue = connectionStats.bondMode;
        columnName = "bond_mode";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        dateValue = connectionStats.lbThresholdDiff;
        columnName = "lb_threshold_diff";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, dateValue);

        intValue = Integer.valueOf(0);
        columnName = "last_post_lb_threshold_diff";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        dateValue = connectionStats.connections;
        columnName = "connections";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, dateValue);

        intValue = Integer.valueOf(0);
        columnName = "last_post_connections";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        dateValue = connectionStats.dtSwitches;
        columnName = "dt_switches";
        queryParams.typeByName.put(columnName, Long.class);
        queryParams.valueByName.put(columnName, dateValue);

        intValue = Integer.valueOf(0);
        columnName = "last_post_dt_switches";
        queryParams.typeByName.put(columnName, Integer.class);
        queryParams.valueByName.put(columnName, intValue);

        logger.debug("Create new Domain Statistic - domain={}, networkAccessPointId={}", connectionStats.domain,
                Long.valueOf(connectionStats.networkAccessPointId));

        // The value returned by insert becomes the id of the returned copy and is the key that the
        // update methods match on _id.
        long result = database.insert("domain_statistic", queryParams);
        // The copy carries only the fields set below. Fields not listed, such as most last_post_*
        // values, keep whatever SessionStats starts with.
        SessionStats connectionStatsCopy = new SessionStats();
        connectionStatsCopy.domain = connectionStats.domain;
        connectionStatsCopy.statSource = connectionStats.statSource;
        connectionStatsCopy.statSourceName = connectionStats.statSourceName;
        connectionStatsCopy.connectionType = connectionStats.connectionType;
        connectionStatsCopy.connectionSubType = connectionStats.connectionSubType;
        connectionStatsCopy.tunnelled = connectionStats.tunnelled;
        connectionStatsCopy.operatingMode = connectionStats.operatingMode;
        connectionStatsCopy.domainCached = connectionStats.domainCached;
        connectionStatsCopy.optimizationLevel = connectionStats.optimizationLevel;
        connectionStatsCopy.serverRegionHost = connectionStats.serverRegionHost;
        connectionStatsCopy.serverRegionPort = connectionStats.serverRegionPort;
        connectionStatsCopy.bytesInTotal = connectionStats.bytesInTotal;
        connectionStatsCopy.bytesInCachable = connectionStats.bytesInCachable;
        connectionStatsCopy.bytesOutTotal = connectionStats.bytesOutTotal;
        connectionStatsCopy.bytesOutCachable = connectionStats.bytesOutCachable;
        connectionStatsCopy.bytesOutFromCache = connectionStats.bytesOutFromCache;
        connectionStatsCopy.bytesInFromCache = connectionStats.bytesInFromCache;
        connectionStatsCopy.requestsTotal = connectionStats.requestsTotal;
        connectionStatsCopy.requestsCachable = connectionStats.requestsCachable;
        connectionStatsCopy.doubletappedConnections = connectionStats.doubletappedConnections;
        connectionStatsCopy.responsesChunkedProcessed = connectionStats.responsesChunkedProcessed;
        connectionStatsCopy.bytesInFromNetworkChunkedProcessed = connectionStats.bytesInFromNetworkChunkedProcessed;

        // These are set to 0 in the copy even when the inserted row received other values from the
        // argument.
        connectionStatsCopy.openConnectionsCount = 0L;
        connectionStatsCopy.openConnectionsDuration = 0L;
        connectionStatsCopy.updateDate = connectionStats.updateDate;
        connectionStatsCopy.postToMmcDate = 0L;
        connectionStatsCopy.attemptPostToMmcDate = 0L;
        connectionStatsCopy.requestsServedFromCache = connectionStats.requestsServedFromCache;

        connectionStatsCopy.durationMillis = connectionStats.durationMillis;
        connectionStatsCopy.durationMillisFromCache = connectionStats.durationMillisFromCache;
        connectionStatsCopy.originalContentLengthFromNetwork = connectionStats.originalContentLengthFromNetwork;
        connectionStatsCopy.compressedContentLengthFromNetwork = connectionStats.compressedContentLengthFromNetwork;
        connectionStatsCopy.forwardedRequestsTotal = connectionStats.forwardedRequestsTotal;
        connectionStatsCopy.compressedRequestsTotal = connectionStats.compressedRequestsTotal;
        connectionStatsCopy.compressedRequestsLargerThanOriginal = connectionStats.compressedRequestsLargerThanOriginal;
        connectionStatsCopy.bytesOutEncrypted = connectionStats.bytesOutEncrypted;
        connectionStatsCopy.bytesInEncrypted = connectionStats.bytesInEncrypted;
        connectionStatsCopy.bytesOutNonEncrypted = connectionStats.bytesOutNonEncrypted;
        connectionStatsCopy.bytesInNonEncrypted = connectionStats.bytesInNonEncrypted;
        connectionStatsCopy.requestsThrottled = connectionStats.requestsThrottled;
        connectionStatsCopy.videoSavings = connectionStats.videoSavings;
        connectionStatsCopy.videoThrottleRate = connectionStats.videoThrottleRate;
        connectionStatsCopy.protectionLevel = connectionStats.protectionLevel;
        connectionStatsCopy.networkAccessPointId = connectionStats.networkAccessPointId;
        connectionStatsCopy.activeNetwork = connectionStats.activeNetwork;
        connectionStatsCopy.doubletapWinners = connectionStats.doubletapWinners;
        // Matches the 0 written to last_post_doubletap_winners.
        connectionStatsCopy.lastPostDoubletapWinners = 0;
        connectionStatsCopy.signalLevel = connectionStats.signalLevel;
        connectionStatsCopy.bondMode = connectionStats.bondMode;
        connectionStatsCopy.lbThresholdDiff = connectionStats.lbThresholdDiff;
        connectionStatsCopy.connections = connectionStats.connections;
        connectionStatsCopy.dtSwitches = connectionStats.dtSwitches;
        connectionStatsCopy.id = result;
        return connectionStatsCopy;
    }

    /**
     * Sums requests_served_from_cache over rows with at least one such request. When the flag is
     * false, the sum is limited to rows whose connection_type holds the CELLULAR ordinal.
     */
    public int getTotalRequestsServedFromCache(boolean allConnectionTypes) throws SQLException {
        int retVal = 0;
        String whereCondition;
        String[] queryParams;
        // The projection is a single aggregate aliased to the column name, so the mapper reads the
        // sum into requestsServedFromCache.
        String[] projection = {" sum(requests_served_from_cache) as requests_served_from_cache"};
        if (allConnectionTypes) {
            whereCondition = "requests_served_from_cache >= ?";
            queryParams = new String[] {"1"};
        } else {
            whereCondition = "requests_served_from_cache >= ?"
                    + " AND connection_type = ?";
            queryParams = new String[] {"1", String.valueOf(ConnectionType.CELLULAR.ordinal())};
        }

        String query = AccountMatcher.buildSelectQuery("domain_statistic", projection,
                whereCondition, null, null, null, null);
        // The aggregate yields one row. The loop adds whatever rows come back into an int.
        List<SessionStats> tmp = database.queryList(query, queryParams, new ConnectionStatsMapper(),
                false);

        for (SessionStats stats : tmp) {
            retVal += stats.requestsServedFromCache;
        }

        return retVal;
    }
}
