/*
 * Maps a row's value column, read as text, to a Long; text that is not a whole number makes
 * Long.valueOf throw NumberFormatException.
 */
package app.cache.sqlstore;

import app.client.CursorReader;
import app.database.api.RowMapper;

import java.sql.SQLException;

public class LongValueMapper implements RowMapper<Long> {

    public LongValueMapper(AccountFileStore store) {
    }

    @Override
    public Long mapRow(CursorReader cursor) throws SQLException {
        return Long.valueOf(cursor.getString(cursor.cursor.getColumnIndex("value")));
    }
}
