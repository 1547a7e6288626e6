/*
 * Reads and writes rows of the monthly_statistics table through the inherited database, turning
 * each row into a MonthlyUsage. Most reads go through queryStats, which builds a SELECT with
 * AccountMatcher.buildSelectQuery and maps rows with MonthlyStatisticsRowMapper; the mapper fills
 * only the fields whose columns the query returned, so the range totals can request just sum(...)
 * aliases and then add up those fields. insertRecord and indexOf write values through typed
 * QueryParams, while keyOf and keyString only build delete and update SQL text, which exists runs
 * verbatim. vacuum creates the table from the same column definitions that give columnNames, and
 * isEmpty keeps a last-update time in StatsPreferences.
 */
package app.cache.sqlstore;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

import app.client.CursorReader;
import app.client.DatabaseHelperHolder;
import app.client.MailStore;
import app.database.api.QueryParams;
import app.database.api.RowMapper;
import app.preferences.Clock;
import app.account.match.AccountMatcher;
import usage.stats.MonthlyUsage;
import usage.stats.UsageRecord;

/**
 * This class provides helper functions to create, add to and delete from the
 * monthly statistics table. Creating the table uses the column definitions so
 * that each column is of the correct type.
 */
public class MonthlyStatisticsTable extends BaseDao implements MailStore {
	public static final Logger LOG = MoboLogger.INSTANCE.getLogger(MonthlyStatisticsTable.class.getName());
	/**
	 * Column list for the grouped query in listBetween: the grouping keys and descriptive columns
	 * are selected plainly, and each counter is wrapped in sum(...) with an alias equal to its own
	 * column name, so the row mapper's hasColumn checks still find bytes_total, video_savings and
	 * the others and fill the same fields as for a plain row.
	 */
	public static final String[] STATS_COLUMNS = {"_id", "referer_domain", "stat_source", "create_date",
            "optimization_level", "server_region_host", "server_region_port", "connection_type",
            "sum(bytes_from_cache_total) as bytes_from_cache_total", "sum(bytes_total) as bytes_total",
            "sum(cached_request_time) as cached_request_time",
            "sum(non_cached_request_time) as non_cached_request_time",
            "sum(original_content_length_from_network) as original_content_length_from_network",
            "sum(compressed_content_length_from_network) as compressed_content_length_from_network",
            "sum(requests_throttled) as requests_throttled", "sum(video_savings) as video_savings",
            "video_throttle_rate", "protection_level", "sum(bytes_in_encrypted) as bytes_in_encrypted",
            "sum(bytes_out_encrypted) as bytes_out_encrypted", "sum(bytes_in_non_encrypted) as bytes_in_non_encrypted",
            "sum(bytes_out_non_encrypted) as bytes_out_non_encrypted",
            "sum(secured_wifi_session_count) as secured_wifi_session_count",
            "sum(unsecured_wifi_session_count) as unsecured_wifi_session_count"};
	/**
	 * Read only by isEmpty, which compares its now() against the stored last-update time.
	 */
	public final Clock clock;
	/**
	 * Gives isEmpty access to the stored STATS_MONTHLY_STATS_UPDATE value, which isEmpty both
	 * reads and overwrites.
	 */
	public final StatsPreferences preferences;
    /**
     * Every column name of the table, in definition order; the full-row queries pass it so each
     * MonthlyUsage field with a column is selected.
     */
    public final String[] columnNames;

    /**
     * Derives columnNames from the same ColumnDefinition array that vacuum uses for CREATE TABLE,
     * so full-row reads and the table layout come from one source and stay in step when a column
     * is added there.
     */
    public MonthlyStatisticsTable(Clock clock,
			DatabaseHelperHolder databaseHelper,
			StatsPreferences preferences) {
		super(databaseHelper);
		this.clock = clock;
		this.preferences = preferences;

        // The package-qualified name is needed because the definitions class has the same simple
        // name as this class, which would otherwise shadow it.
        ColumnDefinition[] allColumns = app.db.tables.stats.MonthlyStatisticsTable.buildColumns();

        List<String> colNames = new LinkedList<>();
        for (int i = 0; i < allColumns.length; i++) {
            colNames.add(allColumns[i].columnName);
        }
        // Passing a zero-length array lets toArray allocate a String[] of the list's exact size.
        columnNames = colNames.toArray(new String[0]);
    }

	@Override
	public long countRange(long startTime, long endTime)
        throws SQLException {
        // Sums requests_total over the range. The bounds and the protection_level column are
        // handled inside UserStatisticsDao.buildSumQuery, so their inclusiveness is set there and not here.
        String query = UserStatisticsDao.buildSumQuery(
            "monthly_statistics",   // table name
            "requests_total",       // column to sum
            "create_date",          // timestamp column
            "protection_level",
            startTime,
            endTime);
        return database.queryOne(query, new SingleColumnMapper("scanned")).longValue();
	}

	/**
	 * Builds SQL text without running it; the id is appended as a decimal number, so id 42 gives
	 * delete from monthly_statistics where _id=42. exists is the method here that executes such
	 * text.
	 */
	@Override
	public String keyOf(long id) {
		return "delete from monthly_statistics where " + "_id" + "="
				+ id;
	}

	/**
	 * Half-open range, create_date >= startTime and < endTime: with startTime 100 and endTime 200,
	 * a row dated 100 is returned and one dated 200 is not. Oldest rows come first.
	 */
	@Override
	public List<UsageRecord> listRange(long startTime, long endTime)
        throws SQLException {
        return queryStats(
            columnNames,       // columns
            "create_date>=? AND create_date<?", // selection
            new String[] { String.valueOf(startTime), String.valueOf(endTime) }, // selectionArgs
            null,              // groupBy
            null,              // having
            "create_date ASC"); // orderBy
	}

	/**
	 * This table has no forwarded-bytes total, so any call throws UnsupportedOperationException;
	 * callers must not use count on monthly statistics.
	 */
	@Override
	public long count() {
		throw new UnsupportedOperationException(
				"Bytes In/Out Forwarded not applicable for Monthly statistics.");
	}

	/**
	 * No selection, so every row is returned, with the largest bytes_from_cache_total first.
	 */
	@Override
	public List<UsageRecord> listAll()
        throws SQLException {
        return queryStats(
            columnNames,          // columns
            null,                 // selection
            null,                 // selectionArgs
            null,                 // groupBy
            null,                 // having
                "bytes_from_cache_total DESC"); // orderBy
	}

	@Override
	public boolean isEmpty() {
		// True, and the stored update time refreshed, once a week has passed since the last update
		long lastUpdate = preferences.preferences.getLong(MelvinorPreference.STATS_MONTHLY_STATS_UPDATE);
		long now = clock.now();

		// With a stored time of 1,000 and now() returning 604,801,000, the difference is exactly
		// 604,800,000, and because the test is >= the method returns true.
		if (now - lastUpdate >= 604800000L) {
			// Storing a new time means a second call straight after a true result returns false.
			// now() is called again here, so the stored time can be slightly later than the one
			// just compared.
			preferences.preferences.putLong(MelvinorPreference.STATS_MONTHLY_STATS_UPDATE, clock.now());
			return true;
		}
		return false;
	}

	/**
	 * Closed range, create_date >= startTime and <= endTime, unlike listRange: a row dated exactly
	 * endTime is counted here but not listed there.
	 */
	@Override
	public long sumRange(long startTime, long endTime)
        throws SQLException {
        long totalBytes = 0;
        List<UsageRecord> results = queryStats(
            new String[] { "sum(bytes_total) as bytes_total" },   // columns
            "create_date>=? AND create_date<=?",                       // selection
            new String[] { String.valueOf(startTime), String.valueOf(endTime) }, // selectionArgs
            null,              // groupBy
            null,              // having
            null);
        // An aggregate query without GROUP BY returns one row, so this loop normally adds a single
        // bytes_total value to zero.
        for (UsageRecord record : results) {
            totalBytes += record.getBytesTotal();
        }
        return totalBytes;
	}

	/**
	 * Despite its name, this updates the stored row whose _id equals the record's id and returns
	 * database.update's result. The record must be a MonthlyUsage, or the cast throws
	 * ClassCastException. Only the columns put into params below are written; connection_type,
	 * optimization_level, server_region_host, server_region_port, create_date and active_network
	 * keep their stored values.
	 */
	@Override
	public int indexOf(UsageRecord record) throws SQLException {
        MonthlyUsage usageRecord = (MonthlyUsage) record;

        // Each block below puts the same key into typeByName and valueByName, so every column's
        // Java type and value stay paired for the update; a new column needs both entries.
        QueryParams params = new QueryParams();
        {
            String key = "stat_source";
            String value = usageRecord.statSource;
            params.typeByName.put(key, String.class);
            params.valueByName.put(key, value);
        }
        {
            String key = "referer_domain";
            String value = usageRecord.refererDomain;
            params.typeByName.put(key, String.class);
            params.valueByName.put(key, value);
        }
        {
            String key = "bytes_from_cache_total";
            Long value = usageRecord.bytesFromCacheTotal;
            params.typeByName.put(key, Long.class);
            params.valueByName.put(key, value);
        }
        {
            String key = "bytes_total";
            Long value = usageRecord.bytesTotal;
            params.typeByName.put(key, Long.class);
            params.valueByName.put(key, value);
        }
        {
            String key = "cached_request_time";
            Long value = usageRecord.cachedRequestTime;
            params.typeByName.put(key, Long.class);
            params.valueByName.put(key, value);
        }
        {
            String key = "non_cached_request_time";
            Long value = usageRecord.nonCachedRequestTime;
            params.typeByName.put(key, Long.class);
            params.valueByName.put(key, value);
        }
        {
            String key = "original_content_length_from_network";
            Long value = usageRecord.originalContentLengthFromNetwork;
            params.typeByName.put(key, Long.class);
            params.valueByName.put(key, value);
        }
        {
            String key = "compressed_content_length_from_network";
            Long value = usageRecord.compressedContentLengthFromNetwork;
            params.typeByName.put(key, Long.class);
            params.valueByName.put(key, value);
        }
        {
            String key = "bytes_in_encrypted";
            Long value = usageRecord.bytesInEncrypted;
            params.typeByName.put(key, Long.class);
            params.valueByName.put(key, value);
        }
        {
            String key = "bytes_out_encrypted";
            Long value = usageRecord.bytesOutEncrypted;
            params.typeByName.put(key, Long.class);
            params.valueByName.put(key, value);
        }
        {
            String key = "bytes_in_non_encrypted";
            Long value = usageRecord.bytesInNonEncrypted;
            params.typeByName.put(key, Long.class);
            params.valueByName.put(key, value);
        }
        {
            String key = "bytes_out_non_encrypted";
            Long value = usageRecord.bytesOutNonEncrypted;
            params.typeByName.put(key, Long.class);
            params.valueByName.put(key, value);
        }
        {
            String key = "requests_throttled";
            Integer value = usageRecord.requestsThrottled;
            params.typeByName.put(key, Integer.class);
            params.valueByName.put(key, value);
        }
        {
            String key = "video_savings";
            Long value = usageRecord.videoSavings;
            params.typeByName.put(key, Long.class);
            params.valueByName.put(key, value);
        }
        {
            String key = "video_throttle_rate";
            Integer value = usageRecord.videoThrottleRate;
            params.typeByName.put(key, Integer.class);
            params.valueByName.put(key, value);
        }
        {
            String key = "protection_level";
            Integer value = usageRecord.protectionLevel;
            params.typeByName.put(key, Integer.class);
            params.valueByName.put(key, value);
        }
        {
            String key = "requests_total";
            Long value = usageRecord.requestsTotal;
            params.typeByName.put(key, Long.class);
            params.valueByName.put(key, value);
        }
        {
            String key = "secured_wifi_session_count";
            Long value = usageRecord.securedWifiSessionCount;
            params.typeByName.put(key, Long.class);
            params.valueByName.put(key, value);
        }
        {
            String key = "unsecured_wifi_session_count";
            Long value = usageRecord.unsecuredWifiSessionCount;
            params.typeByName.put(key, Long.class);
            params.valueByName.put(key, value);
        }
        {
            String key = "doubletap_winners";
            Integer value = usageRecord.doubletapWinners;
            params.typeByName.put(key, Integer.class);
            params.valueByName.put(key, value);
        }

        // The id is passed as a bound argument for the ? placeholder rather than concatenated into
        // the clause.
        String whereClause = "_id=?";
        String[] whereArgs = { String.valueOf(usageRecord.id) };
        return database.update("monthly_statistics", params, whereClause, whereArgs);
	}

	/**
	 * Same half-open range as listRange, limited to one stat_source and ordered oldest first.
	 */
	@Override
	public List<UsageRecord> listByKeyRange(String statSource, long start,
			long end) throws SQLException {
        return queryStats(
            this.columnNames, // columns
            "stat_source=? AND create_date>=? AND create_date <?",  // selection
            new String[] { statSource,
                String.valueOf(start), String.valueOf(end) },       // selectionArgs
            null, // groupBy
            null, // having
            "create_date ASC"); // orderBy
	}

	/**
	 * Executes whatever SQL text it is given, such as the output of keyOf or keyString. It returns
	 * true whenever execSql completes; a failure reaches the caller as SQLException rather than as
	 * false.
	 */
	@Override
	public boolean exists(String sql)
        throws SQLException {
        database.execSql(sql);
        return true;
    }

	/**
	 * This range excludes startTime and includes endTime, unlike the other ranges here. Rows are
	 * grouped by referer_domain and stat_source, giving one record per pair: two rows for the same
	 * pair with bytes_total 100 and 50 come back as a single record with bytes_total 150. Pairs
	 * with the most bytes from cache come first.
	 */
	@Override
	public List<UsageRecord> listBetween(long startTime, long endTime)
        throws SQLException {
        return queryStats(
            MonthlyStatisticsTable.STATS_COLUMNS, // columns
            "create_date>? AND create_date<=?",   // selection
            new String[] { String.valueOf(startTime), String.valueOf(endTime) },    // selectionArgs
            "referer_domain,stat_source", // groupBy
            null,  // having
            "bytes_from_cache_total DESC"); // orderBy
	}

	/**
	 * Matches create_date exactly rather than by range, so only rows stored with that precise
	 * timestamp are returned.
	 */
	@Override
	public List<UsageRecord> listByName(String refererName, long createDate)
        throws SQLException {
        return queryStats(
            this.columnNames,  // columns
            "referer_domain=? AND create_date=?", // selection
            new String[] { refererName, String.valueOf(createDate) }, // selectionArgs
            null, // groupBy
            null, // having
            null); // orderBy
	}

	@Override
	public long maxRange(long startTime, long endTime)
        throws SQLException {
        // Sums the encrypted bytes in and out over the time range.
        long maxBytes = 0;
        String[] columns = {
            "sum(bytes_in_encrypted) as bytes_in_encrypted", 
            "sum(bytes_out_encrypted) as bytes_out_encrypted" };
        String selection = "create_date>=? AND create_date<=?";
        String[] selectionArgs = new String[] { String.valueOf(startTime), String.valueOf(endTime) };
        // No GROUP BY, so the aggregate query yields one row holding both sums.
        List<UsageRecord> sumList = queryStats(columns, selection, selectionArgs, null, null, null);

        for (UsageRecord record : sumList) {
            long bytesInEncrypted = record.getBytesInEncrypted();
            long bytesOutEncrypted = record.getBytesOutEncrypted();
            // With 300 bytes encrypted in and 200 out, this adds 500 to the total.
            long encryptedBytes = bytesInEncrypted + bytesOutEncrypted;
            maxBytes += encryptedBytes;
        }

        return maxBytes;
	}

	/**
	 * Inserts every listed column from the record's getters, then returns a new MonthlyUsage that
	 * carries the id returned by database.insert. The copy sets neither connectionType nor
	 * videoThrottleRate, so those two keep MonthlyUsage defaults in the returned object even
	 * though both values are stored in the row.
	 */
	@Override
	public UsageRecord insertRecord(UsageRecord usageRecord) throws SQLException {
        QueryParams params = new QueryParams();

        {
            String key = "stat_source";
            String value = usageRecord.getStatSource();
            params.typeByName.put(key, String.class);
            params.valueByName.put(key, value);
        }
        {
            String key = "referer_domain";
            String value = usageRecord.getRefererDomain();
            params.typeByName.put(key, String.class);
            params.valueByName.put(key, value);
        }
        {
            String key = "connection_type";
            // Enums are stored as their ordinal, so reordering ConnectionType constants would
            // change what existing rows mean; a null connection type is stored as null rather than
            // as ordinal 0.
            Long value = (usageRecord.getConnectionType() == null) ? null : Long.valueOf(usageRecord.getConnectionType().ordinal());
            params.typeByName.put(key, Long.class);
            params.valueByName.put(key, value);
        }
        {
            String key = "optimization_level";
            Integer value = usageRecord.getOptimizationLevel();
            params.typeByName.put(key, Integer.class);
            params.valueByName.put(key, value);
        }
        {
            String key = "server_region_host";
            String value = usageRecord.getServerRegionHost();
            params.typeByName.put(key, String.class);
            params.valueByName.put(key, value);
        }
        {
            String key = "server_region_port";
            Integer value = usageRecord.getServerRegionPort();
            params.typeByName.put(key, Integer.class);
            params.valueByName.put(key, value);
        }
        {
            String key = "bytes_from_cache_total";
            Long value = usageRecord.getBytesFromCacheTotal();
            params.typeByName.put(key, Long.class);
            params.valueByName.put(key, value);
        }
        {
            String key = "bytes_total";
            Long value = usageRecord.getBytesTotal();
            params.typeByName.put(key, Long.class);
            params.valueByName.put(key, value);
        }
        {
            String key = "cached_request_time";
            Long value = usageRecord.getCachedRequestTime();
            params.typeByName.put(key, Long.class);
            params.valueByName.put(key, value);
        }
        {
            String key = "non_cached_request_time";
            Long value = usageRecord.getNonCachedRequestTime();
            params.typeByName.put(key, Long.class);
            params.valueByName.put(key, value);
        }
        {
            String key = "create_date";
            Long value = usageRecord.getCreateDate();
            params.typeByName.put(key, Long.class);
            params.valueByName.put(key, value);
        }
        {
            String key = "original_content_length_from_network";
            Long value = usageRecord.getOriginalContentLengthFromNetwork();
            params.typeByName.put(key, Long.class);
            params.valueByName.put(key, value);
        }
        {
            String key = "compressed_content_length_from_network";
            Long value = usageRecord.getCompressedContentLengthFromNetwork();
            params.typeByName.put(key, Long.class);
            params.valueByName.put(key, value);
        }
        {
            String key = "bytes_in_encrypted";
            Long value = usageRecord.getBytesInEncrypted();
            params.typeByName.put(key, Long.class);
            params.valueByName.put(key, value);
        }
        {
            String key = "bytes_out_encrypted";
            Long value = usageRecord.getBytesOutEncrypted();
            params.typeByName.put(key, Long.class);
            params.valueByName.put(key, value);
        }
        {
            String key = "bytes_in_non_encrypted";
            Long value = usageRecord.getBytesInNonEncrypted();
            params.typeByName.put(key, Long.class);
            params.valueByName.put(key, value);
        }
        {
            String key = "bytes_out_non_encrypted";
            Long value = usageRecord.getBytesOutNonEncrypted();
            params.typeByName.put(key, Long.class);
            params.valueByName.put(key, value);
        }
        {
            String key = "requests_throttled";
            Integer value = usageRecord.getRequestsThrottled();
            params.typeByName.put(key, Integer.class);
            params.valueByName.put(key, value);
        }
        {
            String key = "video_savings";
            Long value = usageRecord.getVideoSavings();
            params.typeByName.put(key, Long.class);
            params.valueByName.put(key, value);
        }
        {
            String key = "video_throttle_rate";
            Integer value = usageRecord.getVideoThrottleRate();
            params.typeByName.put(key, Integer.class);
            params.valueByName.put(key, value);
        }
        {
            String key = "protection_level";
            Integer value = usageRecord.getProtectionLevel();
            params.typeByName.put(key, Integer.class);
            params.valueByName.put(key, value);
        }
        {
            String key = "requests_total";
            Long value = usageRecord.getRequestsTotal();
            params.typeByName.put(key, Long.class);
            params.valueByName.put(key, value);
        }
        {
            String key = "secured_wifi_session_count";
            Long value = usageRecord.getSecuredWifiSessionCount();
            params.typeByName.put(key, Long.class);
            params.valueByName.put(key, value);
        }
        {
            String key = "unsecured_wifi_session_count";
            Long value = usageRecord.getUnsecuredWifiSessionCount();
            params.typeByName.put(key, Long.class);
            params.valueByName.put(key, value);
        }
        {
            String key = "active_network";
            // Stored as an ordinal like connection_type. The row mapper never reads this column
            // back.
            Long value = (usageRecord.getActiveNetwork() == null) ? null : Long.valueOf(usageRecord.getActiveNetwork().ordinal());
            params.typeByName.put(key, Long.class);
            params.valueByName.put(key, value);
        }
        {
            String key = "doubletap_winners";
            Integer value = usageRecord.getDoubletapWinners();
            params.typeByName.put(key, Integer.class);
            params.valueByName.put(key, value);
        }

        // The id returned by insert becomes the returned record's id, which indexOf and keyString
        // later use in their _id conditions.
        long id = database.insert("monthly_statistics", params);

		// Fields are read again through the getters rather than from the stored row, so the copy
		// holds what was passed in, not database defaults.
		MonthlyUsage record = new MonthlyUsage();
		record.bytesFromCacheTotal = usageRecord.getBytesFromCacheTotal();
		record.bytesTotal = usageRecord.getBytesTotal();
		record.cachedRequestTime = usageRecord.getCachedRequestTime();
		record.nonCachedRequestTime = usageRecord.getNonCachedRequestTime();
		record.createDate = usageRecord.getCreateDate();
		record.refererDomain = usageRecord.getRefererDomain();
		record.statSource = usageRecord.getStatSource();
		record.id = id;
		record.originalContentLengthFromNetwork = usageRecord.getOriginalContentLengthFromNetwork();
		record.compressedContentLengthFromNetwork = usageRecord.getCompressedContentLengthFromNetwork();
		record.bytesInEncrypted = usageRecord.getBytesInEncrypted();
		record.bytesOutEncrypted = usageRecord.getBytesOutEncrypted();
		record.bytesInNonEncrypted = usageRecord.getBytesInNonEncrypted();
		record.bytesOutNonEncrypted = usageRecord.getBytesOutNonEncrypted();
		record.optimizationLevel = usageRecord.getOptimizationLevel();
		record.serverRegionHost = usageRecord.getServerRegionHost();
		record.serverRegionPort = usageRecord.getServerRegionPort();
		record.requestsThrottled = usageRecord.getRequestsThrottled();
		record.videoSavings = usageRecord.getVideoSavings();
		record.protectionLevel = usageRecord.getProtectionLevel();
		record.requestsTotal = usageRecord.getRequestsTotal();
		record.securedWifiSessionCount = usageRecord.getSecuredWifiSessionCount();
		record.unsecuredWifiSessionCount = usageRecord.getUnsecuredWifiSessionCount();
		record.activeNetwork = usageRecord.getActiveNetwork();
		record.doubletapWinners = usageRecord.getDoubletapWinners();

		return record;
	}

	/**
	 * Narrows the half-open range of listRange to one referer_domain and stat_source pair, oldest
	 * first. The four arguments bind to the four placeholders in order.
	 */
	@Override
	public List<UsageRecord> listFiltered(String refererName,
			String refererSource, long startTime, long endTime)
        throws SQLException {
        return queryStats(
            this.columnNames, // columns
            "referer_domain=? AND stat_source=? AND create_date>=? AND create_date <?",   // selection
            new String[] { refererName, refererSource, String.valueOf(startTime), String.valueOf(endTime) },  // selectionArgs
            null, // groupBy
            null, // having
            "create_date ASC"); // orderBy
	}

	/**
	 * Sums bytes_total over the closed range for rows whose active_network equals the WIFI ordinal
	 * and whose connection_type equals the CELLULAR ordinal.
	 */
	@Override
	public long minRange(long startTime, long endTime) throws SQLException {
		long totalBytes = 0;
        String[] columns = new String[] {
            "sum(bytes_total) as bytes_total",
        };
        String selection = "create_date>=? AND create_date<=? AND active_network=? AND connection_type=?";
        // The argument order must match the placeholder order in selection: start, end, then the
        // active_network value, then the connection_type value.
        String[] selectionArgs = new String[] {
            String.valueOf(startTime),
            String.valueOf(endTime),
            String.valueOf(ConnectionType.WIFI.ordinal()),
            String.valueOf(ConnectionType.CELLULAR.ordinal())
        };

        List<UsageRecord> results = queryStats(columns, selection, selectionArgs, null, null, null);

        // As in sumRange, the aggregate returns one row, so the total is that row's bytes_total.
        for (UsageRecord record : results) {
            totalBytes += record.getBytesTotal();
        }
        return totalBytes;
	}

	/**
	 * Returns UPDATE text for the row with the record's id without running it; exists can execute
	 * it. Text values go through escapeQuotes and are quoted, counters are written as bare
	 * numbers, and optimization_level and server_region_port are written as quoted values. A null
	 * connection type is appended as the word null, the SQL null literal. create_date,
	 * active_network and doubletap_winners are not in the SET list, so they keep their stored
	 * values.
	 */
	@Override
	public String keyString(UsageRecord usageRecord) {
		StringBuilder sb = new StringBuilder();
		sb.append("update ").append("monthly_statistics").append(" set ");

		sb.append("referer_domain").append("='")
				.append(escapeQuotes(usageRecord.getRefererDomain())).append("'").append(",")
				.append("stat_source").append("='")
				.append(escapeQuotes(usageRecord.getStatSource())).append("'").append(",")
				.append("connection_type").append("=")
				.append(usageRecord.getConnectionType() == null ? null : usageRecord.getConnectionType().ordinal())
				.append(",")
				.append("optimization_level").append("='")
				.append(usageRecord.getOptimizationLevel()).append("'").append(",")
				.append("server_region_host").append("='")
				.append(escapeQuotes(usageRecord.getServerRegionHost())).append("'").append(",")
				.append("server_region_port").append("='")
				.append(usageRecord.getServerRegionPort()).append("'").append(",")
				.append("bytes_from_cache_total")
				.append("=").append(usageRecord.getBytesFromCacheTotal()).append(",")
				.append("bytes_total").append("=")
				.append(usageRecord.getBytesTotal()).append(",")
				.append("cached_request_time")
				.append("=").append(usageRecord.getCachedRequestTime()).append(",")
				.append("non_cached_request_time")
				.append("=").append(usageRecord.getNonCachedRequestTime()).append(",")
				.append("original_content_length_from_network")
				.append("=").append(usageRecord.getOriginalContentLengthFromNetwork()).append(",")
				.append("compressed_content_length_from_network")
				.append("=").append(usageRecord.getCompressedContentLengthFromNetwork()).append(",")
				.append("bytes_in_encrypted").append("=")
				.append(usageRecord.getBytesInEncrypted()).append(",")
				.append("bytes_out_encrypted").append("=")
				.append(usageRecord.getBytesOutEncrypted()).append(",")
				.append("bytes_in_non_encrypted")
				.append("=").append(usageRecord.getBytesInNonEncrypted()).append(",")
				.append("bytes_out_non_encrypted")
				.append("=").append(usageRecord.getBytesOutNonEncrypted()).append(",")
				.append("requests_throttled").append("=")
				.append(usageRecord.getRequestsThrottled()).append(",")
				.append("video_savings").append("=")
				.append(usageRecord.getVideoSavings()).append(",")
				.append("video_throttle_rate")
				.append("=").append(usageRecord.getVideoThrottleRate()).append(",")
				.append("protection_level").append("=")
				.append(usageRecord.getProtectionLevel()).append(",")
				.append("requests_total").append("=")
				.append(usageRecord.getRequestsTotal()).append(",")
				.append("secured_wifi_session_count")
				.append("=").append(usageRecord.getSecuredWifiSessionCount()).append(",")
				.append("unsecured_wifi_session_count")
				.append("=").append(usageRecord.getUnsecuredWifiSessionCount());

		// The id is appended as a number, so for id 7 the statement ends with where _id=7.
		sb.append(" where ").append("_id").append("=").append(usageRecord.getId());
		return sb.toString();
	}

	/**
	 * Doubles single quotes so a text value can sit inside a quoted SQL literal.
	 */
	private static String escapeQuotes(String value) {
		// Doubling each quote keeps the literal closed only at its final quote: it's becomes
		// it''s. A null value is passed through as null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Despite the name, this runs CREATE TABLE IF NOT EXISTS, so an existing table and its rows
	 * are left untouched and only a missing table is created.
	 */
	@Override
	public void vacuum() throws SQLException {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE IF NOT EXISTS ").append("monthly_statistics").append("(");

		ColumnDefinition[] columns = app.db.tables.stats.MonthlyStatisticsTable.buildColumns();
		// Each ColumnDefinition's toString supplies the column's SQL definition, so the order here
		// matches columnNames.
		for (int i = 0; i < columns.length; i++) {
            sb.append(columns[i].toString());

			// A comma follows every column but the last; three columns a, b and c give (a,b,c).
			if (i != columns.length - 1) {
				sb.append(",");
			}
		}
		sb.append(");");

		LOG.warn("Recreating table " + "monthly_statistics");
        database.execSql(sb.toString());
    }

	@Override
	public void reset() throws SQLException {
		// Null where clause and arguments delete every row; the table itself stays in place.
		int rows = database.delete("monthly_statistics", null, null);
		LOG.info("Deleted " + rows + " rows from " + "monthly_statistics");
	}

	/**
	 * Sums the non-encrypted bytes (in + out) transferred over a given time
	 * range.
	 * 
	 * @return number of bytes
	 * @throws SQLException
	 *             if there is a problem getting the database
	 */
	@Override
	public long sumAll(long startTime, long endTime) throws SQLException {
		// Closed range, like sumRange and maxRange.
		long totalBytes = 0;
        String[] columns = new String[] { 
            "sum(bytes_in_non_encrypted) as bytes_in_non_encrypted",
            "sum(bytes_out_non_encrypted) as bytes_out_non_encrypted"
        };
        String selection = "create_date>=? AND create_date<=?";
        String[] selectionArgs = new String[] {
            String.valueOf(startTime),
            String.valueOf(endTime) 
        };
        List<UsageRecord> results = queryStats(columns, selection, selectionArgs, null, null, null);

        for (UsageRecord record : results) {
            long bytesIn = record.getBytesInNonEncrypted();
            long bytesOut = record.getBytesOutNonEncrypted();
            // With 1,000 non-encrypted bytes in and 250 out, the row adds 1,250 to the total.
            totalBytes += (bytesIn + bytesOut);
        }
        return totalBytes;
	}

	/**
     * Helper to build stats query.
     * 
     * @return list of stats records matching given parameters
     * @throws SQLException
     *             if there is a problem getting the database
     */
    public final List queryStats(
        String[] columns,  // columns
        String selection,  // selection
        String[] selectionArgs,  // selectionArgs
        String groupBy,    // groupBy
        String having,     // having
        String orderBy)    // orderBy
	    throws SQLException {
        // Rows are never deduplicated here and no limit is applied; every call site supplies its
        // own ordering or none.
        boolean distinct = false;
        String limit = null;
        // selection keeps its ? placeholders; the values are bound later from selectionArgs in the
        // order given, so each caller's argument count and order must match its selection.
        String query = AccountMatcher.buildSelectQuery(
            "monthly_statistics", columns, selection, groupBy, having, orderBy, limit);
        // Each call uses a new mapper; the raw List it returns holds MonthlyUsage objects.
        MonthlyStatisticsRowMapper mapper = new MonthlyStatisticsRowMapper();
        return database.queryList(query, selectionArgs, mapper, distinct);
	}

    /**
     * Sets only the fields whose column is in the result, so one mapper serves full rows,
     * aggregates and distinct lists. Fields with no column keep MonthlyUsage defaults.
     * active_network is never read.
     */
    public static class MonthlyStatisticsRowMapper implements RowMapper {
        @Override
        public Object mapRow(CursorReader cursorReader) throws SQLException {
            // A new record per row, so fields whose columns are absent from the result keep the
            // MonthlyUsage defaults.
            MonthlyUsage record = new MonthlyUsage();

            if (cursorReader.hasColumn("_id")) {
                record.id = cursorReader.getLong(cursorReader.cursor.getColumnIndex("_id"));
            }
            if (cursorReader.hasColumn("stat_source")) {
                record.statSource = cursorReader.getString(cursorReader.cursor.getColumnIndex("stat_source"));
            }
            // The null check keeps a null column from being turned into an ordinal; it is read
            // back through ConnectionType.values(), so stored ordinal 1 becomes the constant at
            // index 1.
            if (cursorReader.hasColumn("connection_type") && !cursorReader.cursor.isNull(cursorReader.cursor.getColumnIndex("connection_type"))) {
				record.connectionType = ConnectionType.values()[(int) cursorReader.getLong(cursorReader.cursor.getColumnIndex("connection_type"))];
			}
            if (cursorReader.hasColumn("optimization_level")) {
				record.optimizationLevel = cursorReader.getInt(cursorReader.cursor.getColumnIndex("optimization_level"));
			}
            if (cursorReader.hasColumn("server_region_host")) {
            	record.serverRegionHost = cursorReader.getString(cursorReader.cursor.getColumnIndex("server_region_host"));
			}
            if (cursorReader.hasColumn("server_region_port")) {
				record.serverRegionPort = cursorReader.getInt(cursorReader.cursor.getColumnIndex("server_region_port"));
			}
            if (cursorReader.hasColumn("referer_domain")) {
                record.refererDomain = cursorReader.getString(cursorReader.cursor.getColumnIndex("referer_domain"));
            }
            if (cursorReader.hasColumn("bytes_from_cache_total")) {
                // For aggregate queries this column is the sum(...) alias, so the field holds the
                // total rather than a single row's value.
                record.bytesFromCacheTotal = cursorReader.getLong(cursorReader.cursor.getColumnIndex("bytes_from_cache_total"));
            }
            if (cursorReader.hasColumn("bytes_total")) {
                record.bytesTotal = cursorReader.getLong(cursorReader.cursor.getColumnIndex("bytes_total"));
            }
            if (cursorReader.hasColumn("cached_request_time")) {
                record.cachedRequestTime = cursorReader.getLong(cursorReader.cursor.getColumnIndex("cached_request_time"));
            }
            if (cursorReader.hasColumn("non_cached_request_time")) {
                record.nonCachedRequestTime = cursorReader.getLong(cursorReader.cursor.getColumnIndex("non_cached_request_time"));
            }

            if (cursorReader.hasColumn("connection_type") && !cursorReader.cursor.isNull(cursorReader.cursor.getColumnIndex("connection_type"))) {
                record.connectionType = ConnectionType.values()[(int) cursorReader.getLong(cursorReader.cursor.getColumnIndex("connection_type"))];
            }
            if (cursorReader.hasColumn("create_date")) {
                // Aggregate-only queries do not select create_date, so records from them carry the
                // default date.
                record.createDate = cursorReader.getLong(cursorReader.cursor.getColumnIndex("create_date"));
            }
            if (cursorReader.hasColumn("original_content_length_from_network")) {
                record.originalContentLengthFromNetwork = cursorReader.getLong(cursorReader.cursor.getColumnIndex("original_content_length_from_network"));
            }
            if (cursorReader.hasColumn("compressed_content_length_from_network")) {
            	record.compressedContentLengthFromNetwork = cursorReader.getLong(cursorReader.cursor.getColumnIndex("compressed_content_length_from_network"));
            }
            if (cursorReader.hasColumn("bytes_in_encrypted")) {
                record.bytesInEncrypted = cursorReader.getLong(cursorReader.cursor.getColumnIndex("bytes_in_encrypted"));
            }
            if (cursorReader.hasColumn("bytes_out_encrypted")) {
                record.bytesOutEncrypted = cursorReader.getLong(cursorReader.cursor.getColumnIndex("bytes_out_encrypted"));
            }
            if (cursorReader.hasColumn("bytes_in_non_encrypted")) {
                record.bytesInNonEncrypted = cursorReader.getLong(cursorReader.cursor.getColumnIndex("bytes_in_non_encrypted"));
            }
            if (cursorReader.hasColumn("bytes_out_non_encrypted")) {
                record.bytesOutNonEncrypted = cursorReader.getLong(cursorReader.cursor.getColumnIndex("bytes_out_non_encrypted"));
            }
            if (cursorReader.hasColumn("requests_throttled")) {
                record.requestsThrottled = cursorReader.getInt(cursorReader.cursor.getColumnIndex("requests_throttled"));
            }
            if (cursorReader.hasColumn("video_savings")) {
                record.videoSavings = cursorReader.getLong(cursorReader.cursor.getColumnIndex("video_savings"));
			}
            if (cursorReader.hasColumn("video_throttle_rate")) {
                record.videoThrottleRate = cursorReader.getInt(cursorReader.cursor.getColumnIndex("video_throttle_rate"));
            }
            if (cursorReader.hasColumn("protection_level")) {
                // listBetween selects protection_level without summing it, so a grouped record's
                // value comes from the database's choice of row in the group.
                record.protectionLevel = cursorReader.getInt(cursorReader.cursor.getColumnIndex("protection_level"));
            }
            if (cursorReader.hasColumn("requests_total")) {
                record.requestsTotal = cursorReader.getLong(cursorReader.cursor.getColumnIndex("requests_total"));
            }
            if (cursorReader.hasColumn("secured_wifi_session_count")) {
                record.securedWifiSessionCount = cursorReader.getLong(cursorReader.cursor.getColumnIndex("secured_wifi_session_count"));
			}
            if (cursorReader.hasColumn("unsecured_wifi_session_count")) {
                record.unsecuredWifiSessionCount = cursorReader.getLong(cursorReader.cursor.getColumnIndex("unsecured_wifi_session_count"));
			}
            // indexOf writes the double-tap winners back, so a row read in full keeps them
            if (cursorReader.hasColumn("doubletap_winners")) {
                record.doubletapWinners = cursorReader.getInt(cursorReader.cursor.getColumnIndex("doubletap_winners"));
            }
            return record;
        }
    }

	/**
	 * Gets all database referer names and stat sources from both user and
	 * monthly statistics table.
	 * 
	 * @return list of available referer data
	 * @throws SQLException
	 *             if there is a problem with getting the database
	 */
	public List<UsageRecord> getDistinctReferers() throws SQLException {
		// UNION removes duplicate pairs across both tables, so a referer_domain and stat_source
		// pair present in user_statistics and monthly_statistics appears once.
		String query = "";
		query = query
				+ "SELECT DISTINCT " + "referer_domain" + ", " +
						"" + "stat_source" + " FROM " + "user_statistics";
		query = query + " UNION ";
		query = query + "SELECT DISTINCT " + "referer_domain" + ", " +
				"" + "stat_source" + " FROM " + "monthly_statistics";

		// Only referer_domain and stat_source are in the result, so the mapper sets just those two
		// fields and all counters stay at their defaults.
		MonthlyStatisticsTable.MonthlyStatisticsRowMapper mapper = new MonthlyStatisticsTable.MonthlyStatisticsRowMapper();
		// queryList returns a raw List, hence the unchecked cast; the elements are MonthlyUsage
		// records built by the mapper.
		return (List<UsageRecord>) database.queryList(query, null, mapper, false);
	}

	/**
	 * Gets all database stat sources from both user and monthly statistics
	 * table.
	 * 
	 * @return list of available stat sources
	 * @throws SQLException
	 *             if there is a problem with getting the database
	 */
	public List<UsageRecord> getDistinctSources() throws SQLException {
		// Only stat_source is selected from each table, and UNION merges them into one list of
		// distinct sources.
		String query = "";
		query = query
				+ "SELECT DISTINCT " + "stat_source" + " FROM "
						+ "user_statistics";
		query = query + " UNION ";
		query = query + "SELECT DISTINCT " + "stat_source" + " FROM "
				+ "monthly_statistics";

		MonthlyStatisticsTable.MonthlyStatisticsRowMapper mapper = new MonthlyStatisticsTable.MonthlyStatisticsRowMapper();
		// Each record has only statSource set; every other field keeps the MonthlyUsage default.
		return (List<UsageRecord>) database.queryList(query, null, mapper, false);
	}
}
