/*
 * Reads the quota_remaining column of the current row as a long and returns it boxed as a plain
 * Object.
 */
package app.cache.sqlstore;

import app.client.CursorReader;
import app.database.api.RowMapper;

import java.sql.SQLException;

public class QuotaMapper implements RowMapper {

    public QuotaMapper(ServerQuotaStore store) {
    }

    @Override
    public Object mapRow(CursorReader cursor) throws SQLException {
        return cursor.getLong(cursor.cursor.getColumnIndex("quota_remaining"));
    }
}
