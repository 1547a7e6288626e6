/*
 * Turns the row a CursorReader exposes into one T.
 */
package app.database.api;

import app.client.CursorReader;

import java.sql.SQLException;

public interface RowMapper<T> {

    T mapRow(CursorReader _reader) throws SQLException;

}
