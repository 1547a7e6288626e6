/*
 * Records response hashes per account together with the requests that produced them, and deletes
 * request rows by domain. storeResponseHash runs two transactions in order. First,
 * ResponseHashTask finds or inserts the hash row and leaves its id in a MutableObject. Then
 * ResponseHashRequestTask receives the URL, the headers and that id. The second step depends on
 * the first, because the id is only known once it completes.
 */
package app.cache.sqlstore;

import app.client.CursorReader;
import app.client.DatabaseHelperHolder;
import app.client.Sync;
import app.database.api.RowMapper;
import usage.stats.RepeatResponseStats;
import org.apache.commons.lang3.mutable.MutableObject;
import com.velledex.utilities.logging.MoboLogger;

import java.sql.SQLException;
import java.util.Locale;

import org.slf4j.Logger;

public class ResponseHashStore extends BaseDao implements Sync {
    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(ResponseHashStore.class.getName());

    public ResponseHashStore(DatabaseHelperHolder dbHolder) {
        super(dbHolder);
    }

    public void storeResponseHash(int accountUid, String requestUrl, String requestHeaders, String responseHash, long responseSize) throws SQLException {

        MutableObject result = new MutableObject();

        database.runInTransaction(new ResponseHashTask(ResponseHashStore.this, result, accountUid, responseHash, responseSize));

        Long id = (Long) result.getValue();

        database.runInTransaction(new ResponseHashRequestTask(ResponseHashStore.this, requestUrl, requestHeaders, id));
    }

    /**
     * Trims and lower-cases with Locale.US, so the lookup and the insert use the same form: " ABC
     * " becomes "abc". A null hash throws NullPointerException.
     */
    public static String normalizeHash(ResponseHashStore store, String responseHash) {
        return responseHash.trim().toLowerCase(Locale.US);
    }

    public void deleteRequestsForDomain(String domain) throws SQLException {
        int rows = database.delete("response_hash_request",
                "domain = ?",
                new String[]{domain});
        LOGGER.info("Deleted " + rows + " rows from response_hash_request");
    }

    public static class IdMapper implements RowMapper {
        @Override
        public Object mapRow(CursorReader cursor) throws SQLException {
            return cursor.getLong(cursor.cursor.getColumnIndex("_id"));
        }
    }

    /**
     * Builds RepeatResponseStats from a row carrying account_uid, total_count and total_bytes,
     * reading each column by name.
     */
    public static class UsageSummaryMapper implements RowMapper {
        @Override
        public Object mapRow(CursorReader cursor) throws SQLException {
            RepeatResponseStats result = new RepeatResponseStats();
            result.acctUid = cursor.getInt(cursor.cursor.getColumnIndex("account_uid"));
            result.repeatResponseTotalCount = cursor.getLong(cursor.cursor.getColumnIndex("total_count"));
            result.repeatResponseTotalBytes = cursor.getLong(cursor.cursor.getColumnIndex("total_bytes"));
            return result;
        }
    }
}
