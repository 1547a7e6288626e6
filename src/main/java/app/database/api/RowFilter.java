/*
 * Per-row test that gets the storage context and a cursor reader.
 */
package app.database.api;

import app.client.CursorReader;

import java.sql.SQLException;

public interface RowFilter {

    boolean matches(RowContext _context, CursorReader _cursor) throws SQLException;

}
