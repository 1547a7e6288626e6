/*
 * Writes the remaining server quota into server_quota_tracking. openDatabase runs before the
 * update, and checkDatabase runs in finally, so it runs whether or not the update throws.
 */
package app.cache.sqlstore;

import app.client.DatabaseHelperHolder;
import app.client.Mutator;
import app.database.api.QueryParams;
import com.velledex.utilities.logging.MoboLogger;

import java.sql.SQLException;

import org.slf4j.Logger;

public class ServerQuotaStore extends BaseDao implements Mutator {

    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(ServerQuotaStore.class.getSimpleName());

    /**
     * Public monitor held around the update, so updates made under this lock never run at the same
     * time.
     */
    public final Object lock = new Object();

    public ServerQuotaStore(DatabaseHelperHolder helper) {
        super(helper);
    }

    public void updateServerQuota(long quota) throws SQLException {
        openDatabase();

        try {
            LOGGER.debug("Setting server quota: {}", quota);

            QueryParams queryParams = new QueryParams();

            queryParams.columnTypes.put("quota_remaining", Long.class);
            queryParams.columnValues.put("quota_remaining", Long.valueOf(quota));

            int rows;
            synchronized (lock) {
                // A null where clause updates every row of the table. A result of 0 means the
                // table is empty; that is logged, and no row is inserted.
                rows = database.update("server_quota_tracking",
                        queryParams,
                        null,
                        null);
            }

            if (rows == 0) {
                LOGGER.error("Server quota table missing row");
            } else {
                LOGGER.debug("Updated server quota: {}", quota);

            }
        } finally {
            checkDatabase();
        }
    }

}
