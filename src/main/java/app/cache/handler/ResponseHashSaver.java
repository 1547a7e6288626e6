/*
 * Writes a batch of response-hash rows on whatever thread runs it. It opens the database behind
 * the engine's responseHashSource and stores each row's account uid, URL, headers, hash and size.
 * SQL and not-found errors are logged, and checkDatabase is called in finally whether or not
 * storing succeeded.
 */
package app.cache.handler;

import app.cache.ConfigMap;
import app.cache.sqlstore.BaseDao;
import app.cache.sqlstore.ResponseHashStore;

import com.velledex.utilities.exceptions.NotFoundException;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public class ResponseHashSaver implements Runnable {

  public final CacheEngine handler;
  public final List rows;

  public ResponseHashSaver(CacheEngine handler, List newRows) {
    this.handler = handler;
    rows = newRows;
  }

  @Override
  public void run() {
    try {
      ((BaseDao) handler.responseHashSource).openDatabase();
      // The catches sit outside the loop, so the first failing row stops the rest of the batch.
      Iterator iter = rows.iterator();
      
      while(iter.hasNext()) {
        ConfigMap current = (ConfigMap)iter.next();
        ((ResponseHashStore) handler.responseHashSource).storeResponseHash(
            current.getInt("ACCOUNT_UID"),
            current.getString("REQUEST_URL"),
            current.getString("REQUEST_HEADERS"),
            current.getString("RESPONSE_HASH"),
            current.getLong("RESPONSE_SIZE"));
      }
    } catch (SQLException e) {
    	CacheEngine.log.error("Error saving response hash", e);
    } catch (NotFoundException e) {
    	CacheEngine.log.error("Error saving response hash", e);
    } finally {
      ((BaseDao) handler.responseHashSource).checkDatabase();
    }
  }
}
