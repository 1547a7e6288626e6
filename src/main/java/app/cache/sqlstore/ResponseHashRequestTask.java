package app.cache.sqlstore;

import java.sql.SQLException;
import java.util.Locale;

import app.client.Transactional;
import app.database.api.QueryParams;
import app.account.match.AccountMatcher;

/**
 * Create a new Request for a given ResponseHash, unless one already exists.
 */
public class ResponseHashRequestTask implements Transactional {
    public final String requestUrl;
    public final String requestHeaders;
    public final Long hashId;
    public final ResponseHashStore database;

    public ResponseHashRequestTask(ResponseHashStore responseHashStore, String requestUrl, String requestHeaders,
                                   Long hashId) {
        this.database = responseHashStore;
        this.requestUrl = requestUrl;
        this.requestHeaders = requestHeaders;
        this.hashId = hashId;
    }

    @Override
    public void run() throws SQLException {
        // The lookup keys are normalized before matching; the URL is trimmed and lower-cased in
        // Locale.US so results do not change with the device locale.
        String sql = AccountMatcher.buildSelectQuery("response_hash_request", new String[]{"_id"},
                "request_url=? AND request_headers=? AND hash_id=?",
                null, null, null, null);
        Long result = (Long) database.database.queryFirst(sql,
                new String[]{
                        requestUrl.trim().toLowerCase(Locale.US),
                        ResponseHashStore.normalizeHash(database, requestHeaders),
                        Long.toString(hashId)
                },
                new ResponseHashStore.IdMapper(),
                false);
        // The insert happens only when no row matched, so repeat calls for the same request add
        // nothing.
        if (result == null) {
            QueryParams queryParams = new QueryParams();
            queryParams.types.put("request_url", String.class);
            queryParams.values.put("request_url",
                    ResponseHashStore.normalizeHash(database, requestUrl));
            queryParams.types.put("request_headers", String.class);
            queryParams.values.put("request_headers",
                    ResponseHashStore.normalizeHash(database, requestHeaders));
            queryParams.types.put("hash_id", Long.class);
            queryParams.values.put("hash_id", hashId);
            database.database.insert("response_hash_request", queryParams);
        }
    }
}
