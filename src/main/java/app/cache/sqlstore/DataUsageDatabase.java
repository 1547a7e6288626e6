/*
 * Defines the data-usage SQL database: its set of tables, its schema version and a chained upgrade
 * that moves an older database file to the current schema. upgrade places every step inside one
 * Transactional that is passed to runInTransaction. Each step is guarded by previousVersion < N,
 * and the steps run in ascending order, so a database at any older version receives each later
 * change in sequence. Databases below version 2 are dropped and rebuilt, and the rest gain
 * columns, indexes or tables. A few steps also rewrite data: resource names are hashed at 3, wifi
 * counts are copied at 35 and request counts are moved at 40. A failed direct execSql call ends
 * the upgrade, while statements sent through executeUpgradeSql are only logged.
 */
package app.cache.sqlstore;

import app.database.api.QueryParams;
import app.database.api.RowContext;
import app.database.api.RowFilter;
import app.client.CursorReader;
import app.client.Transactional;
import app.db.tables.TableDefinition;
import app.db.tables.stats.DailyDomainStatisticTable;
import app.db.tables.stats.LicensesTable;
import app.db.tables.stats.MonthlyStatisticsTable;
import app.db.tables.stats.NetworkAccessPointTable;
import app.db.tables.stats.ProductsTable;
import app.db.tables.stats.ResourceStatisticTable;
import app.db.tables.stats.ResponseHashRequestTable;
import app.db.tables.stats.ResponseHashTable;
import app.db.tables.stats.ServerQuotaTrackingTable;
import app.db.tables.stats.UserStatisticsTable;
import app.db.tables.stats.WifiSessionCountTable;
import usage.stats.CounterState;
import usage.stats.UsageRecord;
import app.preferences.HashUtils;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.common.database.tables.datausage.DomainStatisticTableDefinition;
import com.velledex.common.datausage.Utils;

import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Data usage database
 */
public class DataUsageDatabase extends AbstractSqlDatabaseDefinition {
	/**
	 * This table set is passed to the superclass in the constructor and returned by
	 * getTableDefinitionArray. The version 2 step walks it to drop every table before createTables
	 * rebuilds them. The upgrade path creates a table only where a step does so explicitly, as the
	 * steps for versions 9, 15, 17, 24, 35, 36 and 42 do.
	 */
	public static final TableDefinition[] TABLE_DEFINITIONS = new TableDefinition[] {
			new DomainStatisticTableDefinition(),
			new ResourceStatisticTable(),
			new DailyDomainStatisticTable(),
			new ResponseHashTable(),
			new ResponseHashRequestTable(),
			new UserStatisticsTable(),
			new MonthlyStatisticsTable(),
			new ProductsTable(),
			new LicensesTable(),
			new WifiSessionCountTable(),
			new ServerQuotaTrackingTable(),
			new NetworkAccessPointTable()
	};

	/**
	 * Opens the "DataUsage" store in the file datausage.db at schema version 55. That number
	 * matches the last step in upgrade, previousVersion < 55, so a new schema change needs both a
	 * new step there and a higher number here.
	 */
	public DataUsageDatabase() {
		super("DataUsage", "datausage.db", 55, TABLE_DEFINITIONS);
	}

	/**
	 * Runs one upgrade statement and swallows any SQLException, so the surrounding step goes on. A
	 * message containing "duplicate column" in any letter case, as when the column being added
	 * already exists, is logged as a warning together with the statement. Any other failure,
	 * including one whose message is null, is logged as an error. Because nothing is rethrown, a
	 * failure here never stops the upgrade, unlike a direct rowContext.execSql call inside
	 * upgrade.
	 */
	public static void executeUpgradeSql(final DataUsageDatabase dataUsageDatabase, final RowContext rowContext, final String sql) {
		try {
			rowContext.execSql(sql);
		} catch (SQLException e) {
			// The null check comes first because getMessage may return null. Lowercasing makes the
			// match independent of how the driver capitalises its text.
			if (e.getMessage() != null && e.getMessage().toLowerCase().contains("duplicate column")) {
				LOGGER.warn("{} {}", e.getMessage(), sql);
			} else {
				LOGGER.error("Error executing the following statement: " + sql, e);
			}
		}
	}

	/**
	 * Builds the statement without a column type, and callers append one. Example:
	 * addColumnStatement("licenses", "promo_text_1") + " text null" gives "alter table licenses
	 * add column promo_text_1 text null". Names are concatenated as given, with no quoting.
	 */
	public static String addColumnStatement(final String tableName, final String columnName) {
		return "alter table " + tableName + " add column " + columnName;
	}

	/**
	 * Returns the static TABLE_DEFINITIONS array itself rather than a copy, so a caller that
	 * writes into it changes the table set the class was built with.
	 */
	public static TableDefinition[] getTableDefinitionArray() {
		return TABLE_DEFINITIONS;
	}

	/**
	 * Runs every step whose number is above oldVersion, lowest first. Example: with oldVersion 40
	 * the steps for 41 through 55 run in order, and with oldVersion 55 none run. newVersion is not
	 * read; the steps up to 55 are hard-coded.
	 */
	@Override
	public void upgrade(RowContext rowContext, int oldVersion, int newVersion) throws SQLException {
		// A final copy of the starting version, so the anonymous Transactional below can read it.
		final int previousVersion = oldVersion;
		Transactional runnable;
		runnable = new Transactional() {
			/**
			 * Upgrade steps
			 *
			 * @throws SQLException
			 */
			@Override
			public void run() throws SQLException {
				TableDefinition[] allTableDefinitions;
				// A database older than version 2 is wiped rather than migrated: every known table
				// is dropped and the whole set is recreated.
				if (previousVersion < 2) {
					LOGGER.warn("Applying DB version 2 upgrade");
					// drop and recreate all
					allTableDefinitions = getTableDefinitionArray();
					// "drop table if exists" lets a table that never existed in the old file pass
					// without error. Any other failure is logged and rethrown, which ends the
					// upgrade.
					for (TableDefinition tableDefinition : allTableDefinitions) {
						try {
							rowContext.execSql("drop table if exists " + tableDefinition.getTableName());
						} catch (SQLException e) {
							LOGGER.error(new StringBuilder("Error executing statement: ").append(tableDefinition.toString()).toString(), e);
							throw e;
						}
					}
					// The return below skips every later step, so whatever the inherited
					// createTables builds is the final schema for such a database.
					createTables(rowContext);
					return;
				}
				// Rewrites every resource_statistic row in place, so that resource_name holds a
				// hash of the trimmed, lowercased and normalized name instead of the raw text.
				if (previousVersion < 3) {
					LOGGER.warn("Applying DB version 3 upgrade");
					// The catch below takes Throwable. Any error in this rewrite that reaches it
					// is logged, and the upgrade carries on to version 4 with some rows possibly
					// unconverted.
					try {
						rowContext.queryWithCallback("resource_statistic", new String[] {
								"_id",
								"resource_name"
						}, null, EmptyStringArrays.EMPTY, null, null, null, null, new RowFilter() {
							// replaces each resource name by the hash of its normalized form
							@Override
							public boolean matches(RowContext context, CursorReader cursorReader) throws SQLException {
								// Column positions are looked up by name on each row; the
								// projection lists only _id and resource_name.
								long id = cursorReader.getLong(cursorReader.cursor.getColumnIndex("_id"));
								// The name read here is hashed in the next statement. Example: "
								// Example.COM " is trimmed to "Example.COM", lowercased to
								// "example.com", then passed through HashUtils.normalize and
								// HashUtils.hash. A null resource_name would throw at trim.
								String resourceName = cursorReader.getString(cursorReader.cursor.getColumnIndex("resource_name"));
								// noinspection ConstantConditions
								String hashedResourceName = HashUtils.hash(HashUtils.normalize(resourceName.trim().toLowerCase()));
								// The update sets only resource_name, typed as String, on the row
								// whose _id matches the one just read.
								QueryParams params = new QueryParams();
								params.columnTypes.put("resource_name", String.class);
								params.values.put("resource_name", hashedResourceName);
								int rows = context.update("resource_statistic", params, "_id=?", new String[] { String.valueOf(id) });
								// _id should pick out exactly one row. A count of 0 or of more
								// than 1 is only logged, and the scan continues.
								if (rows != 1) {
									LOGGER.warn("Error updating resource: id=" + id + " resource=" + resourceName);
								}
								// Returns true for every row, whatever the update count was.
								return true;
							}
						}, false);
					} catch (Throwable e) {
						LOGGER.error("Error normalizing resources in resource_statistic", e);
					}
				}
				// From here to version 24 the steps call execSql directly. An SQLException, such
				// as one for a column that already exists, therefore leaves run() and ends the
				// whole upgrade.
				if (previousVersion < 4) {
					LOGGER.warn("Applying DB version 4 upgrade");
					// Existing rows take the default 0, which lets the new column be not null.
					rowContext.execSql("alter table domain_statistic add column bytes_in_from_cache integer not null default(0)"); // 4
				}
				if (previousVersion < 5) {
					LOGGER.warn("Applying DB version 5 upgrade");
					rowContext.execSql("create index idx_domain_statistic_requests_cachable on domain_statistic(requests_cachable)"); // 5
				}
				if (previousVersion < 6) {
					LOGGER.warn("Applying DB version 6 upgrade");
					// connection_type is nullable with no default, so rows already present get
					// NULL rather than 0.
					rowContext.execSql("alter table daily_domain_statistic add column connection_type integer null"); // 6
					rowContext.execSql("create index idx_daily_domain_statistic_connection_type on daily_domain_statistic(connection_type)"); // 6
				}
				if (previousVersion < 7) {
					LOGGER.warn("Applying DB version 7 upgrade");
					// Both columns are nullable without defaults, so rows already in
					// domain_statistic get NULL.
					rowContext.execSql("alter table domain_statistic add column responses_chunked_processed integer null"); // 7
					rowContext.execSql("alter table domain_statistic add column bytes_in_from_network_chunked_processed integer null"); // 7
				}
				if (previousVersion < 8) {
					LOGGER.warn("Applying DB version 8 upgrade");
					// SQLite requires a non-null default when a not-null column is added by alter
					// table, and default(0) supplies it for existing rows.
					rowContext.execSql("alter table domain_statistic add column open_connections_count integer not null default(0)"); // 8
					rowContext.execSql("alter table domain_statistic add column open_connections_duration integer not null default(0)"); // 8
				}
				if (previousVersion < 9) {
					LOGGER.warn("Applying DB version 9 upgrade");
					// Creates two whole tables from their definitions. toString() yields each
					// create statement, and getIndexes() yields the index statements, which may be
					// null when a table has none.
					TableDefinition[] tableDefinitions = new TableDefinition[2];
					tableDefinitions[0] = new ResponseHashTable();
					tableDefinitions[1] = new ResponseHashRequestTable();
					for (TableDefinition tableDefinition : tableDefinitions) {
						rowContext.execSql(tableDefinition.toString());
						if (tableDefinition.getIndexes() != null) {
							for (String index : tableDefinition.getIndexes()) {
								rowContext.execSql(index);
							}
						}
					}
				}
				if (previousVersion < 10) {
					LOGGER.warn("Applying DB version 10 upgrade");
					// Adds fifteen columns to domain_statistic: create_date, update_date and
					// post_to_mmc_date, plus twelve last_post_ columns that mirror the byte,
					// request, chunked and open-connection counters. All of them start at 0 in
					// existing rows.
					rowContext.execSql("alter table " + "domain_statistic" + " add column " + "create_date" + " integer not null default(0)"); // 10
					rowContext.execSql("alter table " + "domain_statistic" + " add column " + "update_date" + " integer not null default(0)"); // 10
					rowContext.execSql("alter table " + "domain_statistic" + " add column " + "post_to_mmc_date" + " integer not null default(0)"); // 10
					rowContext.execSql("alter table " + "domain_statistic" + " add column " + "last_post_bytes_in_total" + " integer not null default(0)"); // 10
					rowContext.execSql("alter table " + "domain_statistic" + " add column " + "last_post_bytes_in_cachable" + " integer not null default(0)"); // 10
					rowContext.execSql("alter table " + "domain_statistic" + " add column " + "last_post_bytes_out_total" + " integer not null default(0)"); // 10
					rowContext.execSql("alter table " + "domain_statistic" + " add column " + "last_post_bytes_out_cachable" + " integer not null default(0)"); // 10
					rowContext.execSql("alter table " + "domain_statistic" + " add column " + "last_post_bytes_out_from_cache" + " integer not null default(0)"); // 10
					rowContext.execSql("alter table " + "domain_statistic" + " add column " + "last_post_bytes_in_from_cache" + " integer not null default(0)"); // 10
					rowContext.execSql("alter table " + "domain_statistic" + " add column " + "last_post_requests_total" + " integer not null default(0)"); // 10
					rowContext.execSql("alter table " + "domain_statistic" + " add column " + "last_post_requests_cachable" + " integer not null default(0)"); // 10
					rowContext.execSql("alter table " + "domain_statistic" + " add column " + "last_post_responses_chunked_processed" + " integer not null default(0)"); // 10
					rowContext.execSql("alter table " + "domain_statistic" + " add column " + "last_post_bytes_in_from_network_chunked_processed" + " integer not null default(0)"); // 10
					rowContext.execSql("alter table " + "domain_statistic" + " add column " + "last_post_open_connections_count" + " integer not null default(0)"); // 10
					rowContext.execSql("alter table " + "domain_statistic" + " add column " + "last_post_open_connections_duration" + " integer not null default(0)"); // 10
					// The update_date index is created in the same step, after the alter that adds
					// its column, because it would fail if run first.
					rowContext.execSql("create index idx_domain_statistic_update_date on domain_statistic(update_date)");
				}
				if (previousVersion < 11) {
					LOGGER.warn("Applying DB version 11 upgrade");
					// Existing rows get the empty-string default, which lets the new text column
					// be not null.
					rowContext.execSql("alter table domain_statistic add column connection_sub_type text NOT NULL DEFAULT \"\"");
				}
				if (previousVersion < 12) {
					LOGGER.warn("Applying DB version 12 upgrade");
					// The type is text with no not-null constraint or default, so existing rows
					// hold NULL.
					rowContext.execSql("alter table " + "domain_statistic" + " add column " + "stat_source_name" + " text ");
				}
				if (previousVersion < 13) {
					LOGGER.warn("Applying DB version 13 upgrade");
					// Each new counter gets a last_post_ partner in the same step, following the
					// pairing used at version 10.
					rowContext.execSql("alter table " + "domain_statistic" + " add column " + "requests_served_from_cache" + " integer not null default(0)");
					rowContext.execSql("alter table " + "domain_statistic" + " add column " + "last_post_requests_served_from_cache" + " integer not null default(0)");
				}
				if (previousVersion < 14) {
					LOGGER.warn("Applying DB version 14 upgrade");
					rowContext.execSql("alter table " + "domain_statistic" + " add column " + "is_domain_cached" + " integer not null default(0)");
				}
				if (previousVersion < 15) {
					LOGGER.warn("Applying DB version 15 upgrade");
					// Creates user_statistics from its definition, then its indexes from the
					// static UserStatisticsTable.indexStatements. That array is iterated without a
					// null check, so it must not be null here.
					String createTableSql = new UserStatisticsTable().toString();
					rowContext.execSql(createTableSql);

					for (String indexSql : UserStatisticsTable.indexStatements) {
						rowContext.execSql(indexSql);
					}
				}
				if (previousVersion < 16) {
					LOGGER.warn("Applying DB version 16 upgrade");
					// operating_mode starts as 'PROXY' in existing rows, and the four duration
					// columns start at 0, each base value again paired with a last_post_ one.
					rowContext.execSql("alter table " + "domain_statistic" + " add column " + "operating_mode" + " text not null default('PROXY')");
					rowContext.execSql("alter table " + "domain_statistic" + " add column " + "duration_millis" + " integer not null default(0)");
					rowContext.execSql("alter table " + "domain_statistic" + " add column " + "duration_millis_from_cache" + " integer not null default(0)");
					rowContext.execSql("alter table " + "domain_statistic" + " add column " + "last_post_duration_millis" + " integer not null default(0)");
					rowContext.execSql("alter table " + "domain_statistic" + " add column " + "last_post_duration_millis_from_cache" + " integer not null default(0)");
				}
				if (previousVersion < 17) {
					LOGGER.warn("Applying DB version 17 upgrade");
					// Only the create statement runs here; this step issues no index statements
					// for monthly_statistics.
					String createTableSql = new MonthlyStatisticsTable().toString();
					rowContext.execSql(createTableSql);
				}
				if (previousVersion < 18) {
					LOGGER.warn("Applying DB version 18 upgrade");

					// domain statistic:
					rowContext.execSql("alter table " + "domain_statistic" + " add column " + "original_content_length_from_network" + " integer not null default(0)");
					// The four compression columns in domain_statistic get last_post_ partners.
					// user_statistics and monthly_statistics receive only the two content-length
					// columns, not the request counters.
					rowContext.execSql("alter table " + "domain_statistic" + " add column " + "compressed_content_length_from_network" + " integer not null default(0)");
					rowContext.execSql("alter table " + "domain_statistic" + " add column " + "compressed_requests_total" + " integer not null default(0)");
					rowContext.execSql("alter table " + "domain_statistic" + " add column " + "compressed_requests_larger_than_original" + " integer not null default(0)");

					rowContext.execSql("alter table " + "domain_statistic" + " add column " + "last_post_original_content_length_from_network" + " integer not null default(0)");
					rowContext.execSql("alter table " + "domain_statistic" + " add column " + "last_post_compressed_content_length_from_network" + " integer not null default(0)");
					rowContext.execSql("alter table " + "domain_statistic" + " add column " + "last_post_compressed_requests_total" + " integer not null default(0)");
					rowContext.execSql("alter table " + "domain_statistic" + " add column " + "last_post_compressed_requests_larger_than_original" + " integer not null default(0)");

					// user data aggregation
					rowContext.execSql("alter table " + "user_statistics" + " add column " + "original_content_length_from_network" + " integer not null default(0)");
					rowContext.execSql("alter table " + "user_statistics" + " add column " + "compressed_content_length_from_network" + " integer not null default(0)");

					// monthly aggregation
					rowContext.execSql("alter table " + "monthly_statistics" + " add column " + "original_content_length_from_network" + " integer not null default(0)");
					rowContext.execSql("alter table " + "monthly_statistics" + " add column " + "compressed_content_length_from_network" + " integer not null default(0)");
				}
				if (previousVersion < 19) {
					LOGGER.warn("Applying DB version 19 upgrade");
					// columnType is shared by the eight alters below, and each concatenation
					// relies on its leading space to separate the column name from its type.
					String columnType = " integer not null default(0)";
					// user data aggregation
					rowContext.execSql("alter table " + "user_statistics" + " add column " + "bytes_in_encrypted" + columnType);
					rowContext.execSql("alter table " + "user_statistics" + " add column " + "bytes_out_encrypted" + columnType);
					rowContext.execSql("alter table " + "user_statistics" + " add column " + "bytes_in_non_encrypted" + columnType);
					rowContext.execSql("alter table " + "user_statistics" + " add column " + "bytes_out_non_encrypted" + columnType);

					// monthly aggregation
					rowContext.execSql("alter table " + "monthly_statistics" + " add column " + "bytes_in_encrypted" + columnType);
					rowContext.execSql("alter table " + "monthly_statistics" + " add column " + "bytes_out_encrypted" + columnType);
					rowContext.execSql("alter table " + "monthly_statistics" + " add column " + "bytes_in_non_encrypted" + columnType);
					rowContext.execSql("alter table " + "monthly_statistics" + " add column " + "bytes_out_non_encrypted" + columnType);
				}
				if (previousVersion < 20) {
					// Only domain_statistic gets optimization_level here; the two aggregate tables
					// get theirs at version 21.
					LOGGER.warn("Applying DB version 20 upgrade");
					String columnType = " integer not null default(0)";

					// domain statistic:
					rowContext.execSql("alter table " + "domain_statistic" + " add column " + "optimization_level" + columnType);
				}
				if (previousVersion < 21) {
					LOGGER.warn("Applying DB version 21 upgrade");
					// Two type suffixes are used: the integer columns default to 0, and
					// server_region_host, a text column, defaults to an empty string.
					String columnType = " integer not null default(0)";
					String stringColumnType = " text not null default('')";

					// user data aggregation
					rowContext.execSql("alter table " + "user_statistics" + " add column " + "optimization_level" + columnType);
					rowContext.execSql("alter table " + "user_statistics" + " add column " + "server_region_host" + stringColumnType);
					rowContext.execSql("alter table " + "user_statistics" + " add column " + "server_region_port" + columnType);

					// monthly aggregation
					rowContext.execSql("alter table " + "monthly_statistics" + " add column " + "optimization_level" + columnType);
					rowContext.execSql("alter table " + "monthly_statistics" + " add column " + "server_region_host" + stringColumnType);
					rowContext.execSql("alter table " + "monthly_statistics" + " add column " + "server_region_port" + columnType);
				}
				if (previousVersion < 22) {
					LOGGER.warn("Applying DB version 22 upgrade");

					// domain statistic:
					rowContext.execSql("alter table " + "domain_statistic" + " add column " + "server_region_host" + " text not null default('')");
					// domain_statistic gets server_region_host and server_region_port here, with
					// the same types and defaults the aggregate tables received at version 21.
					rowContext.execSql("alter table " + "domain_statistic" + " add column " + "server_region_port" + " integer not null default(0)");
				}
				if (previousVersion < 23) {
					LOGGER.warn("Applying DB version 23 upgrade");
					// Eight columns: the four encrypted and non-encrypted byte counters, plus a
					// last_post_ partner for each.
					String columnType = " integer not null default(0)";

					// domain statistic:
					rowContext.execSql("alter table " + "domain_statistic" + " add column " + "bytes_out_encrypted" + columnType);
					rowContext.execSql("alter table " + "domain_statistic" + " add column " + "bytes_in_encrypted" + columnType);
					rowContext.execSql("alter table " + "domain_statistic" + " add column " + "bytes_out_non_encrypted" + columnType);
					rowContext.execSql("alter table " + "domain_statistic" + " add column " + "bytes_in_non_encrypted" + columnType);

					// post
					rowContext.execSql("alter table " + "domain_statistic" + " add column " + "last_post_bytes_out_encrypted" + columnType);
					rowContext.execSql("alter table " + "domain_statistic" + " add column " + "last_post_bytes_in_encrypted" + columnType);
					rowContext.execSql("alter table " + "domain_statistic" + " add column " + "last_post_bytes_out_non_encrypted" + columnType);
					rowContext.execSql("alter table " + "domain_statistic" + " add column " + "last_post_bytes_in_non_encrypted" + columnType);
				}
				if (previousVersion < 24) {
					LOGGER.warn("Applying DB version 24 upgrade");

					// Both create statements are built first, but products is created and indexed
					// before the licenses statement runs. A null index list is skipped for either
					// table.
					ProductsTable productTable = new ProductsTable();
					LicensesTable licenseTable = new LicensesTable();
					final String licenseCreateStmt = licenseTable.toString();
					final String productCreateStmt = productTable.toString();
					rowContext.execSql(productCreateStmt);
					if (productTable.getIndexes() != null) {
						for (String index : productTable.getIndexes()) {
							rowContext.execSql(index);
						}
					}
					rowContext.execSql(licenseCreateStmt);
					if (licenseTable.getIndexes() != null) {
						for (String index : licenseTable.getIndexes()) {
							rowContext.execSql(index);
						}
					}
				}
				if (previousVersion < 25) {
					LOGGER.warn("Applying DB version 25 upgrade");
					// From here on, most column additions go through executeUpgradeSql. A column
					// that already exists is then logged as a warning and skipped instead of
					// ending the upgrade.
					String sql = "alter table "
							+ "licenses"
							+ " add column "
							+ "available_for_purchase"
							+ " integer not null default(0)";
					executeUpgradeSql(DataUsageDatabase.this, rowContext, sql);
				}
				if (previousVersion < 26) {
					LOGGER.warn("Applying DB version 26 upgrade");
					String sql = "alter table "
							+ "domain_statistic"
							+ " add column "
							+ "requests_throttled"
							+ " integer not null default(0)";
					// Eight columns across three tables. sql is reassigned before each call and
					// each call stands alone, so one failed statement does not stop the others.
					executeUpgradeSql(DataUsageDatabase.this, rowContext, sql);
					sql = "alter table "
							+ "domain_statistic"
							+ " add column "
							+ "video_savings"
							+ " integer not null default(0)";
					executeUpgradeSql(DataUsageDatabase.this, rowContext, sql);
					sql = "alter table "
							+ "domain_statistic"
							+ " add column "
							+ "last_post_requests_throttled"
							+ " integer not null default(0)";
					executeUpgradeSql(DataUsageDatabase.this, rowContext, sql);
					sql = "alter table "
							+ "domain_statistic"
							+ " add column "
							+ "last_post_video_savings"
							+ " integer not null default(0)";
					executeUpgradeSql(DataUsageDatabase.this, rowContext, sql);
					sql = "alter table "
							+ "user_statistics"
							+ " add column "
							+ "requests_throttled"
							+ " integer not null default(0)";
					executeUpgradeSql(DataUsageDatabase.this, rowContext, sql);
					sql = "alter table "
							+ "user_statistics"
							+ " add column "
							+ "video_savings"
							+ " integer not null default(0)";
					executeUpgradeSql(DataUsageDatabase.this, rowContext, sql);
					sql = "alter table "
							+ "monthly_statistics"
							+ " add column "
							+ "requests_throttled"
							+ " integer not null default(0)";
					executeUpgradeSql(DataUsageDatabase.this, rowContext, sql);
					sql = "alter table "
							+ "monthly_statistics"
							+ " add column "
							+ "video_savings"
							+ " integer not null default(0)";
					executeUpgradeSql(DataUsageDatabase.this, rowContext, sql);
				}
				if (previousVersion < 27) {
					LOGGER.warn("Applying DB version 27 upgrade");
					String sql = "alter table "
						+ "domain_statistic"
						+ " add column "
						+ "video_throttle_rate"
						+ " integer null";
					// video_throttle_rate is nullable without a default in all three tables, so
					// existing rows hold NULL.
					executeUpgradeSql(DataUsageDatabase.this, rowContext, sql);
					sql = "alter table "
						+ "user_statistics"
						+ " add column "
						+ "video_throttle_rate"
						+ " integer null";
					executeUpgradeSql(DataUsageDatabase.this, rowContext, sql);
					sql = "alter table "
						+ "monthly_statistics"
						+ " add column "
						+ "video_throttle_rate"
						+ " integer null";
					executeUpgradeSql(DataUsageDatabase.this, rowContext, sql);
				}
				if (previousVersion < 28) {
					LOGGER.warn("Applying DB version 28 upgrade");
					String sql = "alter table "
							+ "products"
							+ " add column "
							+ "product_billing"
							+ " text not null default 'GOOGLE_PLAY_STORE'";
					// Existing product rows get the quoted text default as their product_billing
					// value.
					executeUpgradeSql(DataUsageDatabase.this, rowContext, sql);
				}
				if (previousVersion < 29) {
					LOGGER.warn("Applying DB version 29 upgrade");
					String sql = "alter table "
							+ "monthly_statistics"
							+ " add column "
							+ "connection_type"
							+ " integer null";
					executeUpgradeSql(DataUsageDatabase.this, rowContext, sql);
				}
				if (previousVersion < 30) {
					LOGGER.warn("Applying DB version 30 upgrade");
					String columnType = " integer not null default (0)";
					// The same protection_level column is added to all three statistics tables,
					// built with addColumnStatement plus the shared type suffix.
					executeUpgradeSql(DataUsageDatabase.this, rowContext, addColumnStatement("domain_statistic", "protection_level") + columnType);
					executeUpgradeSql(DataUsageDatabase.this, rowContext, addColumnStatement("user_statistics", "protection_level") + columnType);
					executeUpgradeSql(DataUsageDatabase.this, rowContext, addColumnStatement("monthly_statistics", "protection_level") + columnType);
				}
				if (previousVersion < 31) {
					LOGGER.warn("Applying DB version 31 upgrade");
					executeUpgradeSql(DataUsageDatabase.this, rowContext, addColumnStatement("user_statistics", "requests_total") + " integer not null default (0)");
					executeUpgradeSql(DataUsageDatabase.this, rowContext, addColumnStatement("monthly_statistics", "requests_total") + " integer not null default (0)");
				}
				if (previousVersion < 32) {
					LOGGER.warn("Applying DB version 32 upgrade");
					String sql = "alter table "
							+ "licenses"
							+ " add column "
							+ "boku_service_id"
							+ " text null";
					executeUpgradeSql(DataUsageDatabase.this, rowContext, sql);
				}
				if (previousVersion < 33) {
					LOGGER.warn("Applying DB version 33 upgrade");
					// Reads product_billing from the first products row through
					// ProductDao.ProductMapper. The null check below covers the case where no
					// product row is returned.
					final ProductForClient productForClient = rowContext.queryFirst("SELECT product_billing FROM products", new String[] {}, new ProductDao.ProductMapper(), true);
					// The type starts as " text not null". When a product row exists, the
					// toString() of its billing method is appended unquoted after " default ".
					// Otherwise the column is added without any default.
					final StringBuilder sb = new StringBuilder(" text not null");
					if (productForClient != null) {
						sb.append(new StringBuilder(" default ").append(productForClient.getProductBillingMethod().toString()).toString());
					}
					executeUpgradeSql(DataUsageDatabase.this, rowContext, addColumnStatement("licenses", "product_billing") + sb);
				}
				if (previousVersion < 34) {
					LOGGER.warn("Applying DB version 34 upgrade");
					// Adds secured and unsecured wifi session counters to both aggregate tables.
					// The next step reads the user_statistics pair back to fill
					// wifi_session_count.
					String columnType = " integer not null default (0)";
					executeUpgradeSql(DataUsageDatabase.this, rowContext, addColumnStatement("user_statistics", "secured_wifi_session_count") + columnType);
					executeUpgradeSql(DataUsageDatabase.this, rowContext, addColumnStatement("monthly_statistics", "secured_wifi_session_count") + columnType);
					executeUpgradeSql(DataUsageDatabase.this, rowContext, addColumnStatement("user_statistics", "unsecured_wifi_session_count") + columnType);
					executeUpgradeSql(DataUsageDatabase.this, rowContext, addColumnStatement("monthly_statistics", "unsecured_wifi_session_count") + columnType);
				}
				// Version 35
				if (previousVersion < 35) {
					LOGGER.warn("Applying DB version 35 upgrade");
					// Creates wifi_session_count and its indexes with direct execSql, so a failure
					// here ends the upgrade before the data copy runs.
					String createTableSql = new WifiSessionCountTable().toString();
					rowContext.execSql(createTableSql);

					for (String indexSql : WifiSessionCountTable.indexStatements) {
						rowContext.execSql(indexSql);
					}

					// now migrate data
					String querySql = new StringBuilder("SELECT * FROM ").append("user_statistics")
							.append(" WHERE ").append("create_date").append(">=")
							.append(Utils.adjustedTimeMillis(new Date(), -1, null, null, null, null, null, null))
							.append(" ORDER BY ").append("create_date").append(" ASC").toString();

					// The query above selects the user_statistics rows whose create_date is at or
					// after a cut-off, sorted ascending by create_date. The cut-off is computed by
					// Utils.adjustedTimeMillis from the current time with an offset of -1. It is
					// embedded in the SQL text as a number, so queryList gets no bind arguments.
					try {
						// Keyed by String.valueOf(getDate()), with one entry per distinct date.
						// The LinkedHashMap keeps the order in which dates first appear in the
						// ascending result, and rows are inserted in that order.
						Map<String, CounterState> mapBySsid = new LinkedHashMap<String, CounterState>();
						List<UsageRecord> usageRecords = rowContext.queryList(querySql, null, new UserStatisticsDao.StatisticsRowMapper(),
								false);
						for (UsageRecord usageRecord : usageRecords) {
							// Records sharing a date are summed. Example: two records for one
							// date, with unsecured/secured counts 2/3 and 1/4, give one
							// CounterState with count 3 and total 7.
							final CounterState instance = mapBySsid.get(String.valueOf(usageRecord.getDate()));
							if (instance == null) {
								// The first record for a date starts a CounterState named
								// "unknown": count holds unsecured sessions, total holds secured
								// sessions and limit holds the date. The long counts are cast to
								// int, so values above Integer.MAX_VALUE wrap.
								final CounterState counterState = new CounterState();
								counterState.setName("unknown");
								counterState.setCount((int) usageRecord.getUnsecuredCount());
								counterState.setTotal((int) usageRecord.getSecuredCount());
								counterState.setLimit(usageRecord.getDate());
								mapBySsid.put(String.valueOf(usageRecord.getDate()), counterState);
								// continue keeps the first record's counts from being added a
								// second time below.
								continue;
							}
							instance.addCount((int) usageRecord.getUnsecuredCount());
							instance.addTotal((int) usageRecord.getSecuredCount());
						}

						// Writes one wifi_session_count row per date. The map key is stored as
						// date, count as unsecured_count and total as secured_count, and the name,
						// always "unknown", is stored as ssid.
						for (String ssid : mapBySsid.keySet()) {
							final CounterState instance = mapBySsid.get(ssid);
							final QueryParams params = new QueryParams();
							params.addString("date", ssid);
							params.addInteger("unsecured_count", instance.getCount());
							params.addInteger("secured_count", instance.getTotal());
							params.addString("ssid", instance.getName());
							rowContext.insert("wifi_session_count", params);
						}
					} catch (SQLException e) {
						// An SQLException during the read or during any insert is only logged, and
						// the upgrade moves on. The new table stays and may be partly filled. Only
						// SQLException is caught, so any other exception leaves run().
						LOGGER.error("error inserting secure/unsecure wifi session values from" + "user_statistics" +
								" into." + "wifi_session_count", e);
					}
				}

				// Version 36
				if (previousVersion < 36) {
					LOGGER.warn("Applying DB version 36 upgrade");
					// Uses the inherited createTable helper instead of issuing the create and
					// index statements by hand, as earlier steps do.
					createTable(rowContext, new ServerQuotaTrackingTable());
				}

				// Version 38
				if (previousVersion < 38) {
					LOGGER.warn("Applying DB version 38 upgrade");
					String columnType = " integer not null default (0)";
					executeUpgradeSql(DataUsageDatabase.this, rowContext, addColumnStatement("domain_statistic", "attempt_post_to_mmc_date") + columnType);
				}

                // Version 39
                if (previousVersion < 39) {
                    LOGGER.warn("Applying DB version 39 upgrade");
                    // Two licenses columns, both nullable without defaults.
                    executeUpgradeSql(DataUsageDatabase.this, rowContext, addColumnStatement("licenses", "promo_text_1") + " text null");
                    executeUpgradeSql(DataUsageDatabase.this, rowContext, addColumnStatement("licenses", "display_sequence") + " integer null");
                }

				// Version 40
				if (previousVersion < 40) {
					LOGGER.warn("Applying DB version 40 upgrade");
					// The two forwarded columns must exist before the updates below copy into
					// them. The adds go through executeUpgradeSql, but the updates use execSql, so
					// a failed update ends the upgrade.
					executeUpgradeSql(DataUsageDatabase.this, rowContext, addColumnStatement("domain_statistic",
							"forwarded_requests_total") + " integer default 0 not null");
					executeUpgradeSql(DataUsageDatabase.this, rowContext, addColumnStatement("domain_statistic",
							"last_post_forwarded_requests_total") + " integer default 0 not null");
					// Moves the compressed request counts into the forwarded columns, then zeroes
					// the sources; none of the four updates has a where clause, so each applies to
					// every row. The copies must run before the zeroing, or forwarded would also
					// read 0. Example: a row with compressed_requests_total 12 and
					// last_post_compressed_requests_total 5 ends with forwarded values 12 and 5
					// and both compressed columns at 0.
					rowContext.execSql("update " + "domain_statistic" + " set "
							+ "forwarded_requests_total" + "="
							+ "compressed_requests_total");
					rowContext.execSql("update " + "domain_statistic" + " set "
							+ "last_post_forwarded_requests_total" + "="
							+ "last_post_compressed_requests_total");
					rowContext.execSql("update " + "domain_statistic" + " set "
							+ "compressed_requests_total" + "=0");
					rowContext.execSql("update " + "domain_statistic" + " set "
							+ "last_post_compressed_requests_total" + "=0");
				}

				// Version 41
				if (previousVersion < 41) {
					LOGGER.warn("Applying DB version 41 upgrade");
					String sql = "alter table " + "wifi_session_count" + " add column " + "posted_to_mmc" + " integer default 0 not null";
					// These two columns are added with plain execSql rather than
					// executeUpgradeSql, so one that already exists ends the upgrade.
					rowContext.execSql(sql);
					sql = "alter table " + "wifi_session_count" + " add column " + "attempt_post_to_mmc_date" + " integer default 0 not null";
					rowContext.execSql(sql);
				}

				if (previousVersion < 42) {
					LOGGER.warn("Applying DB version 42 upgrade");
					// Creates the network access point table and its indexes, skipping the indexes
					// when the list is null. It then adds network_access_point_id to
					// domain_statistic, starting at 0 in existing rows.
					final NetworkAccessPointTable networkAccessPointTable = new NetworkAccessPointTable();
					final String accessPointCreateStmt = networkAccessPointTable.toString();
					rowContext.execSql(accessPointCreateStmt);
					if (networkAccessPointTable.getIndexes() != null) {
						for (String index : networkAccessPointTable.getIndexes()) {
							rowContext.execSql(index);
						}
					}
					String sql = addColumnStatement("domain_statistic",
							"network_access_point_id");
					executeUpgradeSql(DataUsageDatabase.this, rowContext, sql + " integer not null default (0)");
				}
				if (previousVersion < 43) {
					LOGGER.warn("Applying DB version 43 upgrade");
					String sql = addColumnStatement("domain_statistic",
							"doubletapped_connections");
					executeUpgradeSql(DataUsageDatabase.this, rowContext, sql + " integer not null default (0)");
				}
				if (previousVersion < 44) {
					LOGGER.warn("Applying DB version 44 upgrade");
					String sql = addColumnStatement("domain_statistic",
							"last_post_doubletapped_connections");
					executeUpgradeSql(DataUsageDatabase.this, rowContext, sql + " integer not null default (0)");
				}

				if (previousVersion < 45) {
					LOGGER.warn("Applying DB version 45 upgrade");
					// These three wifi_session_count columns are added again at version 55. If
					// they already exist, executeUpgradeSql logs the duplicate as a warning there.
					String columnType = " integer not null default (0)";
					executeUpgradeSql(DataUsageDatabase.this, rowContext, addColumnStatement("wifi_session_count", "protected_boosted_count") + columnType);
					executeUpgradeSql(DataUsageDatabase.this, rowContext, addColumnStatement("wifi_session_count", "unprotected_boosted_count") + columnType);
					executeUpgradeSql(DataUsageDatabase.this, rowContext, addColumnStatement("wifi_session_count", "boosted_session_state") + columnType);
				}

				if (previousVersion < 46) {
					LOGGER.warn("Applying DB version 46 upgrade");
					// Six additions, two columns for each of the three statistics tables. The same
					// six appear again at version 55.
					String columnType = " integer not null default (0)";
					executeUpgradeSql(DataUsageDatabase.this, rowContext, addColumnStatement("domain_statistic", "active_network") + columnType);
					executeUpgradeSql(DataUsageDatabase.this, rowContext, addColumnStatement("domain_statistic", "doubletap_winners") + columnType);
					executeUpgradeSql(DataUsageDatabase.this, rowContext, addColumnStatement("user_statistics", "active_network") + columnType);
					executeUpgradeSql(DataUsageDatabase.this, rowContext, addColumnStatement("user_statistics", "doubletap_winners") + columnType);
					executeUpgradeSql(DataUsageDatabase.this, rowContext, addColumnStatement("monthly_statistics", "active_network") + columnType);
					executeUpgradeSql(DataUsageDatabase.this, rowContext, addColumnStatement("monthly_statistics", "doubletap_winners") + columnType);
				}

				if (previousVersion < 47) {
					LOGGER.warn("Applying DB version 47 upgrade");
					String sql = addColumnStatement("domain_statistic",
							"last_post_doubletap_winners");
					executeUpgradeSql(DataUsageDatabase.this, rowContext, sql + " integer not null default (0)");
				}

				if (previousVersion < 48) {
					LOGGER.warn("Applying DB version 48 upgrade");
					String sql = addColumnStatement("domain_statistic",
							"signal_level");
					executeUpgradeSql(DataUsageDatabase.this, rowContext, sql + " integer not null default (0)");
				}

				if (previousVersion < 49) {
					LOGGER.warn("Applying DB version 49 upgrade");
					String columnType = " integer not null default (0)";
					executeUpgradeSql(DataUsageDatabase.this, rowContext, addColumnStatement("domain_statistic", "bond_mode") + columnType);
					executeUpgradeSql(DataUsageDatabase.this, rowContext, addColumnStatement("domain_statistic", "lb_threshold_diff") + columnType);
					executeUpgradeSql(DataUsageDatabase.this, rowContext, addColumnStatement("domain_statistic", "last_post_lb_threshold_diff") + columnType);
					executeUpgradeSql(DataUsageDatabase.this, rowContext, addColumnStatement("domain_statistic", "connections") + columnType);
					executeUpgradeSql(DataUsageDatabase.this, rowContext, addColumnStatement("domain_statistic", "last_post_connections") + columnType);
					executeUpgradeSql(DataUsageDatabase.this, rowContext, addColumnStatement("domain_statistic", "dt_switches") + columnType);
					executeUpgradeSql(DataUsageDatabase.this, rowContext, addColumnStatement("domain_statistic", "last_post_dt_switches") + columnType);
				}

				if (previousVersion < 50) {
					LOGGER.warn("Applying DB version 50 upgrade");

					String columnType = " integer not null default (0)";
					executeUpgradeSql(DataUsageDatabase.this, rowContext,
							addColumnStatement("licenses", "provider_enabled") + " integer null");
					// doubletapped_connections is also added at version 43. For a database that
					// passed that step, this repeat gives a duplicate-column message, which
					// executeUpgradeSql logs as a warning.
					executeUpgradeSql(DataUsageDatabase.this, rowContext,
							addColumnStatement("domain_statistic", "doubletapped_connections") + columnType);
				}
				if (previousVersion < 51) {
					LOGGER.warn("Applying DB version 51 upgrade");

					executeUpgradeSql(DataUsageDatabase.this, rowContext,
							"alter table " + "licenses" + " add column " + "trial_period_ms" + " integer null");
				}

				if (previousVersion < 52) {
					LOGGER.warn("Applying DB version 52 upgrade");

					executeUpgradeSql(DataUsageDatabase.this, rowContext,
							"alter table " + "licenses" + " add column " + "mmc_purchase_report" + " integer null");
				}

                if (previousVersion < 53) {
                    LOGGER.warn("Applying DB version 53 upgrade");

                    executeUpgradeSql(DataUsageDatabase.this, rowContext,
                            "alter table " + "licenses" + " add column " + "last_provider_expiration" + " integer null");
                }

				if (previousVersion < 54) {
					LOGGER.warn("Applying DB version 54 upgrade");

					// The concatenation yields "create index
					// idx_domain_statistic_bytes_in_from_cache on
					// domain_statistic(bytes_in_from_cache)". It runs through execSql, so an
					// existing index of that name ends the upgrade.
					rowContext.execSql("create index idx_"
							+ "domain_statistic"
							+ "_"
							+ "bytes_in_from_cache"
							+ " on "
							+ "domain_statistic"
							+ "(" + "bytes_in_from_cache" + ")");

				}

                if (previousVersion < 55) {
                    LOGGER.warn("Applying DB version 55 upgrade");
                    String columnType = " integer not null default (0)";
                    // Re-adds ten columns first introduced at versions 44 to 46. Any that already
                    // exist produce a duplicate-column warning from executeUpgradeSql, and the
                    // rest are added, so the database reaches version 55 with all of them
                    // whichever earlier adds succeeded.
                    executeUpgradeSql(DataUsageDatabase.this, rowContext, addColumnStatement("domain_statistic", "last_post_doubletapped_connections") + columnType);
                    executeUpgradeSql(DataUsageDatabase.this, rowContext, addColumnStatement("domain_statistic", "active_network") + columnType);
                    executeUpgradeSql(DataUsageDatabase.this, rowContext, addColumnStatement("domain_statistic", "doubletap_winners") + columnType);
                    executeUpgradeSql(DataUsageDatabase.this, rowContext, addColumnStatement("user_statistics", "active_network") + columnType);
                    executeUpgradeSql(DataUsageDatabase.this, rowContext, addColumnStatement("user_statistics", "doubletap_winners") + columnType);
                    executeUpgradeSql(DataUsageDatabase.this, rowContext, addColumnStatement("monthly_statistics", "active_network") + columnType);
                    executeUpgradeSql(DataUsageDatabase.this, rowContext, addColumnStatement("monthly_statistics", "doubletap_winners") + columnType);
                    executeUpgradeSql(DataUsageDatabase.this, rowContext, addColumnStatement("wifi_session_count", "protected_boosted_count") + columnType);
                    executeUpgradeSql(DataUsageDatabase.this, rowContext, addColumnStatement("wifi_session_count", "unprotected_boosted_count") + columnType);
                    executeUpgradeSql(DataUsageDatabase.this, rowContext, addColumnStatement("wifi_session_count", "boosted_session_state") + columnType);
                }

			}
		};
		// Nothing above has run yet: every step lives in the Transactional built above and
		// executes only within this single runInTransaction call.
		rowContext.runInTransaction(runnable);
	}
}
