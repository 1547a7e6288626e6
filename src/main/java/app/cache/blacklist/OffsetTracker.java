/*
 * Keeps progress through a blacklist file in the BlacklistDao: getPosition reads the store's
 * count, advance writes an updated value every hundredth call, and reset records a prefix of the
 * version and clears progress.
 */
package app.cache.blacklist;

import app.cache.common.io.FileNameUtils;
import datausage.store.BlacklistDao;

import java.sql.SQLException;

/**
 * Helps process a blacklist file in chunks.
 */
public class OffsetTracker {
    public final BlacklistDao store;
    public int count = 0;

    public OffsetTracker(BlacklistDao store) {
        this.store = store;
    }

    public void reset() throws SQLException {
        String version = FileNameUtils.getName(store.getVersion());
        String datePart = null;
        // Names shorter than 8 characters insert nothing; e.g. "abcdefghij.txt" inserts
        // "abcdefgh".
        if (version != null && version.length() >= 8) {
            datePart = version.substring(0, 8);
        }
        if (datePart != null && !datePart.isEmpty()) {
            store.insert(datePart);
        }
        store.delete("");
        store.setLastUpdate(0);
    }

    public long getPosition() throws SQLException {
        return store.count();
    }

    public void advance(long position) throws SQLException {
        // Only record the position every 100 times or so.
        if (count++ % 100 == 0) {
            // count starts at 0, so writes happen on calls 1, 101, 201 and so on.
            long newPosition = getPosition() + position;
            store.setLastUpdate(newPosition);
        }
    }
}
