/*
 * Contract for a blacklist store keyed by domain string. It covers per-domain edits, category
 * lookup, an enable flag and sync bookkeeping: version, last update, timestamp and mode. The
 * interface itself fixes no call order.
 */
package datausage.store;

import com.velledex.common.config.BlacklistConfig;

import java.sql.SQLException;
import java.util.Set;

public interface BlacklistDao {
    /**
     * add and update take a category, while insert takes only the domain.
     */
    void add(String domain, String category) throws SQLException;
    boolean isBlacklisted(String domain);
    void remove(String domain);
    BlacklistConfig.BlacklistCategories getCategories(String domain) throws SQLException;
    boolean containsAny(String domain, Set<String> excludePackages);
    boolean isBlacklistEnabled();
    /**
     * Several methods declare SQLException; isBlacklisted, remove, containsAny, isBlacklistEnabled and
     * clearAll declare no checked exception.
     */
    long count() throws SQLException;
    void delete(String domain) throws SQLException;
    void insert(String domain) throws SQLException;
    void update(String domain, String category) throws SQLException;
    void clearAll();
    /**
     * setLastUpdate takes a long, but getLastUpdate returns a String.
     */
    void setLastUpdate(long lastUpdated) throws SQLException;
    String getVersion() throws SQLException;
    void markDone(String version);

    String getLastUpdate() throws SQLException;

    void setMode(int mode);

    void setTimestamp(long time) throws SQLException;
}
