package com.velledex.common.cache.authentication.impl;

import com.velledex.common.database.accounts.Account;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import app.account.urlcache.AccountCacheApi;
import app.http.headers.UrlMatcher;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * An account cache holding the most recently used accounts in memory.
 */
public class SessionAccountCacheMRU implements AccountCacheApi {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(SessionAccountCacheMRU.class.getSimpleName());

    /**
     * All known account URLs.
     */
    public final Set<String> accountUrls = new HashSet<>();

    /**
     * Most recently used accounts keyed by uid; access is guarded by synchronizing on this map.
     */
    public final MRUCache mruCache;

    /**
     * @param cacheSize maximum number of accounts kept in memory
     */
    public SessionAccountCacheMRU(final int cacheSize) {
        // The map is built in access order, so a get or put moves the entry to the tail and the
        // eldest (least recently used) entry sits at the head.
        this.mruCache = new MRUCache(cacheSize, 0.75f);
    }

    @Override
    public void release(final Account account) {
        if (account != null) {
            synchronized (mruCache) {
                // The lookup is done only for its side effect: in an access-ordered map it marks
                // the account as most recently used, so it is evicted last.
                mruCache.get(account.getUid());
            }
            logger.debug("Account cache: used account {}", account);
        }
    }

    @Override
    public Account[] getAccounts() {
        synchronized (mruCache) {
            // An empty cache yields null rather than an empty array, so callers must check for
            // null.
            return mruCache.isEmpty() ? null : mruCache.values().toArray(new Account[0]);
        }
    }

    @Override
    public void setAccounts(final Account[] accounts) {
        synchronized (mruCache) {
            accountUrls.clear();
            if (accounts != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Account cache: All accounts: {}", Arrays.toString(accounts));
                }
                final Set<Account> update = new HashSet<>(Arrays.asList(accounts));
                // Removing through the values view drops cached accounts that are not in the new
                // list while keeping the order of those that remain; a null list clears everything
                // instead.
                mruCache.values().retainAll(update);
                for (final Account a : update) {
                    // accountUrls is rebuilt from the full list, not from the cached subset, so
                    // isBlocked sees every known account even after eviction.
                    accountUrls.add(a.getUrl());
                }
            } else {
                mruCache.clear();
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Account cache: In memory accounts: {}", Arrays.toString(mruCache.values().toArray(new Account[0])));
            }
        }
    }

    @Override
    public void addAccount(final Account account) {
        synchronized (mruCache) {
            // Putting past capacity evicts the least recently used entry through
            // removeEldestEntry.
            mruCache.put(account.getUid(), account);
            logger.warn("Account cache: In memory accounts: {}", Arrays.toString(mruCache.values().toArray(new Account[0])));
        }
    }

    @Override
    public List<Account> filterAccounts(final List<Account> accounts, final Account currentAccount, final String requestedUrl,
            final String requesteUser) {
        return accounts;
    }

    @Override
    public URL getUrl(final Account account) throws NotFoundException {
        throw new NotFoundException("Not supported");
    }

    @Override
    public boolean isBlocked(final String host) {
        try {
            //get the base domain of the host, or of the raw string when it is not a URL
            String hostname;
            try {
                hostname = UrlMatcher.getBaseDomain(new URL(host).getHost());
            } catch (final MalformedURLException ignore) {
                hostname = UrlMatcher.getBaseDomain(host);
            }
            // The domain is quoted so its dots match literally, and the match is a
            // case-insensitive substring test on each account URL.
            final Pattern patern = Pattern.compile("(?i).*" + Pattern.quote(hostname) + ".*");
            synchronized (mruCache) {
                for (final String u : accountUrls) {
                    if (patern.matcher(u).matches()) {
                        return true;
                    }
                }
            }
        } catch (final Exception e) {
            // Any failure, including a null host, is logged and reported as not blocked.
            logger.error("Error checking for " + host, e);
        }
        return false;
    }

    /**
     *
     * A simple LinkedHashMap implementation for an MRU cache.<p/>
     * The access order is set to true so that each time an entry is accessed in the map, its entry is moved to the tail of the list.
     */
    public static class MRUCache extends LinkedHashMap<Integer, Account> {
        private final int capacity;

        public MRUCache(final int capacity, final float loadFactor) {
            super(capacity, loadFactor, true);
            this.capacity = capacity;
        }

        @Override
        public boolean removeEldestEntry(final Map.Entry<Integer, Account> eldest) {
            // With capacity 3, the fourth put makes size 4, so the eldest entry is dropped and the
            // size stays at 3.
            return size() > capacity;
        }
    }
}
