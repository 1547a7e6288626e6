package com.velledex.common.cache.authentication;

import com.velledex.common.cache.authentication.impl.SessionAccountCacheMRU;
import com.velledex.common.config.AppConfig;
import com.velledex.common.config.CacheLookupConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpRequest;

import app.common.auth.base.data.match.rules.CredentialRules;
import app.account.match.AccountHolder;
import app.account.match.AccountMatchMarker;
import app.account.match.AccountMatcher;
import app.account.match.AccountRegistry;
import app.account.match.DomainUser;
import app.account.match.UrlCache;
import app.account.urlcache.AccountCacheApi;
import app.account.urlcache.AccountUrlCache;
import app.account.config.AccountHelper;
import app.cache.CacheMarker;
import app.cache.RecentUrlCache;
import agent.accounts.AccountManager;
import agent.accounts.AccountQuery;
import app.http.headers.UrlMatcher;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Looks up the account that matches a user and a URL, using the session account cache when it is loaded.
 */
public class AccountManagerLookup implements AccountMatchMarker
{
    public final AccountManager accountStore;

    public final AccountLookupState matchState;
    public final AccountIndex accountIndex;
    public final AccountCacheApi sessionCache;

    public final Map<Integer, Boolean> accountFlags;

    public enum UserMatchType {EXACT, FALLBACK, DEFAULT}

    /**
     * Chooses the session account cache from the global cache lookup config: an unbounded
     * AccountUrlCache when session accounts are unlimited, otherwise an MRU cache capped at the
     * configured maximum.
     */
    public AccountManagerLookup(final AccountManager accountStore, final UrlCache urlCache)
    {
        this.matchState = new AccountLookupState();
        this.accountIndex = new AccountIndex();
        this.accountFlags = new HashMap<>();
        this.accountStore = accountStore;

        final CacheLookupConfig lookupConfig = MoboConfigInstance.get().getGlobal().getCacheLookup();
        if (lookupConfig.isUnlimitedSessionAccounts())
            this.sessionCache = new AccountUrlCache();
        else
            this.sessionCache = new SessionAccountCacheMRU(lookupConfig.getMaxSessionAccounts());
    }

    /**
     * Finds the account for a request.  If nothing matches and the session cache flags the page URL, the accounts of
     * the page's domain are tried as well, and a match found there is added to the session cache.
     *
     * @param uid       The key of the indexed accounts used when no session accounts are loaded.
     * @param usr       The user name to match against the accounts.
     * @param pageUrl   The URL of the resource to match.
     * @param request   The request, which may contain a referer header.
     * @param force     Passed on as the flag setting when the active account is checked.
     * @param refresh   True to reload all accounts before matching.
     * @param recentUrlCache Decides whether a matched account becomes the active account.
     * @param prefs     The contextual preferences
     * @param marker    An optional marker that is told the URL when the active account is used.
     *
     * @return The matched account, or null if none matches
     *
     * @throws ObjectManagerException If the database query fails, an exception will be thrown
     */
    public Account findAccountForRequest(final long uid, final String usr, final String pageUrl,
                                         final HttpRequest request, final boolean force, final boolean refresh,
                                         final RecentUrlCache recentUrlCache, final Preferences prefs,
                                         final CacheMarker marker) throws ObjectManagerException
    {
        Account act = findAccountInternal(uid, usr, pageUrl, request, force, refresh, recentUrlCache, prefs, marker,
            null);
        // The domain-wide retry runs only when the first pass found nothing and the session cache
        // reports the page URL through isBlocked; a hit from it is added to the session cache so
        // later lookups can find it there.
        if (act == null && sessionCache.isBlocked(pageUrl))
        {
            // Grab a list of all accounts for the domain, and try that
            final Account[] accts = accountStore.findAllByDomain(pageUrl);
            if (accts != null)
            {
                act = findAccountInternal(uid, usr, pageUrl, request, force, refresh, recentUrlCache, prefs, marker,
                    accts);
                if (act != null)
                    sessionCache.addAccount(act);
            }
        }

        // Every account this method returns, from either pass, is handed to sessionCache.release
        // before returning.
        if (act != null)
            sessionCache.release(act);

        return act;
    }

    /**
     * Uses the session accounts when they are loaded, otherwise the accounts stored for the URL,
     * then retries with all accounts of the page's domain; unlike findAccountForRequest it throws
     * rather than returning null.
     */
    public Account findAccount(final String usr, final String pageUrl,
                               final Preferences prefs) throws ObjectManagerException, NotFoundException
    {
        final Account[] accts = sessionCache.getAccounts() != null ? sessionCache.getAccounts()
            : accountStore.findAllByUrl(pageUrl);
        Account act = selectAccount(usr, pageUrl, accts, matchState, prefs, null);
        if (act == null)
        {
            final Account[] domainAccts = accountStore.findAllByDomain(pageUrl);
            act = selectAccount(usr, pageUrl, domainAccts, matchState, prefs, null);
        }

        if (act == null)
        {
            final String msg = "Unable to find account for username = " + usr + " url = " + pageUrl;
            throw new NotFoundException(msg);
        }

        return act;
    }

    /**
     * Tries three user rules in order: EXACT, then FALLBACK only when the global config allows it
     * for the current offline or online mode, then DEFAULT. The first rule that yields an account
     * wins; lookupState is not read here.
     */
    public static Account selectAccount(final String usr, final String pageUrl, final Account[] accounts,
                                        final AccountLookupState lookupState, final Preferences prefs,
                                        final AccountCacheApi matches)
    {
        Account act = findBestMatch(usr, pageUrl, accounts, UserMatchType.EXACT, matches);

        if (act == null)
        {
            // Only fall back to other accounts when the global config allows it for the current mode
            final GlobalConfig gcfg = MoboConfigInstance.get().getGlobal();
            final boolean animateMatch;
            // prefs must not be null once the exact match fails, since isOfflineEnabled is called
            // on it.
            if (prefs.isOfflineEnabled())
                animateMatch = gcfg.isAccountFallbackOfflineEnabled();
            else
                animateMatch = gcfg.isAccountFallbackOnlineOnly();

            if (animateMatch)
            {
                act = findBestMatch(usr, pageUrl, accounts, UserMatchType.FALLBACK, matches);
            }
        }
        if (act == null)
            act = findBestMatch(usr, pageUrl, accounts, UserMatchType.DEFAULT, matches);

        return act;
    }

    /**
     * Returns null for a null account array, a null URL or a URL that java.net.URL cannot parse.
     * Three passes run in order, each only if the one before found nothing: URL rules ranked by
     * path length, subdomain accounts by host, then accounts whose match config is on host and
     * port.
     */
    public static Account findBestMatch(final String usr, final String pageUrl, final Account[] accounts,
                                        final UserMatchType matchType, final AccountCacheApi matches)
    {
        if (accounts == null || pageUrl == null)
            return null;

        Account validAct = null;
        try
        {
            final List<Account> validActs = new ArrayList<>();

            final URL pageUri = new URL(pageUrl);
            boolean animateMatch = false;
            int maxUrlLength = 0;
            for (final Account act : accounts)
            {
                // An account is a candidate only when it is enabled with a positive cache max, its
                // user passes the rule for matchType, and its host and port match the page.
                if (isCacheable(act) && userMatches(matchType, usr, act) && siteMatches(act, pageUri, matches))
                {
                    // Specifics about matching url itself
                    boolean regexMatch = false;
                    if (act.isEnabled())
                    {
                        final AppConfig appCfg = AccountHelper.resolveAppConfig(act);
                        regexMatch = UrlMatcher.isAllowedRelativeUrl(act.getUrl(), act.getSiteAliasesPatterns(), pageUrl,
                                appCfg.isUrlIgnoreCase())
                            || UrlMatcher.compareUrls(act.getUrl(), act.getSiteAliasesPatterns(), pageUrl,
                                appCfg.isUrlIgnoreCase(), true, false);
                    }

                    // A disabled account never reaches here, because regexMatch stays false for
                    // it.
                    if (regexMatch)
                    {
                        // An exact match that also has the same reference ends the search
                        if (UrlMatcher.isSameUrlWithList(act.getUrl(), act.getSiteAliasesPatterns(), pageUrl))
                        {
                            boolean refsMatch;
                            try
                            {
                                final URL actUri = new URL(act.getUrl());
                                final URL pageRefUri = new URL(pageUrl);
                                if (actUri.getRef() == null && pageRefUri.getRef() == null)
                                    refsMatch = true;
                                else if (actUri.getRef() != null && pageRefUri.getRef() != null)
                                    refsMatch = actUri.getRef().equalsIgnoreCase(pageRefUri.getRef());
                                else
                                    refsMatch = false;
                            }
                            catch (MalformedURLException e)
                            {
                                refsMatch = false;
                            }

                            if (refsMatch)
                            {
                                validAct = act;
                                animateMatch = true;
                                break;
                            }
                        }

                        // Rank the account by the length of its URL path
                        int rankLength = 0;
                        if (UrlMatcher.isAllowedRelativeUrl(act.getUrl(), act.getSiteAliasesPatterns(), pageUrl,
                            AccountHelper.resolveAppConfig(act).isUrlIgnoreCase()))
                        {
                            try
                            {
                                final String path = new URL(act.getUrl()).getPath();
                                rankLength = path.length();
                            }
                            catch (MalformedURLException e)
                            {
                                rankLength = 0;
                            }
                        }

                        if (rankLength > 0)
                            validActs.add(act);

                        // Strictly greater, so of two accounts with equal path length the first
                        // one seen stays.
                        if (rankLength > maxUrlLength)
                        {
                            validAct = act;
                            maxUrlLength = rankLength;
                        }
                    }
                }
            }

            // Several candidates without an exact match: let the matcher pick the best one
            if (validAct != null && animateMatch == false && validActs.size() > 1)
            {
                final Account newValidAct = AccountMatcher.findBestAccount(pageUri, validAct, validActs);
                validAct = newValidAct;
            }

            if (validAct == null)
            {
                // Find an account that includes subdomains and whose domain matches the page's host
                for (final Account act : accounts)
                {
                    if (isCacheable(act) &&
                        AccountHelper.resolveAppConfig(act).getIncludeSubdomains() &&
                        userMatches(matchType, usr, act) &&
                        !siteMatches(act, pageUri, matches) &&
                        hostMatches(pageUri, act, matches))
                    {
                        validAct = act;
                        break;
                    }
                }
            }

            if (validAct == null)
            {
                // Accounts whose match config matches on host and port; the last one wins
                for (final Account act : accounts)
                {
                    try
                    {
                        // A NotFoundException from the match config lookup skips that account
                        // only; unlike the passes above, this loop does not stop at the first hit,
                        // so the last matching account is kept.
                        if (isCacheable(act) &&
                            AccountHelper.resolveAppConfig(act).getCache().getAccountMatchConfig(act,
                                AccountHelper.resolveAppConfig(act).isUrlIgnoreCase(), pageUrl, null, null)
                                .getHostPort() &&
                            userMatches(matchType, usr, act) &&
                            siteMatches(act, pageUri, matches))
                        {
                            validAct = act;
                        }
                    }
                    catch (NotFoundException e)
                    {
                    }
                }
            }
        }
        catch (MalformedURLException murle)
        {
        }

        return validAct;
    }

    /**
     * Used in domain account match mode: the first account in array order with a positive cache
     * max and a matching domain wins. Enabled is not checked here, and accounts must not be null.
     */
    public static Account findFirstMatch(final URL url, final Account[] accounts, final AccountCacheApi cacheOnlyFilter)
    {
        for (final Account act : accounts)
        {
            if (act.getCacheMax() > 0 && hostMatches(url, act, cacheOnlyFilter))
                return act;
        }

        return null;
    }

    public static boolean isCacheable(Account act)
    {
        return act.isEnabled() && act.getCacheMax() > 0;
    }

    /**
     * With a cache that knows the account's URL, the page host must be that URL's base domain or
     * a subdomain of it. Otherwise, or when the cache has no URL for the account, the
     * account's own URL is compared by domain.
     */
    public static boolean hostMatches(final URL url, final Account act, AccountCacheApi cache)
    {
        if (cache != null)
        {
            try
            {
                final URL u = cache.getUrl(act);
                final String domain = UrlMatcher.getBaseDomain(u.getHost());
                final String host = url.getHost();
                return host.equals(domain) || host.endsWith("." + domain);
            }
            catch (final NotFoundException e)
            {
            }
        }

        return UrlMatcher.domainMatches(url, act.getUrl());
    }

    /**
     * A null user is treated as empty for EXACT. FALLBACK accepts only accounts with an empty user
     * when a non-empty user is given. DEFAULT accepts any account when no user is given, otherwise
     * only one that matches.
     */
    public static boolean userMatches(final UserMatchType matchType, final String usr, final Account act)
    {
        if (matchType == UserMatchType.EXACT)
            return DomainUser.matchesAccount(usr != null ? usr : "", act);
        else if (matchType == UserMatchType.FALLBACK)
        {
            // Only accounts without a user name match, and only when a user name is given
            return (act.getUser().length() != 0 || usr == null || usr.length() <= 0) ? false : true;
        }
        else
        {
            // No user name given, or the account's user matches
            return usr != null && !usr.equals("") && !DomainUser.matchesAccount(usr, act) ? false : true;
        }
    }

    /**
     * Compares host and port, with a missing port in the page URL replaced by the scheme's
     * default, e.g. 443 for https. The cached URL for the account is preferred when the cache has
     * one.
     */
    public static boolean siteMatches(Account act, final URL url, final AccountCacheApi cache)
    {
        if (cache != null)
        {
            try
            {
                final URL siteUrl = cache.getUrl(act);
                return UrlMatcher.matchesHostAndPort(siteUrl,
                                                     act.getSiteAliasesPatterns(),
                                                     url.getHost(),
                                                     url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
            }
            catch (final NotFoundException e)
            {
            }
        }

        return UrlMatcher.matchesHost(act.getUrl(),
                                      act.getSiteAliasesPatterns(),
                                      url.getHost(),
                                      url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
    }

    /**
     * Returns the flag recorded for an account, recording it as set when it is missing or when setFlags is true.
     *
     * @param act       The account to check for the flag.
     * @param setFlags  Whether the flag should be set.
     *
     * @return The recorded flag.
     */
    public synchronized boolean checkAccountFlag(final Account act, final boolean setFlags)
    {
        // Once set, an entry is never stored as false here, so this returns true for every account
        // after its first check; only refreshAccounts clears the map.
        Boolean flag = accountFlags.get(act.getUid());
        if (flag == null || setFlags)
        {
            flag = Boolean.TRUE;
            accountFlags.put(act.getUid(), flag);
        }

        return flag;
    }

    public Account findAccountForRequest(final long uid, final String usr, final String pageUrl,
                                         final HttpRequest request, final boolean force, final boolean refresh,
                                         final RecentUrlCache recentUrlCache, final Preferences prefs,
                                         final CacheMarker marker, final Account[] accounts)
        throws ObjectManagerException
    {
        return findAccountInternal(uid, usr, pageUrl, request, force, refresh, recentUrlCache, prefs, marker,
            accounts);
    }

    /**
     * The accounts come from the explicit array first, then the loaded session accounts, then the
     * index entry for uid. A refresh replaces all of them with every stored account.
     */
    public final Account findAccountInternal(final long uid, final String usr, final String pageUrl,
                                             final HttpRequest request, final boolean force, final boolean refresh,
                                             final RecentUrlCache recentUrlCache, final Preferences prefs,
                                             final CacheMarker marker, final Account[] accounts)
        throws ObjectManagerException
    {
        Account[] accts;
        final boolean fromSession;
        if (accounts != null)
        {
            accts = accounts;
            fromSession = false;
        }
        else if (sessionCache.getAccounts() != null)
        {
            accts = sessionCache.getAccounts();
            fromSession = true;
        }
        else
        {
            accts = accountIndex.getAccounts(uid);
            fromSession = false;
        }

        if (refresh)
        {
            if (logger.isDebugEnabled())
                logger.debug("Refreshing accounts for url: " + pageUrl);

            accts = refreshAccounts();
        }

        // The session cache is only consulted when the accounts came from it
        final AccountCacheApi cache = fromSession ? sessionCache : null;

        // In domain match mode user names, prefs and the active account are ignored. An
        // unparseable page or referer URL, including a missing referer, gives null.
        if (MoboConfigInstance.get().getGlobal().isDomainAccountMatchMode())
        {
            Account act = null;
            try
            {
                if (accts != null && accts.length > 0)
                {
                    act = findFirstMatch(new URL(pageUrl), accts, cache);
                    if (act == null && request != null && request.getHeaders() != null)
                    {
                        final String referer = request.getHeaders().getValue(HttpHeaders.HttpHeaderType.REFERER);
                        // A missing referer makes new URL(null) throw MalformedURLException, which
                        // the catch below turns into a null result.
                        act = findFirstMatch(new URL(referer), accts, cache);
                    }
                }
            }
            catch (MalformedURLException e)
            {
            }

            return act;
        }

        Account act = selectAccount(usr, pageUrl, accts, matchState, prefs, cache);
        if (act == null && request != null && request.getHeaders() != null)
        {
            final String referer = request.getHeaders().getValue(HttpHeaders.HttpHeaderType.REFERER);
            if (referer != null)
                act = selectAccount(usr, referer, accts, matchState, prefs, cache);
        }

        // A matched account becomes the active account only when the recent URL cache holds the
        // page URL, taking into account whether the request has a body. recentUrlCache must not be
        // null when request is not null.
        if (act != null && request != null)
        {
            final boolean hasBody = request.getBody() != null && request.getBody().length > 0;
            if (recentUrlCache.hasEntry(pageUrl, hasBody))
            {
                final AccountHolder holder = AccountHolder.getInstance();
                synchronized (holder)
                {
                    holder.account = act;
                }
                logger.warn("getBestMatch: for url=" + pageUrl + " setting activeAccount=" + act.toString());
            }
        }
        else
        {
            final AccountHolder holder = AccountHolder.getInstance();
            final Account activeAct;
            synchronized (holder)
            {
                activeAct = holder.account;
            }

            if (activeAct != null && !checkAccountFlag(activeAct, force))
            {
                logger.warn("getBestMatch: for url=" + pageUrl + " using activeAccount=" + activeAct.toString());
                if (marker != null)
                    marker.onActiveAccount(pageUrl);

                act = activeAct;
            }
        }

        return act;
    }

    /**
     * Finds the accounts for a URL.  If there are none, the accounts for the URL's host and port are looked up and
     * those whose match config matches on host and port are returned.
     *
     * @param url The URL to find accounts for.
     *
     * @return The accounts that exist for the specified URL.
     * @throws ObjectManagerException  Thrown if the accounts could not be found.
     */
    public Account[] findAccountsByUrl(final String url)
        throws ObjectManagerException
    {
        Account[] accts = accountStore.findBy(url, null, Boolean.TRUE);

        // The host and port lookup runs only when the URL lookup found nothing. Its result,
        // filtered to accounts whose match config is on host and port, replaces the empty result,
        // even if the filter keeps none.
        if (accts == null || accts.length == 0)
        {
            try
            {
                final URL uri = new URL(url);
                final Account[] hostAccts = accountStore.findBy(null, new AccountQuery(uri.getHost(), uri.getPort()),
                    Boolean.TRUE);

                if (hostAccts != null)
                {
                    final List<Account> actList = new LinkedList<>();
                    for (final Account acct : hostAccts)
                    {
                        // Match on url and port
                        if (AccountHelper.resolveAppConfig(acct).getCache()
                                .getAccountMatchConfig(acct, AccountHelper.resolveAppConfig(acct).isUrlIgnoreCase(), url, null,
                                        null).getHostPort())
                            actList.add(acct);
                    }

                    // Convert back to array
                    accts = actList.toArray(new Account[actList.size()]);
                }
            }
            catch (final MalformedURLException | NotFoundException e)
            {
                // Keep the accounts found by the URL lookup
            }
        }

        if (logger.isDebugEnabled())
            logger.debug("accts.length = " + (accts != null ? accts.length : 0));

        return accts;
    }

    /**
     * Force a refresh of the account list.
     *
     * @return the new list of account objects
     *
     */
    public synchronized Account[] refreshAccounts() throws ObjectManagerException
    {
        // Clearing the flags after loading the new list means every account's flag starts unset
        // again.
        final Account[] accounts = accountStore.getAll();
        sessionCache.setAccounts(accounts);

        accountFlags.clear();

        return sessionCache.getAccounts();
    }

    /**
     * Sets the new password on the indexed accounts that share the account's credentials, then adds the account to
     * the registry.
     */
    public void fixAccountPassword(final Account act, final String user, final String passwd, final Preferences prefs,
                                   final AccountRegistry defaultAcctReg)
    {
        final List<Account> acctsToWrite = new ArrayList<>();
        // The index is read under its own lock, the same one getAccounts takes, so entries cannot
        // change while they are scanned.
        synchronized (accountIndex)
        {
            final Iterator<Account[]> indexIter = accountIndex.accountsByUid.values().iterator();
            while (indexIter.hasNext())
            {
                for (final Account other : indexIter.next())
                {
                    if (CredentialRules.sharesCredentials(act, other, user, passwd))
                        acctsToWrite.add(other);
                }
            }
        }
        // Only the accounts the session cache keeps from this list get the new password. Without
        // prefs nothing is written, but the account is still added to the registry.
        final List<Account> filteredAccounts = sessionCache.filterAccounts(acctsToWrite, act, user, passwd);

        if (prefs != null && filteredAccounts != null)
        {
            try
            {
                final Iterator<Account> iter = filteredAccounts.iterator();
                while (iter.hasNext())
                {
                    final Account curAct = iter.next();
                    // Each account is encrypted with the preferences key and saved one at a time.
                    // The first failure stops the loop, leaving any earlier accounts already
                    // saved.
                    curAct.setPw(passwd, prefs.getKey());

                    logger.warn("Fixing password for acct: " + curAct);
                    accountStore.updateObject(curAct);
                }
            }
            catch (final ObjectManagerException ome)
            {
                logger.warn("AccountManagerLookup.fixAccountPassword", ome);
            }
            catch (final NotFoundException nfe)
            {
                logger.warn("AccountManagerLookup.fixAccountPassword", nfe);
            }
        }

        // The registry's list is locked while the account is added; nothing here stops the same
        // account from being added twice.
        synchronized(defaultAcctReg.registry)
        {
            defaultAcctReg.registry.add(act);
        }
    }

    public static class AccountIndex
    {
        public final Map<Long, Account[]> accountsByUid = new HashMap<>();

        public final synchronized Account[] getAccounts(long uid)
        {
            return accountsByUid.get(uid);
        }
    }

    public static class AccountLookupState
    {
        public AccountLookupState()
        {
            new HashMap<>();
            new HashMap<>();
        }
    }

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(AccountManagerLookup.class.getName());
}
