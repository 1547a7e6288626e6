package app.account.urlcache;

import com.velledex.common.database.accounts.Account;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.common.auth.base.data.match.rules.CredentialRules;

import org.slf4j.Logger;

/**
 * Holds the account list and a URL per non-template account. All state access except isBlocked and
 * release is synchronized on this instance.
 */
public class AccountUrlCache implements AccountCacheApi {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(AccountUrlCache.class.getSimpleName());
    public Account[] accounts = null;
    public Map<Account, URL> urlsByAccount = new HashMap<>();

    @Override
    public final synchronized Account[] getAccounts() {
        return this.accounts;
    }

    @Override
    public synchronized void setAccounts(final Account[] accounts) {
        this.accounts = accounts;
        if(accounts != null) {
            urlsByAccount.clear();
            for(Account account : accounts) {
                if(!account.isAccountTemplate()) {
                    try {
                        urlsByAccount.put(account, new URL(account.getUrl()));
                    } catch (MalformedURLException e) {
                        // A bad URL is logged and skipped so the remaining accounts still get
                        // entries.
                        LOG.warn("Bad account URL: " + account, e);
                    }
                }
            }
        }
    }

    @Override
    public synchronized void addAccount(final Account account) {
        ArrayList<Account> accounts = new ArrayList<Account>();
        accounts.add(account);
        if(this.accounts != null) {
            accounts.addAll(Arrays.asList(this.accounts));
        }
        this.accounts = accounts.toArray(new Account[0]);
    }

    @Override
    public synchronized URL getUrl(final Account account) throws NotFoundException {
        URL url = urlsByAccount.get(account);
        if(url == null) {
            throw new NotFoundException("Account " + account + " not found");
        }
        return url;
    }

    @Override
    public synchronized List<Account> filterAccounts(final List<Account> filteredAccounts, final Account src, final String requestMethod, final String httpVersion) {
        if(accounts != null) {
            for(Account candidate : accounts) {
                if(CredentialRules.sharesCredentials(src, candidate, requestMethod, httpVersion)) {
                    filteredAccounts.add(candidate);
                }
            }
        }
        return filteredAccounts;
    }

    @Override
    public boolean isBlocked(String accountUrl) {
        return false;
    }

    @Override
    public void release(final Account account) {}
}
