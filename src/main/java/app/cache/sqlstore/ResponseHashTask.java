/*
 * Finds or creates the response_hash row for an account, normalized hash and size. It hands the
 * row's id back through the shared MutableObject, so the caller can use it after the transaction.
 */
package app.cache.sqlstore;

import app.client.Transactional;
import app.database.api.QueryParams;
import app.account.match.AccountMatcher;
import org.apache.commons.lang3.mutable.MutableObject;

import java.sql.SQLException;

public class ResponseHashTask implements Transactional {
    public final int accountUid;
    public final String responseHash;
    public final long responseSize;
    public final ResponseHashStore store;
    public final MutableObject result;

    public ResponseHashTask(ResponseHashStore store, MutableObject result, int accountUid, String responseHash, long responseSize) {
        this.store = store;
        this.result = result;
        this.accountUid = accountUid;
        this.responseHash = responseHash;
        this.responseSize = responseSize;
    }

    /**
     * Looks up the id of the hash first and inserts the hash only when no row is found.
     */
    @Override
    public void run() throws SQLException {

        // A row matches only when account, normalized hash and size are all equal, so the same
        // hash with a different size gets its own row.
        String sql = AccountMatcher.buildSelectQuery("response_hash",
                new String[]{
                        "_id",
                },
                "account_uid=? AND response_hash=? AND response_size=?",
                null, null, null, null
        );

        // The id found, or null when no row matches, is written to result before the check below.
        result.setValue((Long) store.database.queryFirst(sql,
                new String[]{Integer.toString(accountUid), ResponseHashStore.normalizeHash(store, responseHash), Long.toString(responseSize)},
                new ResponseHashStore.IdMapper(),
                false));

        if (result.getValue() == null ) {
            //  No record found, need to insert.

            QueryParams qParams = new QueryParams();
            qParams.columnTypes.put("account_uid", Integer.class);
            qParams.columnValues.put("account_uid", Integer.valueOf(accountUid));
            qParams.columnTypes.put("response_hash", String.class);
            qParams.columnValues.put("response_hash", ResponseHashStore.normalizeHash(store, responseHash));
            qParams.columnTypes.put("response_size", Long.class);
            qParams.columnValues.put("response_size", Long.valueOf(responseSize));

            // The id returned by insert replaces the null, so after a successful insert result
            // holds an id on both paths.
            result.setValue(store.database.insert("response_hash", qParams));
        }
    }
}
