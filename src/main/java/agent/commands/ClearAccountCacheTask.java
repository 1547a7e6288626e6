/*
 * Disables accounts in the account cache on request and returns a text report of what was purged.
 * An ACCOUNT_BASEURL of "ALL" disables every account from the host's store; any other value looks
 * up one account by user and base URL. The task host must be an AccountStore.
 */
package agent.commands;

import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.utilities.logging.MoboLogger;

import app.preferences.PreferenceService;
import app.util.text.TextBuilders;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class ClearAccountCacheTask extends AbstractTaskDelegate {
    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(ClearAccountCacheTask.class.getName());

    public String accountUser;
    public String accountBaseUrl;

    @Override
    public String execute(String agentGuid, PreferenceService preferences) throws ObjectManagerException {
        final Account account;
        StringBuilder sb = new StringBuilder();

        try {
            // accountBaseUrl is non-null here because configure rejects a missing value, and the
            // comparison with "ALL" is case-sensitive.
            if (accountBaseUrl.equals("ALL")) {
                List<Account> accountList = ((AccountStore) taskHost).getAllAccounts();
                for (Account currAccount : accountList) {
                    accountCache.setAccountEnabled(currAccount, false, settingsStore);

                    // Each purged account adds a CRLF-terminated line to the report; the
                    // single-account report has no terminator.
                    sb.append("Purged cache: baseUrl=").append(currAccount.getUrl())
                            .append(" accountUser=").append(currAccount.getUser() == null ? "" : currAccount.getUser())
                            .append("\r\n");
                    LOGGER.info("processClearCacheTask: purged cache for acct=" + currAccount.getUid());
                }
            } else {
                // An empty user becomes null. For example, ACCOUNT_USER "" with ACCOUNT_BASEURL
                // "x" looks up getBy(null, "x").
                String currentUser = accountUser.isEmpty() ? null : accountUser;
                try {
                    account = ((AccountStore) taskHost).accountManager.getBy(currentUser, accountBaseUrl);
                } catch (Exception e) {
                    AccountStore.LOGGER.warn("Error adding incoming Account to store", e);
                    throw new RuntimeException(e);
                }
                accountCache.setAccountEnabled(account, false, settingsStore);

                sb.append("Purged cache: baseUrl=").append(account.getUrl())
                        .append(" accountUser=").append(account.getUser() == null ? "" : account.getUser());
                LOGGER.info("processClearCacheTask: purged cache for acct=" + account.getUid());
            }
        } catch (RuntimeException ex) {
            // Any runtime failure, including a failed lookup, is replaced by a message naming the
            // base URL, and the partial report is dropped. In ALL mode, accounts disabled before
            // the failure stay disabled.
            throw new RuntimeException(TextBuilders.newStringBuilder("Invalid account given: ").append(accountBaseUrl).toString());
        }
        return sb.toString();
    }

    @Override
    public void configure(Map<String, Object> properties) {
        this.accountUser = (String) properties.get("ACCOUNT_USER");
        this.accountBaseUrl = (String) properties.get("ACCOUNT_BASEURL");
        // Both parameters must be present; an empty string passes this check.
        if (accountUser == null || accountBaseUrl == null) {
            String msg = "Missing required parameter: "
                    + (accountUser == null ? "accountUser" : "")
                    + (accountBaseUrl == null ? " accountBaseUrl" : "");
            throw new RuntimeException(msg);
        }
    }
}
