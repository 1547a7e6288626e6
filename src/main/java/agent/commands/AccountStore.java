/*
 * Wraps the account manager to list, add, update and remove accounts and account templates,
 * keeping the account cache in step with each write. Every write method sets updatePending, so a
 * later refreshIfUpdated call refreshes the account lookup once for a batch of changes. Templates
 * are linked to the accounts made from them by template UID: removing a template also removes
 * those accounts, and updating one re-copies its settings to them. Manager failures are logged and
 * rethrown as RuntimeException, except NotFoundException where a missing account is expected and
 * tolerated.
 */
package agent.commands;

import com.velledex.common.cache.authentication.AccountManagerLookup;
import com.velledex.common.database.accounts.Account;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import agent.accounts.AccountManager;
import app.account.config.AccountHelper;
import app.account.match.AccountMatchMarker;
import app.agent.CacheStore;
import app.agent.AgentUtils;
import app.cache.files.ReaderOpener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

/**
 * Account store that persists changes through the AccountManager and refreshes
 * the account lookup when anything was changed.
 *
 */
public class AccountStore implements TaskHost {
    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(AccountStore.class.getSimpleName());

    public final AccountManager accountManager;
    public final AccountMatchMarker accountLookup;
    public final CacheStore accountCache;
    public ReaderOpener settingsStore;
    /**
     * Set before the write is attempted, so it stays true even when the write throws; only
     * refreshIfUpdated clears it.
     */
    public boolean updatePending = false;

    public AccountStore(AccountManager accountManager, AccountMatchMarker accountLookup, ReaderOpener settingsStore, CacheStore accountCache) {
        this.accountManager = accountManager;
        this.accountLookup = accountLookup;
        this.settingsStore = settingsStore;
        this.accountCache = accountCache;
    }

    /**
     * Templates are stored as plain objects; ordinary accounts go through AgentUtils together
     * with the account cache.
     */
    public void addAccount(Account account) {
        updatePending = true;
        try {
            if (account.isAccountTemplate()) {
                accountManager.createObject(account);
            } else {
                AgentUtils.addAccount(accountManager, account, true, accountCache);
            }
        } catch (Exception e) {
            LOGGER.warn("Error adding incoming Account to store", e);
            throw new RuntimeException(e);
        }
    }

    public List<Account> getAllAccounts() {
        Account[] accounts;
        try {
            accounts = accountManager.getAll();
        } catch (Exception ex) {
            LOGGER.warn("Error adding incoming Account to store", ex);
            throw new RuntimeException(ex);
        }
        // The array from the manager is copied into a mutable list sized to its length.
        final List<Account> all = new ArrayList<>(accounts.length);
        Collections.addAll(all, accounts);
        return all;
    }

    public List<Account> getEnabledAccounts() {
        try {
            return accountManager.findAllEnabled();
        } catch (Exception ex) {
            LOGGER.warn("Error adding incoming Account to store", ex);
            throw new RuntimeException(ex);
        }
    }

    public List<Account> getAllAccountsIncludingTemplates() {
        try {
            return accountManager.getAllIncludingTemplates();
        } catch (Exception ex) {
            LOGGER.warn("Error adding incoming Account to store", ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Errors during the refresh are logged and the flag is still cleared, so a failed refresh is
     * not retried until the next write sets the flag again.
     */
    public void refreshIfUpdated() {
        if (updatePending) {
            try {
                ((AccountManagerLookup) accountLookup).refreshAccounts();
            } catch (Exception ex) {
                LOGGER.error("Error refreshing accounts", ex);
            }
            updatePending = false;
        }
    }

    /**
     * For a template, every entry in accountTemplates whose template UID equals the template's UID
     * is deleted and disabled in the cache. A NotFoundException on one of them is swallowed so the
     * remaining entries are still processed.
     */
    public void removeAccount(Account account, List<Account> accountTemplates) {
        updatePending = true;
        try {
            if (account.isAccountTemplate()) {
                accountManager.deleteObject(account);
                for (Account templateAcct : accountTemplates) {
                    try {
                        if (templateAcct.getTemplateUid() == account.getUid()) {
                            accountManager.deleteObject(templateAcct);
                            accountCache.setAccountEnabled(templateAcct, false, settingsStore);
                        }
                    } catch (NotFoundException e) {
                        // account already gone
                    }
                }
            } else {
                accountManager.deleteObject(account);
                accountCache.setAccountEnabled(account, false, settingsStore);
            }
        } catch (Exception e) {
            LOGGER.warn("Error adding incoming Account to store", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the stored account by UID first and returns without writing when it is gone. This
     * keeps a concurrently deleted account from being recreated, and updatePending stays set on
     * that path. The cache copy is saved only after the manager update succeeds.
     */
    public void updateAccount(Account account) {
        updatePending = true;
        final int acctId = account.getUid();

        Account originalAccount = null;
        try {
            originalAccount = accountManager.getByUid(acctId);
        } catch (NotFoundException nfe) {
            // the account has been deleted. Don't add it back!
        } catch (Exception ex) {
            LOGGER.warn("Error querying account store.", ex);
            throw new RuntimeException(ex);
        }

        if (null == originalAccount) {
            return;
        }

        try {
            accountManager.updateObject(account);
        } catch (NotFoundException nfe) {
            // the account has been deleted. Don't add it back!
            return;
        } catch (Exception ex) {
            LOGGER.warn("Error adding incoming Account to store", ex);
            throw new RuntimeException(ex);
        }
        AgentUtils.saveAccount(account, accountCache);
    }

    /**
     * Saves the template first, then walks allAccounts for accounts made from it. For example,
     * with template UID 7, an account with template UID 7 whose URL still matches gets the
     * template's settings. One with template UID 7 whose URL no longer matches is deleted and
     * disabled in the cache. One with template UID 3 is skipped.
     */
    public void applyTemplateUpdate(Account fullTemplate, Account originalTemplate, List<Account> allAccounts) {
        updatePending = true;
        try {

            // First save the fullTemplate to the DB
            accountManager.updateObject(fullTemplate);
        } catch (Exception e) {
            LOGGER.warn("Error adding incoming Account to store", e);
            throw new RuntimeException(e);
        }

        if (fullTemplate.isAccountTemplate()) {
            // accounts made from the template get its settings again, or are removed when it no longer matches them
            for (Account existingAcct : allAccounts) {
                try {
                    if (existingAcct.getTemplateUid() != fullTemplate.getUid()) {
                        continue;
                    }
                    if (fullTemplate.matchTemplate(existingAcct.getUrl())) {

                        AccountHelper.copySettings(existingAcct, fullTemplate);

                        try {
                            // A failed update of one dependent account is only logged, so the loop
                            // goes on to the rest.
                            accountManager.updateObject(existingAcct);
                        } catch (Exception ex) {
                            LOGGER.warn("Error updating acct: " + existingAcct, ex);
                        }
                    } else {
                        try {
                            accountManager.deleteObject(existingAcct);
                            accountCache.setAccountEnabled(existingAcct, false, settingsStore);
                        } catch (NotFoundException nfe) {
                            // account already gone
                        } catch (Exception e) {
                            LOGGER.warn("Error trying to remove account: " + existingAcct + ": " + e.getMessage(), e);
                            // Unlike a failed update, a failed delete other than NotFoundException
                            // ends the loop and skips the final cache save.
                            throw new RuntimeException(e);
                        }
                    }
                } catch (NotFoundException nfe) {
                    // account was removed for some reason
                }
            }
        }

        AgentUtils.saveAccount(fullTemplate, accountCache);
    }
}
