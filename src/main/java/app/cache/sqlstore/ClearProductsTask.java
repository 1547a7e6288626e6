package app.cache.sqlstore;

import java.sql.SQLException;

import app.client.SqliteDatabase;
import app.client.Transactional;

/**
 * Empties products and licenses together; run it through a transaction so neither table is cleared
 * alone.
 */
public class ClearProductsTask implements Transactional {
    public final ProductDao productDao;

    public ClearProductsTask(ProductDao productDao) {
        this.productDao = productDao;
    }

    @Override
    public void run() throws SQLException {
        int rowsDeleted = ((SqliteDatabase) productDao.database).delete("products", null, null);
        ProductDao.LOG.warn("Deleted " + rowsDeleted + " rows from products");
        rowsDeleted = ((SqliteDatabase) productDao.database).delete("licenses", null, null);
        ProductDao.LOG.warn("Deleted " + rowsDeleted + " rows from licenses");
    }
}
