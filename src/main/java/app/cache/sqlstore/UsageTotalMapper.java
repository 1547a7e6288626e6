/*
 * Maps the totalusage column of the current row to a Long, reading it by name, so the query must
 * expose a column with that name.
 */
package app.cache.sqlstore;

import app.client.CursorReader;
import app.database.api.RowMapper;

import java.sql.SQLException;

public class UsageTotalMapper implements RowMapper<Long> {

    public UsageTotalMapper(AccountFileStore store) {
    }

    @Override
    public Long mapRow(CursorReader cursor) throws SQLException {
        return Long.valueOf(cursor.getLong(cursor.cursor.getColumnIndex("totalusage")));
    }
}
