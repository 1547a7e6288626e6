/*
 * Maps a row's value column, read as text, to an Integer; text that is not a whole number makes
 * Integer.valueOf throw NumberFormatException.
 */
package app.cache.sqlstore;

import app.client.CursorReader;
import app.database.api.RowMapper;

import java.sql.SQLException;

public class IntValueMapper implements RowMapper<Integer> {

    public IntValueMapper(AccountFileStore store) {
    }

    @Override
    public Integer mapRow(CursorReader cursor) throws SQLException {
        return Integer.valueOf(cursor.getString(cursor.cursor.getColumnIndex("value")));
    }
}
