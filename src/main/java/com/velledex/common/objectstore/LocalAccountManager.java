/*
 * Process-wide account store on SerialObjectManager, created once by initInstance and stopped and
 * cleared by deinitInstance. Each finder builds a matcher (domain, URL, free query, uid or
 * template flag) and hands it to getAll or getFirst. getAll with no argument or a null matcher
 * substitutes AccountTemplateMatcher(false), so template accounts are left out unless
 * findTemplates or getAllIncludingTemplates asks for them. Three reserved accounts are built
 * lazily under the instance lock; only the non-mobolized one is written to the store.
 */
package com.velledex.common.objectstore;

import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.manager.servers.ReservedAccount;
import com.velledex.utilities.exceptions.NotFoundException;

import agent.accounts.AccountManager;
import agent.accounts.AccountQuery;
import app.account.config.AccountHelper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.neodatis.odb.core.query.IQuery;
import org.neodatis.odb.core.query.nq.SimpleNativeQuery;

public class LocalAccountManager extends SerialObjectManager<Account> implements AccountManager {

    /**
     * Assigned only by the synchronized initInstance and deinitInstance.
     */
    private static LocalAccountManager INSTANCE; // NOPMD
    
    private Account internalUrlAccount; // Guarded by this
    private Account nonMobolizedAccount; // Guarded by this
    private Account syncPendingAccount; // Guarded by this

    /**
     * Stops the server before clearing the reference; calling it when nothing is initialized does
     * nothing.
     */
    public static synchronized void deinitInstance() {
        final LocalAccountManager inst = INSTANCE;
        if(null != inst) {
            inst.stop();
            INSTANCE = null;
            return;
        }
    }
    
    /**
     * Throws before initInstance has run or after deinitInstance, so callers must initialize
     * first.
     */
    public static AccountManager getInstance() {
        final LocalAccountManager inst = INSTANCE;
        if(null == inst) {
            throw new IllegalStateException("Instance not initialized");
        }
        return inst;
    }
    
    /**
     * Idempotent: a second call returns the existing instance and ignores the manager it is given.
     */
    public static synchronized LocalAccountManager initInstance(final ODBManager manager) {
        if(null != INSTANCE) {
            return INSTANCE;
        }
        
        INSTANCE = new LocalAccountManager(manager);
        // Started before being returned, so getInstance never hands out an unstarted manager.
        INSTANCE.start();
        return INSTANCE;
    }
    
    /**
     * A null result becomes an empty list instead of null, so list-returning finders never return
     * null.
     */
    private List<Account> toList(final Account[] array) {
        if(null != array) {
            final List<Account> list = new ArrayList<Account>(array.length);
            Collections.addAll(list, array);
            return list;
        }
        return new LinkedList<Account>();
    }
    
    public LocalAccountManager(final ODBManager manager) {
        super(Account.class, "AccountManager", manager);
    }

    /**
     * Failure is reported as false, never as an exception, and the error is logged; the file
     * backed up is the main database path.
     */
    @Override
    public boolean backupAccounts() {
        boolean result;
        try {
            LOGGER.info("Backing up account database: " + OdbMainInstance.getPath());
            OdbManagerFactory.backup(OdbMainInstance.getPath());
            result = true;
        } catch(final IOException e) {
            LOGGER.error("Unable to backup account database", e);
            result = false;
        }
        return result;
    }
    
    @Override
    public IQuery createQuery(final ObjectManagerMatcher<Account> matcher) {
        // Adapts the matcher to a NeoDatis native query: the store calls match for each Account
        // and keeps those for which it returns true.
        return new SimpleNativeQuery() {
            public boolean match(final Account account) throws NoSuchFieldException {
                return matcher.match(account);
            }
        };
    }

    @Override
    public Account[] findAllByDomain(final String domain) throws ObjectManagerException {
        // The domain is the matcher's second argument; the first and third are left null.
        return getAll(new AccountManagerDomainMatcher(null, domain, null));
    }

    @Override
    public Account[] findAllByUrl(final String url) throws ObjectManagerException {
        return getAll(new AccountManagerMatcher(null, null, url, null, null));
    }

    @Override
    public List<Account> findAllEnabled() throws ObjectManagerException {
        // No query text and no AccountQuery, only enabled set to true.
        return toList(findBy(null, null, true));
    }

    @Override
    public List<Account> findAllIncludingReserved() throws ObjectManagerException {
        // Reserved accounts are left out unless this flag is set, which is why this finder turns
        // it on explicitly.
        final AccountManagerMatcher myMatcher = new AccountManagerMatcher(null);
        myMatcher.setIncludeReservedAccounts(true);
        return toList(getAll(myMatcher));
    }

    @Override
    public Account[] findBy(final String query, final AccountQuery accountQuery, final Boolean enabled)
        throws ObjectManagerException {

        final ObjectManagerMatcher<Account> objectManagerMatcher =
                new AccountManagerMatcher(null, null, query, accountQuery, null, null, enabled);
        
        return getAll(objectManagerMatcher);
    }

    public List<Account> findTemplates() throws ObjectManagerException {
        return toList(this.getAll(new AccountTemplateMatcher(true)));
    }

    @Override
    public List<Account> getAllIncludingTemplates() throws ObjectManagerException {
        // Uses the no-argument AccountTemplateMatcher rather than the false variant that getAll
        // substitutes.
        return toList(this.getAll(new AccountTemplateMatcher()));
    }

    @Override
    public Account getBy(final String field, final String value)
        throws ObjectManagerException, NotFoundException {
        
        return this.getFirst(new AccountManagerMatcher(null, field, value, null, null));
    }

    @Override
    public Account getByUid(final int uid) throws ObjectManagerException, NotFoundException {
        return this.getFirst(new AccountManagerMatcher(uid));
    }

    @Override
    public Account getByUidIncludingReserved(final int uid) throws ObjectManagerException,
                                                            NotFoundException {
        final AccountManagerMatcher matcher = new AccountManagerMatcher(uid);
        // Reserved accounts are searched only when the uid itself is reserved; for any other uid
        // this behaves like getByUid.
        if(AccountHelper.isReservedUid(uid)) {
            matcher.setIncludeReservedAccounts(true);
        }
        return this.getFirst(matcher);
    }

    /**
     * Built only in memory with uid 3 and never written to the store; later calls return the same
     * object.
     */
    @Override
    public synchronized Account getInternalUrlAccount() {
        if(null == this.internalUrlAccount) {
            // reserved uid of the internal URL account
            internalUrlAccount = new Account(3);
        }
        return this.internalUrlAccount;
    }

    @Override
    public synchronized Account getNonMobolizedAccount() throws NotFoundException {
        // On the first call the account is built, given a name and URL, and saved; later calls
        // return the cached object.
        if(null == this.nonMobolizedAccount) {
            nonMobolizedAccount = new Account(ReservedAccount.NON_MOBOLIZED.getUid());
            nonMobolizedAccount.setName("Non-Mobolized");
            try {
                nonMobolizedAccount.setUrl("http://unlisted.placeholder-host.example");
            } catch(final MalformedURLException e) {
                throw new IllegalStateException("Invalid URL for Non Mobo Account.");
            }

            try {
                // Any failure while saving, checked or not, reaches the caller as a
                // NotFoundException carrying the original message.
                this.createObject(nonMobolizedAccount);
            } catch(final Exception e) {
                throw new NotFoundException(
                        "Unable to save Non Mobo Account: " + e.getMessage());
            }
        }
        return this.nonMobolizedAccount;
    }

    @Override
    public synchronized Account getSyncPendingAccount() {
        // Built only in memory with uid 0 and never written to the store; later calls return the
        // same object.
        if(null == this.syncPendingAccount) {
            // reserved uid of the sync pending account
            syncPendingAccount = new Account(0);
        }
        return this.syncPendingAccount;
    }

    @Override
    public Account[] getAll() throws ObjectManagerException {
        return super.getAll(new AccountTemplateMatcher(false));
    }

    @Override
    public Account[] getAll(final ObjectManagerMatcher<Account> matcher) throws ObjectManagerException {
        // A null matcher means the same as the no-argument getAll: all accounts except templates.
        return null == matcher
                ? super.getAll(new AccountTemplateMatcher(false))
                : super.getAll(matcher); 
    }
}
