/*
 * Keeps a thread-safe sorted set of integer ids that each callback empties; a non-MoboConfig
 * argument makes the cast throw before the set is cleared.
 */
package app.account.match;

import com.velledex.common.config.MoboConfig;

import app.preferences.Callback;

import java.util.concurrent.ConcurrentSkipListSet;

public class CachedIdsResetListener implements Callback {
    public final ConcurrentSkipListSet<Integer> cachedIds = new ConcurrentSkipListSet<>();

    @Override
    public void callback(Object object) {
        @SuppressWarnings("unused")
        final MoboConfig config = (MoboConfig) object;

        cachedIds.clear();
    }
}
