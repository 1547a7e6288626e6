/*
 * Maps a blacklist_settings row to its value column as text, as returned by the query from
 * queryBlacklistSettings.
 */
package app.cache.sqlstore;

import app.client.CursorReader;
import app.database.api.RowMapper;

import java.sql.SQLException;

/**
 * Maps from a row to a string
 */
public class StringSettingMapper implements RowMapper<String> {

    public StringSettingMapper(DomainBlacklistDao blacklistDao) {

    }

    @Override
    public String mapRow(CursorReader rs) throws SQLException {
        return rs.getString(rs.getCursor().getColumnIndex("value"));
    }
}
