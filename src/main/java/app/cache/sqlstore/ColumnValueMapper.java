package app.cache.sqlstore;

import app.database.api.RowMapper;
import app.client.CursorReader;

import java.sql.SQLException;

/**
 * Maps a row to the value of a single named column.
 */
public class ColumnValueMapper implements RowMapper<Integer> {

	public final String columnName;
	
	public ColumnValueMapper(
			String columnName) {
		this.columnName = columnName;
	}
	
	/**
	 * Returns the named column of the current row read as an int, whatever type it was stored as.
	 */
	@Override
	public Integer mapRow(CursorReader cursorReader) throws SQLException {
		return cursorReader.getIntByName(columnName);
	}

}
