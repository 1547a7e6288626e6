/*
 * Builds a SessionStats object from the row a database cursor currently points at, copying each
 * recognised column into the matching field. Every column is optional: its index is looked up by
 * name, and when the query did not select that name the lookup yields -1 and the field keeps the
 * value it had after construction. Integer flags become booleans, and stored ordinals become
 * ConnectionType constants. A handful of nullable columns are checked with isNull before being
 * read. The mapper holds no state, so one instance can map any number of rows, but it only reads
 * the current row and leaves positioning the cursor to the caller.
 */
package app.cache.sqlstore;

import com.velledex.agent.messaging.model.ConnectionType;

import app.database.api.RowMapper;
import app.client.CursorReader;
import usage.stats.SessionStats;

import java.sql.SQLException;

/**
 * Implements the raw RowMapper type, so mapRow is declared to return Object; callers actually
 * receive a SessionStats and have to cast it to use its fields.
 */
public class ConnectionStatsMapper implements RowMapper {
	
	/**
	 * Runs one name lookup per known column. The order has no effect on the result because each
	 * step writes a different field of the same object. Supporting a new column means adding one
	 * more guarded read here and the matching SessionStats field.
	 */
	@Override
	public Object mapRow(CursorReader reader) throws SQLException {
		// Reused by every check: each condition stores the looked-up index in col, and the body
		// reads from that same index.
		int col;
		// A fresh object per call means any column absent from the projection leaves that field at
		// its constructor default, never at a value carried over from an earlier row.
		SessionStats stats = new SessionStats();
		// getColumnIndex returns -1 when the name is not in the result set; any other value is a
		// usable index for the reader getters.
		if ((col = reader.cursor.getColumnIndex("_id")) != -1)
			stats.id = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("domain")) != -1)
			stats.domain = reader.getString(col);
		if ((col = reader.cursor.getColumnIndex("operating_mode")) != -1)
			stats.operatingMode = reader.getString(col);
		// The stored number is treated as an ordinal of ConnectionType: a stored 1, for example,
		// selects values()[1], the second constant. Reordering or inserting constants in that enum
		// would change which type existing rows decode to.
		if ((col = reader.cursor.getColumnIndex("connection_type")) != -1) {
			// Nullable column: leave the default when no value is stored
			if (!reader.cursor.isNull(reader.cursor.getColumnIndex("connection_type")))
				stats.connectionType = ConnectionType.values()[(int)reader.getLong(col)];
		}
		if ((col = reader.cursor.getColumnIndex("connection_sub_type")) != -1)
			stats.connectionSubType = reader.getString(col);
		// Stored as an integer flag: 0 becomes false and every other value, such as 1 or 5,
		// becomes true.
		if ((col = reader.cursor.getColumnIndex("is_tunnelled")) != -1)
			stats.tunnelled = reader.getLong(col) == 0 ? false : true;
		if ((col = reader.cursor.getColumnIndex("duration_millis")) != -1)
			stats.durationMillis = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("duration_millis_from_cache")) != -1)
			stats.durationMillisFromCache = reader.getLong(col);
		// Same rule as is_tunnelled: only a stored 0 yields false.
		if ((col = reader.cursor.getColumnIndex("is_domain_cached")) != -1)
			stats.domainCached = reader.getLong(col) == 0 ? false : true;
		if ((col = reader.cursor.getColumnIndex("optimization_level")) != -1)
			stats.optimizationLevel = reader.getInt(col);
		if ((col = reader.cursor.getColumnIndex("server_region_host")) != -1)
			stats.serverRegionHost = reader.getString(col);
		if ((col = reader.cursor.getColumnIndex("server_region_port")) != -1)
			stats.serverRegionPort = reader.getInt(col);
		if ((col = reader.cursor.getColumnIndex("last_post_duration_millis")) != -1)
			stats.lastPostDurationMillis = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("last_post_duration_millis_from_cache")) != -1)
			stats.lastPostDurationMillisFromCache = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("bytes_in_total")) != -1)
			stats.bytesInTotal = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("bytes_in_cachable")) != -1)
			stats.bytesInCachable = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("bytes_out_total")) != -1)
			stats.bytesOutTotal = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("bytes_out_cachable")) != -1)
			stats.bytesOutCachable = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("bytes_out_from_cache")) != -1)
			stats.bytesOutFromCache = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("bytes_in_from_cache")) != -1)
			stats.bytesInFromCache = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("requests_total")) != -1)
			stats.requestsTotal = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("requests_cachable")) != -1)
			stats.requestsCachable = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("doubletapped_connections")) != -1)
			stats.doubletappedConnections = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("open_connections_count")) != -1)
			stats.openConnectionsCount = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("open_connections_duration")) != -1)
			stats.openConnectionsDuration = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("last_post_bytes_in_total")) != -1)
			stats.lastPostBytesInTotal = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("last_post_bytes_in_cachable")) != -1)
			stats.lastPostBytesInCachable = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("last_post_bytes_out_total")) != -1)
			stats.lastPostBytesOutTotal = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("last_post_bytes_out_cachable")) != -1)
			stats.lastPostBytesOutCachable = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("last_post_bytes_out_from_cache")) != -1)
			stats.lastPostBytesOutFromCache = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("last_post_bytes_in_from_cache")) != -1)
			stats.lastPostBytesInFromCache = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("last_post_requests_total")) != -1)
			stats.lastPostRequestsTotal = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("last_post_requests_cachable")) != -1)
			stats.lastPostRequestsCachable = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("last_post_doubletapped_connections")) != -1)
			stats.lastPostDoubletappedConnections = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("last_post_open_connections_count")) != -1)
			stats.lastPostOpenConnectionsCount = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("last_post_open_connections_duration")) != -1)
			stats.lastPostOpenConnectionsDuration = reader.getLong(col);
		// The isNull call repeats the name lookup and so tests the same index held in col. A NULL
		// cell leaves statSource at its default, and the string is read only when a value is
		// present.
		if ((col = reader.cursor.getColumnIndex("stat_source")) != -1) {
			if (!reader.cursor.isNull(reader.cursor.getColumnIndex("stat_source")))
				stats.statSource = reader.getString(col);
		}
		if ((col = reader.cursor.getColumnIndex("stat_source_name")) != -1) {
			if (!reader.cursor.isNull(reader.cursor.getColumnIndex("stat_source_name")))
				stats.statSourceName = reader.getString(col);
		}
		// Uses the same NULL guard as the string columns above, so a row whose counter cell is
		// NULL keeps the default for responsesChunkedProcessed rather than receiving a read value.
		if ((col = reader.cursor.getColumnIndex("responses_chunked_processed")) != -1) {
			if (!reader.cursor.isNull(reader.cursor.getColumnIndex("responses_chunked_processed")))
				stats.responsesChunkedProcessed = reader.getLong(col);
		}
		if ((col = reader.cursor.getColumnIndex("bytes_in_from_network_chunked_processed")) != -1) {
			if (!reader.cursor.isNull(reader.cursor.getColumnIndex("bytes_in_from_network_chunked_processed")))
				stats.bytesInFromNetworkChunkedProcessed = reader.getLong(col);
		}
		if ((col = reader.cursor.getColumnIndex("last_post_responses_chunked_processed")) != -1) {
			if (!reader.cursor.isNull(reader.cursor.getColumnIndex("last_post_responses_chunked_processed")))
				stats.lastPostResponsesChunkedProcessed = reader.getLong(col);
		}
		if ((col = reader.cursor.getColumnIndex("last_post_bytes_in_from_network_chunked_processed")) != -1) {
			if (!reader.cursor.isNull(reader.cursor.getColumnIndex("last_post_bytes_in_from_network_chunked_processed")))
				stats.lastPostBytesInFromNetworkChunkedProcessed = reader.getLong(col);
		}
		// Dates are copied as raw long values; no conversion to a date or time type happens in
		// this mapper.
		if ((col = reader.cursor.getColumnIndex("create_date")) != -1)
			stats.createDate = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("update_date")) != -1)
			stats.updateDate = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("post_to_mmc_date")) != -1)
			stats.postToMmcDate = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("last_post_requests_served_from_cache")) != -1)
			stats.lastPostRequestsServedFromCache = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("requests_served_from_cache")) != -1)
			stats.requestsServedFromCache = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("original_content_length_from_network")) != -1)
			stats.originalContentLengthFromNetwork = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("compressed_content_length_from_network")) != -1)
			stats.compressedContentLengthFromNetwork = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("compressed_requests_total")) != -1)
			stats.compressedRequestsTotal = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("compressed_requests_larger_than_original")) != -1)
			stats.compressedRequestsLargerThanOriginal = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("last_post_original_content_length_from_network")) != -1)
			stats.lastPostOriginalContentLengthFromNetwork = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("last_post_compressed_content_length_from_network")) != -1)
			stats.lastPostCompressedContentLengthFromNetwork = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("last_post_compressed_requests_total")) != -1)
			stats.lastPostCompressedRequestsTotal = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("last_post_compressed_requests_larger_than_original")) != -1)
			stats.lastPostCompressedRequestsLargerThanOriginal = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("bytes_out_encrypted")) != -1)
			stats.bytesOutEncrypted = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("bytes_in_encrypted")) != -1)
			stats.bytesInEncrypted = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("bytes_out_non_encrypted")) != -1)
			stats.bytesOutNonEncrypted = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("bytes_in_non_encrypted")) != -1)
			stats.bytesInNonEncrypted = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("last_post_bytes_out_encrypted")) != -1)
			stats.lastPostBytesOutEncrypted = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("last_post_bytes_in_encrypted")) != -1)
			stats.lastPostBytesInEncrypted = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("last_post_bytes_out_non_encrypted")) != -1)
			stats.lastPostBytesOutNonEncrypted = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("last_post_bytes_in_non_encrypted")) != -1)
			stats.lastPostBytesInNonEncrypted = reader.getLong(col);
		// Some counters in this block are read with getInt and others with getLong, matching the
		// types of the SessionStats fields they fill.
		if ((col = reader.cursor.getColumnIndex("requests_throttled")) != -1)
			stats.requestsThrottled = reader.getInt(col);
		if ((col = reader.cursor.getColumnIndex("video_savings")) != -1)
			stats.videoSavings = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("video_throttle_rate")) != -1)
			stats.videoThrottleRate= reader.getInt(col);
		if ((col = reader.cursor.getColumnIndex("last_post_requests_throttled")) != -1)
			stats.lastPostRequestsThrottled = reader.getInt(col);
		if ((col = reader.cursor.getColumnIndex("last_post_video_savings")) != -1)
			stats.lastPostVideoSavings = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("protection_level")) != -1)
			stats.protectionLevel = reader.getInt(col);
		// Read with getInt and stored as returned; the value is not converted or checked here.
		if ((col = reader.cursor.getColumnIndex("attempt_post_to_mmc_date")) != -1)
			stats.attemptPostToMmcDate = reader.getInt(col);
		if ((col = reader.cursor.getColumnIndex("forwarded_requests_total")) != -1)
			stats.forwardedRequestsTotal = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("last_post_forwarded_requests_total")) != -1)
			stats.lastPostForwardedRequestsTotal = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("network_access_point_id")) != -1)
			stats.networkAccessPointId = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("doubletap_winners")) != -1)
			stats.doubletapWinners = reader.getInt(col);
		if ((col = reader.cursor.getColumnIndex("last_post_doubletap_winners")) != -1)
			stats.lastPostDoubletapWinners = reader.getInt(col);
		// Decoded through the same ordinal lookup as connection_type. For example, a stored 0 maps
		// to the first ConnectionType constant.
		if ((col = reader.cursor.getColumnIndex("active_network")) != -1)
			stats.activeNetwork = ConnectionType.values()[(int)reader.getLong(col)];
		if ((col = reader.cursor.getColumnIndex("signal_level")) != -1)
			stats.signalLevel = reader.getInt(col);
		if ((col = reader.cursor.getColumnIndex("bond_mode")) != -1)
			stats.bondMode = reader.getInt(col);
		if ((col = reader.cursor.getColumnIndex("lb_threshold_diff")) != -1)
			stats.lbThresholdDiff = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("last_post_lb_threshold_diff")) != -1)
			stats.lastPostLbThresholdDiff = reader.getLong(col);
		// Current and last_post_ pairs such as connections and last_post_connections are mapped
		// independently; no differences or totals between them are computed here.
		if ((col = reader.cursor.getColumnIndex("connections")) != -1)
			stats.connections = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("last_post_connections")) != -1)
			stats.lastPostConnections = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("dt_switches")) != -1)
			stats.dtSwitches = reader.getLong(col);
		if ((col = reader.cursor.getColumnIndex("last_post_dt_switches")) != -1)
			stats.lastPostDtSwitches = reader.getLong(col);
		// Returned even when none of the known columns were in the result set, in which case every
		// field still holds its constructor default.
		return stats;
	}

}
