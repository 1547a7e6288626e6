/*
 * Keeps the server-assigned remaining quota in memory. The value is loaded from the
 * server_quota_tracking table on first need and written back only when flush is called. Set and
 * offset work under the lock, mark updatePending, and keep the DCP_MAX_SERVER_QUOTA preference in
 * step. The quota store passed in must be a ServerQuotaStore, since reads and flushes cast it to
 * one.
 */
package app.agent;

import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import app.cache.sqlstore.QuotaMapper;
import app.cache.sqlstore.ServerQuotaStore;
import app.client.Mutator;
import app.client.SqliteDatabase;
import app.account.match.AccountMatcher;
import app.preferences.PreferenceService;

import java.sql.SQLException;

import org.slf4j.Logger;

/**
 * Tracks the Server-assigned quota allocated to this device.
 *
 */
public class ServerQuotaTracker implements QuotaTracker {
    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(ServerQuotaTracker.class.getSimpleName());
    public final Object lock = new Object();
    public final Mutator quotaStore;
    public final PreferenceService preferences;

    /**
     * Null until the first load or set; flush's log line reads it outside the lock.
     */
    public volatile Long cachedQuotaRemaining;
    public boolean updatePending = false;

    public ServerQuotaTracker(Mutator quotaStore, PreferenceService preferences) {
        this.quotaStore = quotaStore;
        this.preferences = preferences;
    }

    @Override
    public void setServerQuota(long value) throws SQLException {
        LOGGER.debug("setServerQuota: {}", value);
        synchronized (lock) {
            cachedQuotaRemaining = value;
            updatePending = true;
            preferences.putLong(MelvinorPreference.DCP_MAX_SERVER_QUOTA, value);
        }
        LOGGER.debug("serverServerQuota exit: {}", cachedQuotaRemaining);
    }

    @Override
    public long offsetServerQuota(long offset) throws SQLException {
        final long remainingAfter;
        synchronized (lock) {
            fetchRemainingQuota();
            // Clamped at zero. For example, 100 remaining with offset -150 gives 0 and sets the
            // preference to 0, and offset +50 gives 150 and raises the preference by 50. A
            // negative offset that stays above zero leaves the preference unchanged.
            cachedQuotaRemaining = Math.max(0, cachedQuotaRemaining + offset);
            updatePending = true;
            remainingAfter = cachedQuotaRemaining;
            if (cachedQuotaRemaining == 0) {
                preferences.putLong(MelvinorPreference.DCP_MAX_SERVER_QUOTA, 0);
            } else if (offset > 0) {
                preferences.putLong(MelvinorPreference.DCP_MAX_SERVER_QUOTA, preferences.getLong(MelvinorPreference.DCP_MAX_SERVER_QUOTA) + offset);
            }
        }
        LOGGER.debug("offsetServerQuota: offset={} remainingAfter={}", offset, remainingAfter);
        return remainingAfter;
    }

    @Override
    public long getServerQuotaRemaining() throws SQLException {
        final long remaining;
        synchronized (lock) {
            remaining = fetchRemainingQuota();
        }
        LOGGER.debug("getServerQuotaRemaining: {}", remaining);
        return remaining;
    }

    /**
     * Not synchronized itself; every caller in this class calls it while holding lock.
     */
    public final long fetchRemainingQuota() throws SQLException {
        if (cachedQuotaRemaining == null) {
            ServerQuotaStore store = (ServerQuotaStore) quotaStore;
            store.openDatabase();
            final long remaining;
            try {
                ServerQuotaStore.LOGGER.debug("Getting remaining server quota");
                final Long quotaRemaining;
                synchronized (store.lock) {
                    quotaRemaining = (Long) ((SqliteDatabase) store.database)
                            .queryFirst(
                                    AccountMatcher.buildSelectQuery("server_quota_tracking", new String[]{"quota_remaining"}, null, null, null, null, null),
                                    new String[0],
                                    new QuotaMapper(store),
                                    false
                            );
                }
                // No row in the table counts as zero remaining quota.
                remaining = (quotaRemaining == null ? 0L : quotaRemaining);
                ServerQuotaStore.LOGGER.debug("Remaining server quota: {}", remaining);
            } finally {
                // Runs even when the query throws; the cache then stays null, so the next call
                // queries again.
                store.checkDatabase();
            }
            cachedQuotaRemaining = remaining;
        }
        return cachedQuotaRemaining;
    }

    @Override
    public void flush() throws SQLException {
        LOGGER.debug("flush: quotaRemaining={}, needUpdate={}", cachedQuotaRemaining, updatePending);
        synchronized (lock) {
            // Writes only when a value has been loaded or set and has changed since the last
            // flush.
            if (cachedQuotaRemaining != null && updatePending) {
                ((ServerQuotaStore) quotaStore).updateServerQuota(cachedQuotaRemaining);
                updatePending = false;
            }
        }
    }
}
