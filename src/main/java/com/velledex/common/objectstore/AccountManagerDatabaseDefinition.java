/*
 * Describes the SQLite-style account store as one database holding a single "account" table, and
 * hands the name, file, version and table list to the base definition. The nested table class
 * builds its columns from COLUMN_DEFINITIONS, so the column constants, the column list and the
 * table stay tied together. Version 1 has no upgrade steps.
 */
package com.velledex.common.objectstore;

import com.velledex.common.database.tables.ColumnDefinition;

import app.cache.sqlstore.AbstractSqlDatabaseDefinition;
import app.database.api.RowContext;
import app.db.tables.TableDefinition;

import java.sql.SQLException;

public class AccountManagerDatabaseDefinition extends AbstractSqlDatabaseDefinition {
	public static final int VERSION = 1;
	public static final String DATABASE_NAME = "account";
	public static final String FILE_NAME = "melvinorDb.db";
	public static final String TABLE_NAME = "account";
	public static final String COLUMN_OID = "oid";
	public static final String COLUMN_URL = "url";
	public static final String COLUMN_CACHE_MAX = "cache_max";
	public static final String COLUMN_ENABLED = "enabled";
	public static final String COLUMN_UID = "uid";
	public static final String COLUMN_APP_TYPE = "app_type";
	public static final String COLUMN_APP_TYPE_FORCE = "app_type_force";
	public static final String COLUMN_SITE_CONFIG_OID = "site_config_oid";
	public static final String COLUMN_SERVER_OID = "server_oid";
	public static final String COLUMN_CACHE_SIZE = "cache_size";
	public static final String COLUMN_MMC_CONFIRMED = "mmc_confirmed";
	public static final String COLUMN_SITE_CONFIG_URL = "site_config_url";
	public static final String COLUMN_IS_URL_REGEX = "is_url_regex";
	public static final String COLUMN_ACCOUNT_TEMPLATE = "is_template";
	public static final String COLUMN_ACCOUNT_TEMPLATE_UID = "template_uid";

	/**
	 * Built once when the class loads and shared by every instance. Each entry creates its own
	 * column array through COLUMN_DEFINITIONS.
	 */
	private static final TableDefinition[] TABLES = { new AccountTableDefinition() };

	public static class AccountTableDefinition extends TableDefinition {
		public AccountTableDefinition() {
			super(TABLE_NAME, COLUMN_DEFINITIONS());
		}
	}

	public AccountManagerDatabaseDefinition() {
		super(DATABASE_NAME, FILE_NAME, VERSION, TABLES);
	}

	/**
	 * Returns a fresh array on each call, so callers cannot change another table's columns. Only
	 * oid is a key, and only uid is "not null", so an insert needs a uid and every other field may
	 * be missing. Flag-like columns such as enabled, is_template and is_url_regex are stored as
	 * INTEGER. The array order differs from the constant order, because is_url_regex comes last.
	 */
	public static ColumnDefinition[] COLUMN_DEFINITIONS() {
		ColumnDefinition.DataType INTEGER = ColumnDefinition.DataType.INTEGER;
		ColumnDefinition.DataType TEXT = ColumnDefinition.DataType.TEXT;
		return new ColumnDefinition[] { new ColumnDefinition(COLUMN_OID, INTEGER, "primary key autoincrement"),
				new ColumnDefinition(COLUMN_URL, TEXT, "null"), new ColumnDefinition(COLUMN_CACHE_MAX, INTEGER, "null"),
				new ColumnDefinition(COLUMN_ENABLED, INTEGER, "null"), new ColumnDefinition(COLUMN_UID, INTEGER, "not null"),
				new ColumnDefinition(COLUMN_APP_TYPE, TEXT, "null"), new ColumnDefinition(COLUMN_APP_TYPE_FORCE, TEXT, "null"),
				new ColumnDefinition(COLUMN_SITE_CONFIG_OID, INTEGER, "null"),
				new ColumnDefinition(COLUMN_SERVER_OID, INTEGER, "null"), new ColumnDefinition(COLUMN_CACHE_SIZE, INTEGER, "null"),
				new ColumnDefinition(COLUMN_MMC_CONFIRMED, INTEGER, "null"),
				new ColumnDefinition(COLUMN_SITE_CONFIG_URL, TEXT, "null"), new ColumnDefinition(COLUMN_ACCOUNT_TEMPLATE, INTEGER, "null"),
				new ColumnDefinition(COLUMN_ACCOUNT_TEMPLATE_UID, INTEGER, "null"),
				new ColumnDefinition(COLUMN_IS_URL_REGEX, INTEGER, "null") };
	}

	/**
	 * With VERSION at 1 there is no earlier schema to migrate, so this does nothing. Raising
	 * VERSION without adding steps here leaves existing tables unchanged.
	 */
	@Override
	public void upgrade(final RowContext client, final int fromVersion, final int toVersion) throws SQLException {
		// none at present
	}
}
