/*
 * Declares per-account cache operations: enabling accounts, counting them, flushing by URL
 * pattern, measuring an account's cache size, clearing a uid's cached files with excluded keys,
 * and a start step that may throw SQLException.
 */
package app.agent;

import agent.accounts.AccountManager;
import app.usage.cache.key.FileKey;
import app.cache.files.ReaderOpener;

import com.velledex.common.database.accounts.Account;

import java.sql.SQLException;
import java.util.Set;

public interface CacheStore {
    int setAccountEnabled(Account account, boolean isEnabled, ReaderOpener context);
    int getAccountCount();
    void flushPattern(Account account, String URL);
    void setLimit(int limit);
    void clearUidCache(AccountManager store, int uid, Set<FileKey> excludeKeys);
    boolean enableAccounts(Account[] accounts, boolean isEnabled);
    long fetchCacheSize(Account account);
    CacheUsageDataSource getSnapshot();
    void start() throws SQLException;
}
