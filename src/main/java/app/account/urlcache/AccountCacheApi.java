package app.account.urlcache;

import com.velledex.common.database.accounts.Account;
import com.velledex.utilities.exceptions.NotFoundException;

import java.net.URL;
import java.util.List;

/**
 * Cache of accounts and their parsed URLs used to pick candidate accounts for a request.
 */
public interface AccountCacheApi {
    boolean isBlocked(String accountUrl);

    Account[] getAccounts();

    void setAccounts(Account[] accounts);

    void addAccount(Account account);

    URL getUrl(Account account) throws NotFoundException;

    /**
     * Implementations may append to and return the passed list rather than a new one.
     */
    List<Account> filterAccounts(List<Account> accounts, Account template, String requestMethod, String httpVersion);

    void release(Account account);
}
