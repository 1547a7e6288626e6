/*
 * Empties the response_hash_request table and then the response_hash table, using null where
 * clauses to delete every row, and logs each count; as a Transactional it can be run by
 * runInTransaction.
 */
package app.cache.sqlstore;

import app.client.Transactional;

import java.sql.SQLException;

public class ResponseHashClearTask implements Transactional {

    public final ResponseHashStore store;

    public ResponseHashClearTask(ResponseHashStore store) {
        this.store = store;
    }

    @Override
    public void run() throws SQLException {
        int requestRows = store.database.delete("response_hash_request", null, null);
        ResponseHashStore.LOGGER.info("Deleted " + requestRows + " rows from response_hash_request");

        int responseRows = store.database.delete("response_hash", null, null);
        ResponseHashStore.LOGGER.info("Deleted " + responseRows + " rows from response_hash");
    }

}
