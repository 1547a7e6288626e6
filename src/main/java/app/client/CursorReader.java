/*
 * Wraps an Android Cursor so row mappers read columns by index or by name at the cursor's current
 * position; it never moves the cursor. The by-name getters resolve the column index again on every
 * call.
 */
package app.client;

import android.database.Cursor;

import java.sql.SQLException;

public class CursorReader {

    public final Cursor cursor;

    public CursorReader(Cursor cursor) {
        this.cursor = cursor;
    }

    public Cursor getCursor() {
        return cursor;
    }

    public int getColumnIndex(String name) {
        return cursor.getColumnIndex(name);
    }

    public int getInt(int position) {
        return cursor.getInt(position);
    }

    /**
     * An absent name yields index -1, which is passed on to getInt unchecked; hasColumn tests for
     * that case first.
     */
    public int getIntByName(String name) {
        return getInt(cursor.getColumnIndex(name));
    }

    public long getLong(int position) {
        return cursor.getLong(position);
    }

    public long getLongByName(String name) {
        return getLong(cursor.getColumnIndex(name));
    }

    public String getString(int position) {
        return cursor.getString(position);
    }

    public boolean hasColumn(String name) throws SQLException {
        int index = cursor.getColumnIndex(name);
        return (index != -1);
    }
}
