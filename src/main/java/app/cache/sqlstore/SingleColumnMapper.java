package app.cache.sqlstore;

import java.sql.SQLException;

import app.client.CursorReader;
import app.database.api.RowMapper;

/**
 * Implementation of a {@link RowMapper} that simply returns the single column
 * as a long value.
 */
public class SingleColumnMapper implements RowMapper<Long> {
    public final String columnName;

    /**
     * Constructor.
     *
     * @param columnName the column name.
     */
    public SingleColumnMapper(String columnName) {
        this.columnName = columnName;
    }

    @Override
    public Long mapRow(CursorReader cursorReader) throws SQLException {
        return cursorReader.getLongByName(columnName);
    }
}
