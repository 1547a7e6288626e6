package com.velledex.common.database.tables.datausage;

import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.database.tables.ColumnDefinition.DataType;

import app.db.tables.TableDefinition;

/**
 * The domain_statistic table: per-domain traffic counters of the proxy, each with the last_post_*
 * copy taken when it was posted to the management console. Other tables (user_statistics) reuse
 * the class with their own name and columns.
 */
public class DomainStatisticTableDefinition extends TableDefinition {

    /** How Wi-Fi bonding took part in a connection; stored by ordinal (bond_mode). */
    public enum BondMode {
        WIFI_BONDING_DISABLED,
        WIFI_ONLY,
        CELLULAR_ONLY,
        LOAD_BALANCED,
        DOUBLE_TAP
    }

    /** The domains with the most traffic, newest first within equal totals; one parameter: the limit. */
    public static final String topDomainsQuery = "select domain, sum(bytes_in_total) as bytes_in_total,"
            + " sum(bytes_out_total) as bytes_out_total, sum(bytes_out_from_cache) as bytes_out_from_cache,"
            + " max(update_date) as update_date from domain_statistic group by domain"
            + " order by sum(bytes_in_total) + sum(bytes_out_total) desc, max(update_date) desc limit ?";

    public static final String[] indexStatements = new String[] {
            "create index idx_domain_statistic_domain on domain_statistic(domain)",
            "create index idx_domain_statistic_requests_cachable on domain_statistic(requests_cachable)",
            "create index idx_domain_statistic_update_date on domain_statistic(update_date)"
    };

    public DomainStatisticTableDefinition() {
        super("domain_statistic", new ColumnDefinition[] {
                new ColumnDefinition("_id", DataType.INTEGER, "primary key autoincrement"),
                new ColumnDefinition("domain", DataType.TEXT, "not null"),
                new ColumnDefinition("stat_source", DataType.TEXT, "not null"),
                new ColumnDefinition("stat_source_name", DataType.TEXT, "null"),
                new ColumnDefinition("connection_type", DataType.INTEGER, "null"),
                new ColumnDefinition("connection_sub_type", DataType.TEXT, "null"),
                new ColumnDefinition("is_tunnelled", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("operating_mode", DataType.TEXT, "null"),
                new ColumnDefinition("is_domain_cached", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("optimization_level", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("server_region_host", DataType.TEXT, "null"),
                new ColumnDefinition("server_region_port", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("bytes_in_total", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("bytes_in_cachable", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("bytes_out_total", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("bytes_out_cachable", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("bytes_out_from_cache", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("bytes_in_from_cache", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("requests_total", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("requests_cachable", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("doubletapped_connections", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("responses_chunked_processed", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("bytes_in_from_network_chunked_processed", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("open_connections_count", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("open_connections_duration", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("duration_millis", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("duration_millis_from_cache", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("bytes_out_encrypted", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("bytes_in_encrypted", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("bytes_out_non_encrypted", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("bytes_in_non_encrypted", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("last_post_bytes_in_total", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("last_post_bytes_in_cachable", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("last_post_bytes_out_total", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("last_post_bytes_out_cachable", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("last_post_bytes_out_from_cache", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("last_post_bytes_in_from_cache", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("last_post_requests_total", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("last_post_requests_cachable", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("last_post_doubletapped_connections", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("last_post_responses_chunked_processed", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("last_post_bytes_in_from_network_chunked_processed", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("last_post_open_connections_count", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("last_post_open_connections_duration", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("last_post_duration_millis", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("last_post_duration_millis_from_cache", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("last_post_bytes_out_encrypted", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("last_post_bytes_in_encrypted", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("last_post_bytes_out_non_encrypted", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("last_post_bytes_in_non_encrypted", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("create_date", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("update_date", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("post_to_mmc_date", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("attempt_post_to_mmc_date", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("requests_served_from_cache", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("last_post_requests_served_from_cache", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("original_content_length_from_network", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("compressed_content_length_from_network", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("compressed_requests_total", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("compressed_requests_larger_than_original", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("last_post_original_content_length_from_network", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("last_post_compressed_content_length_from_network", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("last_post_compressed_requests_total", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("last_post_compressed_requests_larger_than_original", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("requests_throttled", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("video_savings", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("video_throttle_rate", DataType.INTEGER, "null"),
                new ColumnDefinition("last_post_requests_throttled", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("last_post_video_savings", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("protection_level", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("forwarded_requests_total", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("last_post_forwarded_requests_total", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("network_access_point_id", DataType.INTEGER, "null"),
                new ColumnDefinition("active_network", DataType.INTEGER, "null"),
                new ColumnDefinition("doubletap_winners", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("last_post_doubletap_winners", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("signal_level", DataType.INTEGER, "null"),
                new ColumnDefinition("bond_mode", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("lb_threshold_diff", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("last_post_lb_threshold_diff", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("connections", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("last_post_connections", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("dt_switches", DataType.INTEGER, "not null default(0)"),
                new ColumnDefinition("last_post_dt_switches", DataType.INTEGER, "not null default(0)")
        });
    }

    protected DomainStatisticTableDefinition(String tableName, ColumnDefinition[] columnDefinitions) {
        super(tableName, columnDefinitions);
    }

    @Override
    public String[] getIndexes() {
        return indexStatements;
    }
}
