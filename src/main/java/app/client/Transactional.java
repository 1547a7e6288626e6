/*
 * Unit of work for SqliteDatabase.runInTransaction; an exception thrown from run rolls the
 * transaction back.
 */
package app.client;

import java.sql.SQLException;

public interface Transactional {
    public void run() throws SQLException;
}
