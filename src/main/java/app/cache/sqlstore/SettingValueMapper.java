/*
 * Reads the value column of a blacklist_settings row as a string, for use with the query built by
 * queryBlacklistSettings.
 */
package app.cache.sqlstore;

import app.client.CursorReader;
import app.database.api.RowMapper;

import java.sql.SQLException;

/**
 * Maps from a row to a string
 */
public class SettingValueMapper implements RowMapper<String> {

    public SettingValueMapper(DomainBlacklistDao blacklistDao) {

    }

    @Override
    public String mapRow(CursorReader rs) throws SQLException {
        return rs.getString(rs.getCursor().getColumnIndex("value"));
    }
}
