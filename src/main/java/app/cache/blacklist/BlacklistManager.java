/*
 * Decides whether hosts are blocked by combining in-memory allow and block sets with a
 * BlacklistDao supplied through applyConfig. Settings and the store reference are written under
 * lock and copied out under it, while the three host sets are concurrent sets used without it.
 * applyConfig must run first: store starts null, so allowHost, blockHost, shouldBlock and
 * isBlockedHost would throw NullPointerException before it.
 */
package app.cache.blacklist;

import com.velledex.common.config.BlacklistConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.exceptions.NotFoundException;

import datausage.store.BlacklistDao;
import app.cache.handler.AppIdResolver;
import app.preferences.PreferenceService;

import java.net.UnknownHostException;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Tracks blacklist settings from configuration and preferences and decides
 * which hosts are blocked.
 */
public class BlacklistManager {
    /**
     * Guards the flags, browserAppIds, blacklistCategories and the store reference written in
     * applyConfig.
     */
    public final Object lock = new Object();

    public final AppIdResolver owner;
    public boolean blacklistEnabled = false;
    public boolean safeDnsEnabled = false;
    public Set<Integer> browserAppIds = new HashSet<Integer>();
    public Set<String> blacklistCategories = new HashSet<String>();
    public long temporaryTtl = 60;
    /**
     * These sets hold normalized names, so every lookup must pass through normalize too.
     */
    public final AbstractSet<String> temporaryHosts = new ConcurrentSkipListSet<String>();
    public final AbstractSet<String> allowedHosts = new ConcurrentSkipListSet<String>();
    public final AbstractSet<String> blockedHosts = new ConcurrentSkipListSet<String>();
    public BlacklistDao store;

    /**
     * Maps null to "" and lowercases, e.g. "Example.COM" becomes "example.com".
     */
    public static String normalize(String host) {
        if (host == null) {
            host = "";
        }

        return host.toLowerCase();
    }

    public BlacklistManager(AppIdResolver owner) {
        this.owner = owner;
    }

    public void allowHost(String host) {
        BlacklistDao store;
        synchronized (lock) {
            store = this.store;
        }

        // The store receives the host as given, while the allow set gets the normalized form.
        store.markDone(host);
        allowedHosts.add(normalize(host));
    }

    public void blockHost(String host) {
        BlacklistDao store;
        synchronized (lock) {
            store = this.store;
        }

        store.remove(host);
        store.setMode(1);
        blockedHosts.add(normalize(host));
    }

    public void clearTemporaryHosts() {
        temporaryHosts.clear();
    }

    /**
     * Applies relevant configuration and Preference settings.
     */
    public void applyConfig(PreferenceService prefs, MoboConfig kc,
                            BlacklistDao store) throws UnknownHostException {
        BlacklistConfig config = kc.getGlobal().getBlacklistConfig();
        synchronized (lock) {
            temporaryTtl = kc.getGlobal().getBlacklistConfig().getTemporaryTTL();
            blacklistEnabled = prefs.getBoolean(MelvinorPreference.BLACKLIST_ENABLED);
            String[] blackListApps = kc.getGlobal().getBrowserApps();
            if (blackListApps != null) {
                for (String blackListApp : blackListApps) {
                    try {
                        // Names that cannot be resolved are skipped; this set is only added to, so
                        // ids from earlier calls stay.
                        browserAppIds.add(owner.resolveAppId(blackListApp));
                    } catch (NotFoundException e) {
                        // Ignore
                    }
                }
            }
            // Categories, unlike app ids, are replaced on each call.
            blacklistCategories.clear();
            blacklistCategories.addAll(Arrays.asList(config.getBlacklistCategories(prefs)));
            this.store = store;
            safeDnsEnabled = prefs.getBoolean(MelvinorPreference.DNS_USE_SAFE_DNS);
        }
    }

    /**
     * Returns whether connections to this host should be blocked. If
     * markAsTemporarilyVisited is set, the host is also recorded in the
     * temporary set.
     */
    public boolean shouldBlock(String host, boolean markAsTemporarilyVisited) {
        if (markAsTemporarilyVisited) {
            // Recorded before the allow check, so allowed hosts are recorded as well.
            temporaryHosts.add(normalize(host));
        }
        // Explicitly allowed hosts are never blocked.
        if (allowedHosts.contains(normalize(host))) {
            return false;
        }

        BlacklistDao store;
        synchronized (lock) {
            store = this.store;
        }

        // The raw host, not the normalized one, is checked against the store for the configured
        // categories.
        return store.containsAny(host, blacklistCategories);
    }

    public boolean isBlacklistEnabled() {
        synchronized (lock) {
            // Disabled while safe DNS is in use.
            return blacklistEnabled && !safeDnsEnabled;
        }
    }

    public boolean isBlockedHost(String host) {
        if (host == null) {
            // A null host returns false here rather than being normalized to "".
            return false;
        }

        // Hosts blocked at runtime are checked before the store.
        if (blockedHosts.contains(normalize(host))) {
            return true;
        }

        BlacklistDao store;
        synchronized (lock) {
            store = this.store;
        }

        return store.isBlacklisted(host);
    }
}
