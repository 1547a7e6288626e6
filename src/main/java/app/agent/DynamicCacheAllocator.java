/*
 * Divides a percentage of disk space among per-domain cache accounts, sizing each account's
 * cacheMax (in MB) against its measured cacheSize (in bytes). allocate serialises dynamicAllocate
 * on lock. dynamicAllocate loads the enabled accounts, scores them with updateUsage, drops stale
 * empty ones with removeStale and sorts them with rankAccounts. It then picks one branch that
 * grows, shrinks, adds or releases accounts through the sizing helpers, which return the signed
 * byte change they made. The resulting totals go into the atomic fields, which enableAccount later
 * reads to admit single accounts between passes.
 */
package app.agent;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.accounts.Account;
import com.velledex.utilities.logging.MoboLogger;

import agent.accounts.AccountManager;
import agent.commands.AccountStore;
import agent.commands.TaskHost;
import app.account.config.AccountHelper;
import app.client.Index;
import app.client.MessageTable;
import app.cache.sqlstore.BaseDao;
import app.cache.sqlstore.DomainStatisticDao;
import app.cache.sqlstore.DomainTotalStatisticDao;
import usage.stats.CacheUsage;
import usage.stats.SessionStats;
import usage.stats.StampedValue;
import app.util.ChartRenderer;
import app.preferences.NetworkPolicy;
import app.preferences.PreferenceService;
import app.cache.files.ReaderOpener;

import java.net.MalformedURLException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

public class DynamicCacheAllocator {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(DynamicCacheAllocator.class.getSimpleName());

    /**
     * Byte totals from the latest finished dynamicAllocate; enableAccount compares targetSize
     * against allocatedSize and raises allocatedSize when it admits an account.
     */
    public final AtomicLong allocatedSize = new AtomicLong();
    public final AtomicLong usedSize = new AtomicLong();
    public final AtomicLong targetSize = new AtomicLong();

    /**
     * Monitor allocate holds around dynamicAllocate, so passes started through allocate run one at
     * a time.
     */
    public final Object lock = new Object();
    public final AccountManager accountStore;
    public final TaskHost storage;
    public final Index statistics;

    public final MessageTable topSites;
    public final GlobalConfig config;

    /**
     * Whole-number percentage of free plus used bytes to target; dynamicAllocate multiplies by it
     * before dividing by 100.
     */
    public int percent = 0;
    /**
     * Epoch milliseconds of the last full ranking log; starting at 0 makes the first pass log it.
     */
    public long lastRankLog = 0;
    /**
     * Set when the target falls under the configured minimum target; disableWarned limits the
     * warning to once per disabled stretch, and both are cleared when the target recovers.
     */
    public boolean cachingDisabled = false;
    public boolean disableWarned = false;
    /**
     * Accounts enabled or created by addAccounts in the current pass; reset at the start of each
     * dynamicAllocate and used by the final account-count prune.
     */
    public int addedCount = 0;
    /**
     * When true, each pass re-measures cache sizes through accountCache and setAccountCacheMax
     * clears over-size caches; when false, recorded sizes are used and only capped.
     */
    public final boolean fetchSizes;
    public final PreferenceService domainStore;
    public final ReaderOpener context;
    public final NetworkPolicy cacheSettings;
    public final CacheStore accountCache;

    /*
        CONSTRUCTOR
     */

    public DynamicCacheAllocator(boolean fetchSizes,
                                 AccountManager accountStore,
                                 TaskHost storage,
                                 Index statistics,
                                 MessageTable topSites,
                                 GlobalConfig config,
                                 int percent,
                                 PreferenceService domainStore,
                                 ReaderOpener context,
                                 NetworkPolicy cacheSettings,
                                 CacheStore accountCache) {
        this.accountStore = accountStore;
        this.storage = storage;
        this.statistics = statistics;
        this.topSites = topSites;
        this.config = config;
        this.fetchSizes = fetchSizes;
        this.percent = percent;
        this.domainStore = domainStore;
        this.context = context;
        this.cacheSettings = cacheSettings;
        this.accountCache = accountCache;
    }

    /*
        INNER CLASS
     */

    public static class RankedAccount implements Comparable {
        /**
         * Per-pass score record: ratio orders the accounts, bytesSaved comes from usage
         * statistics, and targetSize is 110% of the measured cache size in bytes.
         */
        public Account account;
        public Float ratio;
        public long bytesSaved;
        public long targetSize;

        @Override
        public int compareTo(Object o) {
            // Compares the other ratio with this one, so Arrays.sort puts the highest ratio first;
            // index 0 is the most valuable account and removals work from the end. ratio must be
            // set before sorting.
            return ((RankedAccount) o).ratio.compareTo(ratio);
        }

        @Override
        public String toString() {
            return String.format("%s cache_max=%d | bytes_save=%d / account_size=%d = ratio=%.4f",
                                    account.getUrl(), account.getCacheMax(),
                                    bytesSaved, account.getCacheSize(), ratio);
        }
    }

    /**
     * Allocate account storage space according to a target percentage of the free plus used space.
     * @param freeSpace Free space in bytes
     */
    public long allocate(long freeSpace) {
        // A configured default percentage of 0, or unavailable caching, switches the feature off
        // and reports 0 bytes without touching the stored totals.
        if (MoboConfigInstance.get().getGlobal().getDynamicCacheTotalSizePercentDefault() == 0 || !cacheSettings.isAvailable()) {
            LOG.warn("Dynamic allocation disabled: dcapct={} caching={}", MoboConfigInstance.get().getGlobal().getDynamicCacheTotalSizePercentDefault(),
                    !cacheSettings.isAvailable());
            return 0;
        }
        synchronized (lock) {
            return dynamicAllocate(freeSpace);
        }
    }

    /**
     * Returns the total allocated bytes after the pass, or 0 when caching is unavailable or a
     * SQLException reaches the catch; if it is thrown before the totals are stored, they keep
     * their previous values.
     */
    public final long dynamicAllocate(long freeSpace) {
        long totalAllocatedSize = 0;
        if (!cacheSettings.isAvailable()) {
            LOG.warn("Caching not enabled, skipping DCA");
            return 0;
        }
        // Only this pass's additions count, because the final prune compares them against the
        // maximum account count.
        addedCount = 0;
        try {
            List<Account> accounts = ((AccountStore) storage).getEnabledAccounts();

            long totalUsedSize = 0;
            long totalMaxSize = 0;
            long totalOptimumSize = 0;
            long totalMinSize = 0;
            // New accounts get the configured default size in bytes; the 1024 * 1024L literal
            // makes the MB-to-bytes product a long.
            long newAccountSize = config.getDynamicCacheDefaultMaxMB() * (1024 * 1024L);
            int freshnessHours = config.getDynamicCacheDomainFreshnessHours();
            int accountMinMB = config.getDynamicCacheMinSizeMB();

            HashMap<String, Integer> accountIndexMap = new HashMap<>();
            ArrayList<RankedAccount> rankedAccounts = new ArrayList<>();
            // Builds one RankedAccount per enabled account and the URL-to-index map that
            // updateUsage needs, while summing the five byte totals that choose the branch below.
            for (int i = 0; i < accounts.size(); i++) {
                Account account = accounts.get(i);
                accountIndexMap.put(account.getUrl(), i);
                RankedAccount rankedAccount = new RankedAccount();
                rankedAccount.account = account;

                if (fetchSizes) {
                    account.setCacheSize(accountCache.fetchCacheSize(account));
                }

                // Score before usage data: smaller caches score higher, e.g. 100 MB gives about
                // 9.5e-9; an empty cache scores 0 and sorts at or after every other account, since
                // no score here is negative.
                if (account.getCacheSize() > 0) {
                    rankedAccount.ratio = 1f / account.getCacheSize();
                } else {
                    rankedAccount.ratio = 0f;
                }

                // Target leaves 10% headroom over the measured size: a 100 MB cache targets 110
                // MB.
                rankedAccount.targetSize = (long) (account.getCacheSize() * 1.1f);
                // Sums per account: max assumes each account may grow to at least the new-account
                // size, allocated is the current cacheMax, and optimum and min floor each account
                // at the configured minimum against its target or its measured size.
                totalMaxSize += Math.max(newAccountSize, rankedAccount.targetSize);
                totalAllocatedSize += account.getCacheMax() * (1024 * 1024L);
                totalUsedSize += Math.max(account.getCacheSize(), 0);
                totalOptimumSize += Math.max(accountMinMB * (1024 * 1024L), rankedAccount.targetSize);
                totalMinSize += Math.max(accountMinMB * (1024 * 1024L), account.getCacheSize());
                rankedAccounts.add(rankedAccount);
            }

            // Runs while list positions still match accountIndexMap, before removeStale removes
            // entries and shifts the list.
            updateUsage(rankedAccounts, accountIndexMap);

            // Domains not updated within freshnessHours count as stale; addAccounts uses the same
            // cutoff to skip old top sites.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.HOUR_OF_DAY, -1 * freshnessHours);
            long freshnessCutoff = calendar.getTimeInMillis();

            ArrayList<Account> discardedAccounts = new ArrayList<>();
            ((BaseDao) topSites).openDatabase();
            // topSites has just been opened; the finally block calls checkDatabase on it however
            // the try exits.
            removeStale(topSites, rankedAccounts, accountIndexMap, freshnessCutoff, discardedAccounts);

            int minAccountCount = config.getDynamicCacheMinAccountCount();
            // Bytes needed to give minAccountCount accounts the minimum size; used only to pick
            // the log message in the last branch.
            long minAccountSize = config.getDynamicCacheMinSizeMB() * (1024 * 1024L) * minAccountCount;
            // Single-element array so rankAccounts can hand back a second value: the
            // minimum-floored usage of the top minAccountCount accounts.
            long[] minAccountUsed = {0};
            long targetSize;

            RankedAccount[] ranked = rankAccounts(rankedAccounts, minAccountCount, accountMinMB, minAccountUsed);
            // Example: 800 MB free, 200 MB used and percent 50 give a 500 MB target.
            targetSize = (freeSpace + totalUsedSize) * percent / 100;

            // The ranking is dumped when debug logging is on, or once per configured interval.
            if (LOG.isDebugEnabled() || isRankLogDue()) {
                LOG.warn("Ranked accounts:");
                for (RankedAccount account : ranked) {
                    LOG.warn("DCA: " + account);
                }
                lastRankLog = System.currentTimeMillis();
            }

            int rankedAccountCount = ranked.length;

            // Top-site summaries, capped at the smaller of the tracking limit and the max account
            // count, are the candidates addAccounts may enable or create.
            List<StampedValue> topSitesArray = ((DomainTotalStatisticDao) topSites).getSummaries(Math.min(config.getDataUsageResourceTrackingTopSiteLimit(), config.getDynamicCacheMaxAccountCount()));
            // Exactly one branch runs, tested in order: too many accounts, too little free disk,
            // room for every account at full size, room for all minimums, room for the top
            // minAccountCount, and otherwise the bare minimum.
            if (rankedAccountCount > config.getDynamicCacheMaxAccountCount()) {
                // Releases the lowest-ranked accounts beyond the maximum; e.g. 12 ranked with a
                // max of 10 releases indices 10 and 11.
                int prune = rankedAccountCount - config.getDynamicCacheMaxAccountCount();
                LOG.warn("Pruning accounts: {} ranked accounts, max {}, removing {}", rankedAccountCount, config.getDynamicCacheMaxAccountCount(), prune);
                totalAllocatedSize += removeRanked(rankedAccountCount - prune, ranked, rankedAccountCount);
                rankedAccountCount -= prune;
            } else if (freeSpace / (1024 * 1024) < config.getMinFreeSpaceMB()) {
                LOG.warn("Free space below minimum allowed, removing accounts freeSpace={} minFreeSpaceMB={}", freeSpace, config.getMinFreeSpaceMB());
                // Low free disk releases every ranked account and zeroes the target.
                totalAllocatedSize += removeRanked(0, ranked, rankedAccountCount);
                targetSize = 0;
                rankedAccountCount = 0;
            } else if (targetSize > totalMaxSize && targetSize > totalAllocatedSize) {
                LOG.warn("Adding accounts, targetSize={} totalMaxSize={} totalAllocatedSize={}", targetSize, totalMaxSize, totalAllocatedSize);
                // Grows existing accounts first, then spends what is left of the target on new
                // accounts at newAccountSize each, with creation of unknown domains allowed.
                totalAllocatedSize += growAllocation(targetSize - totalAllocatedSize, newAccountSize, ranked, rankedAccountCount, true);
                totalAllocatedSize += addAccounts(targetSize - totalAllocatedSize, topSitesArray, newAccountSize, accountIndexMap, freshnessCutoff, true);
            } else if (targetSize >= totalMinSize) {
                // resetMin stays true unless accounts were grown, so a later shrink can cut down
                // to the minimum size instead of stopping at each account's target.
                boolean resetMin = true;
                long deltaAllocated = 0;
                // Only the surplus above the optimum sum is handed out, growing accounts toward
                // their targetSize but not past it.
                if (targetSize > totalOptimumSize) {
                    LOG.warn("Increasing allocated by {} targetSize={} totalMinSize={}",
                            targetSize - totalOptimumSize, targetSize, totalMinSize);
                    deltaAllocated = growAllocation(targetSize - totalOptimumSize, newAccountSize, ranked, rankedAccountCount, false);
                    totalAllocatedSize += deltaAllocated;
                    resetMin = false;
                } else {
                    LOG.warn("No room to increase, targetSize={} totalMinSize={} totalOptimumSize={}",
                            targetSize, totalMinSize, totalOptimumSize);
                }
                // Bytes left after the min sum and the growth go to existing accounts for fresh
                // top sites, without creating new ones.
                if (targetSize > totalMinSize + deltaAllocated) {
                    LOG.warn("Adding new accounts, targetSize={} totalMinSize={} deltaAllocated={}",
                            targetSize, totalMinSize, deltaAllocated);
                    totalAllocatedSize += addAccounts(targetSize - totalMinSize - deltaAllocated, topSitesArray, newAccountSize, accountIndexMap, freshnessCutoff, false);
                }
                // Additions can overshoot, so the total is trimmed back to the target starting
                // from the lowest-ranked accounts.
                if (targetSize < totalAllocatedSize) {
                    LOG.warn("Decreasing allocated by {} targetSize={} totalMinSize={} totalAllocatedSize={}",
                            totalAllocatedSize - targetSize, targetSize, totalMinSize, totalAllocatedSize);
                    totalAllocatedSize += shrinkAllocation(totalAllocatedSize - targetSize, accountMinMB, ranked, rankedAccountCount, resetMin);
                }
            } else if (targetSize >= minAccountUsed[0]) {
                LOG.warn("Removing accounts, targetSize={} minAccountUsed={}", targetSize, minAccountUsed[0]);
                // Releases accounts from the bottom without touching the first minAccountCount,
                // and stops once the allocation fits; rankedAccountCount tracks this so the shrink
                // only sees the kept accounts.
                if (ranked.length > 0) {
                    for (int i = rankedAccountCount - 1; i >= minAccountCount; --i) {
                        totalAllocatedSize -= ranked[i].account.getCacheMax() * (1024 * 1024L);
                        releaseAccount(discardedAccounts, ranked[i].account);
                        rankedAccountCount = i;

                        if (totalAllocatedSize <= targetSize)
                            break;
                    }
                    // If releases alone were not enough, the kept accounts are shrunk toward the
                    // minimum size.
                    if (totalAllocatedSize > targetSize) {
                        LOG.warn("decreaseAllocated: totalAllocatedSize={} targetSize={}", totalAllocatedSize, targetSize);
                        totalAllocatedSize += shrinkAllocation(totalAllocatedSize - targetSize, accountMinMB, ranked, rankedAccountCount, true);
                    }
                }
            } else {
                // Keeps only the top minAccountCount accounts and shrinks them all toward the
                // minimum size, whether or not the target covers their minimum.
                if (targetSize < minAccountSize) {
                    LOG.warn("Less than minimum accounts, doing nothing, targetSize={} minAccountSize={}", targetSize, minAccountSize);
                } else {
                    LOG.warn("Minimum accounts, targetSize={} minAccountSize={}", targetSize, minAccountSize);
                }
                // discard accounts
                totalAllocatedSize += removeRanked(minAccountCount, ranked, rankedAccountCount);
                // shrink allocations on remaining accounts
                totalAllocatedSize += shrinkAllocation(totalAllocatedSize - targetSize, accountMinMB, ranked, Math.min(minAccountCount, rankedAccountCount), true);
                rankedAccountCount = Math.min(minAccountCount, rankedAccountCount);
            }

            // Example: 8 ranked plus 5 added with a max of 10 prunes 3, releasing ranked indices 5
            // to 7; newly added accounts are kept.
            if (rankedAccountCount + addedCount > config.getDynamicCacheMaxAccountCount()) {
                // ranked and newly added accounts together exceed the maximum account count
                int prune = Math.min(rankedAccountCount, rankedAccountCount + addedCount - config.getDynamicCacheMaxAccountCount());
                LOG.warn("Pruning accounts: {} ranked accounts, {} added accounts, max {}, removing {}", rankedAccountCount, addedCount,  config.getDynamicCacheMaxAccountCount(), prune);
                totalAllocatedSize += removeRanked(rankedAccountCount - prune, ranked, rankedAccountCount);
            }

            LOG.warn(String.format("%,d free + %,d used * %d%% = %,d target, %,d allocated", freeSpace, totalUsedSize, percent, targetSize, totalAllocatedSize));

            // Stored only after a full pass, so enableAccount works from the latest finished pass.
            allocatedSize.set(totalAllocatedSize);
            usedSize.set(totalUsedSize);
            this.targetSize.set(targetSize);

            ((AccountStore) storage).refreshIfUpdated();
            // A target under the configured minimum target releases every account in the store,
            // not only the ranked ones, and marks caching disabled until a later pass clears it.
            long minTargetSize = config.getDynamicCacheMinTargetSizeMB() * (1024 * 1024L);
            if (minTargetSize > this.targetSize.get()) {
                cachingDisabled = true;
                for (Account account : ((AccountStore) storage).getAllAccounts()) {
                    releaseAccount(((AccountStore) storage).getAllAccounts(), account);
                }
                if (!disableWarned) {
                    LOG.warn("Disabling caching: targetSize={} > minTargetSize={}", this.targetSize.get(), minTargetSize);
                    disableWarned = true;
                } else {
                    LOG.debug("Disabled caching: targetSize={} > minTargetSize={}", this.targetSize.get(), minTargetSize);
                }
            } else {
                if (cachingDisabled) {
                    LOG.warn("Re-enable caching, targetSize={} minTargetSize={}", this.targetSize.get(), minTargetSize);
                }
                cachingDisabled = false;
                disableWarned = false;
            }


        } catch (SQLException e) {
            LOG.error("Allocation error", e);
            return 0;
        } finally {
            ((BaseDao) topSites).checkDatabase();
        }

        return totalAllocatedSize;
    }

    public final void updateUsage(ArrayList<RankedAccount> rankedAccounts, Map<String, Integer> accountIndexMap) throws SQLException {
        try {
            Calendar calendar = Calendar.getInstance();
            long today = calendar.getTimeInMillis();
            calendar.add(Calendar.DAY_OF_MONTH, -1 * config.getDataUsageStatisticsCutoffDays());
            long lastMonth = calendar.getTimeInMillis();

            ((BaseDao) statistics).openDatabase();
            List<CacheUsage> useList;

            // The summary-limit setting chooses between asking for 100 rows or passing 0.
            if (ChartRenderer.isSummaryLimitEnabled()) {
                useList = ((DomainStatisticDao) statistics).queryDomainSummaries(lastMonth, today, 100);
            } else {
                useList = ((DomainStatisticDao) statistics).queryDomainSummaries(lastMonth, today, 0);
            }

            for (int i = 0; i < useList.size(); i++) {
                String domain = useList.get(i).source;
                if (domain != null) {
                    Integer accountIndex = accountIndexMap.get("http://" + domain + "/");
                    if (accountIndex != null) {
                        RankedAccount rankedAccount = rankedAccounts.get(accountIndex);
                        rankedAccount.bytesSaved = useList.get(i).bytesFromCache;
                        // Accounts with no savings or no measured size keep their 1/size or 0
                        // score.
                        if (rankedAccount.bytesSaved > 0 && rankedAccount.account.getCacheSize() > 0) {
                            rankedAccount.ratio = (float) rankedAccount.bytesSaved / rankedAccount.account.getCacheSize();
                        }
                    }
                } else {
                    LOG.info("Cached domain not in top daily list: {}", domain);
                }
            }
        } finally {
            ((BaseDao) statistics).checkDatabase();
        }
    }

    // shrinks the accounts below startIdx, from the bottom up, until amountToShrink bytes have been shrunk
    public final long shrinkAllocation(long amountToShrink, int accountMinMB, RankedAccount[] ranked, int startIdx, boolean resetMax) {
        // loop from bottom of list, diff between target size and max
        long delta = 0;
        // delta counts released bytes as a positive number, since setAccountCacheMax returns a
        // negative change when shrinking; it is returned negated so callers can add it to their
        // total.
        int sizeMB;
        long sizeMax;
        // A negative request, meaning the allocation is already under target, changes nothing.
        if (amountToShrink < 0) {
            return delta;
        }

        for (int idx = startIdx-1; idx >= 0; --idx) {
            // resetMax floors every account at the minimum size; otherwise each keeps at least its
            // own target.
            if (resetMax) {
                sizeMax = accountMinMB * (1024 * 1024L);
            } else {
                sizeMax = Math.max(ranked[idx].targetSize, accountMinMB * (1024 * 1024L));
            }
            // maximum space that can be released (in bytes)
            long maxShrink = ranked[idx].account.getCacheMax() * (1024 * 1024L) - sizeMax;
            // Example: 30 MB to shrink, cacheMax 100 MB, floor 20 MB: maxShrink of 80 MB covers
            // it, so the account drops to 70 MB, the loop stops and -30 MB is returned.
            if (delta + maxShrink > amountToShrink) {
                // this one won't max out the delta, just shrink it a bit
                sizeMB = (int) Math.ceil(((double) amountToShrink - delta) / (1024 * 1024));
                delta -= setAccountCacheMax(ranked[idx].account, ranked[idx].account.getCacheMax() - sizeMB);
                break;
            } else if (maxShrink > 0) {
                // not enough delta for an exact match, zero it out
                sizeMB = (int) (sizeMax / (1024 * 1024));
                delta -= setAccountCacheMax(ranked[idx].account, sizeMB);
            }
        }

        return -delta;
    }

    // loops up to startIdx
    public final long growAllocation(long amountToGrow, long defaultMaxSize, RankedAccount[] ranked, int startIdx, boolean toMax) {
        // Accounts are visited from the top rank, so the best accounts grow first; delta is the
        // positive byte growth so far.
        long delta = 0;
        int sizeMB;
        // diff between max and target size
        if (amountToGrow < 0) {
            return delta;
        }

        for (int idx = 0; idx < startIdx; ++idx) {
            // target size in bytes
            long targetSize;
            // toMax lets each account reach at least the new-account default rather than only 110%
            // of its size.
            if (toMax) {
                targetSize = Math.max(ranked[idx].targetSize, defaultMaxSize);
            } else {
                targetSize = ranked[idx].targetSize;
            }
            long maxGrow = targetSize - (ranked[idx].account.getCacheMax() * (1024 * 1024L));
            // Example: 50 MB to grow; the first account at 100 MB with a 110 MB target grows fully
            // to 110 MB, and if the next has 60 MB of room it grows by the remaining 40 MB and the
            // loop stops.
            if (delta + maxGrow >= amountToGrow) {
                // this one won't max out the delta, just grow it a bit
                sizeMB = (int) Math.floor(((double) amountToGrow - delta) / (1024 * 1024));
                delta += setAccountCacheMax(ranked[idx].account, ranked[idx].account.getCacheMax() + sizeMB);
                break;
            } else if (maxGrow > 0) {
                // not enough delta for an exact match, max it out
                sizeMB = (int) Math.floor((double) targetSize / (1024 * 1024));
                // Returns a positive number of bytes grown, since each growth delta is added;
                // callers add this to totalAllocatedSize, so growth raises that total.
                delta += setAccountCacheMax(ranked[idx].account, sizeMB);
            }
        }

        return delta;
    }

    // sorts by ratio and adds the minimum usage of the top accounts to minAccountUsed[0]
    public final RankedAccount[] rankAccounts(ArrayList<RankedAccount> rankedAccounts, int minAccountCount, long accountMinMB, long[] minAccountUsed) {
        // Sorts a copy with RankedAccount.compareTo; each of the top minAccountCount accounts adds
        // the larger of the minimum size and its measured size, e.g. a 20 MB minimum with top
        // sizes 5 MB and 50 MB adds 70 MB.
        int rankedAccountCount = rankedAccounts.size();
        RankedAccount[] ranked = new RankedAccount[rankedAccountCount];
        rankedAccounts.toArray(ranked);
        Arrays.sort(ranked);
        int sortedAccountsToCalculate = Math.min(minAccountCount, rankedAccountCount);
        for (int i = 0; i < sortedAccountsToCalculate; ++i) {
            minAccountUsed[0] += Math.max(accountMinMB * (1024 * 1024), ranked[i].account.getCacheSize());
        }
        return ranked;
    }

    // drops empty, unused accounts whose domain has not been updated since freshnessCutoff
    public final void removeStale(MessageTable table, ArrayList<RankedAccount> rankedAccounts, Map<String, Integer> accountIndexMap, long freshnessCutoff, List<Account> discardedAccounts)
            throws SQLException {
        // Only empty accounts with no recorded savings are candidates, and only when history
        // exists and its first entry is older than the cutoff.
        for (int i = 0; i < rankedAccounts.size(); i++) {
            RankedAccount rankedAccount = rankedAccounts.get(i);
            if (rankedAccount.account.getCacheSize() == 0 && rankedAccount.bytesSaved == 0) {
                String domain = rankedAccount.account.getUrl().substring(7, rankedAccount.account.getUrl().length() - 1);
                LinkedList<SessionStats> history = (LinkedList) ((DomainTotalStatisticDao) table).getByDomain(domain);
                if (history.size() > 0) {
                    SessionStats latest = history.get(0);
                    if (latest.updateDate < freshnessCutoff) {
                        // After a removal the map's values no longer match list positions; the
                        // code that follows reads only its keys.
                        rankedAccounts.remove(i);
                        accountIndexMap.remove(rankedAccount.account.getUrl());
                        LOG.info("Removing account: {} lastUpdateDate={} freshnessCutoff={}", rankedAccount.account, latest.updateDate,
                                freshnessCutoff);
                        releaseAccount(discardedAccounts, rankedAccount.account);
                        // Steps back so the element that shifted into slot i is checked too.
                        i--;
                    }
                }
            }
        }
    }

    /**
     * Accounts with a server oid are kept but disabled and persisted; others are removed from the
     * store, with the given list passed along.
     */
    public final void releaseAccount(List<Account> accountStore, Account account) {
        if (AccountHelper.hasServerOid(account)) {
            LOG.info("Disabling account: {} {}", account.getUrl(), account.getCacheMax());
            account.setEnabled(false);
            ((AccountStore) storage).updateAccount(account);
            accountCache.setAccountEnabled(account, true, context);
        } else {
            LOG.info("Removing account: {} {}", account.getUrl(), account.getCacheMax());
            ((AccountStore) storage).removeAccount(account, accountStore);
        }
    }

    // will delete (disable) all the entries between startIdx and less than rankedAccountCount
    public final long removeRanked(int startIdx, RankedAccount[] ranked, int rankedAccountCount) {
        // Returns the released cacheMax as negative bytes, e.g. accounts at 100 MB and 50 MB give
        // -150 MB; an empty range returns 0.
        long delta = 0;
        ArrayList<Account> accountStore = new ArrayList<>();
        for (int i = startIdx; i < rankedAccountCount; ++i) {
            delta -= ranked[i].account.getCacheMax() * (1024 * 1024L);
            releaseAccount(accountStore, ranked[i].account);
        }
        return delta;
    }

    public final long setAccountCacheMax(Account account, int newCacheMax) {
        // Returns the actual change in bytes: positive when growing, negative when shrinking, 0
        // when unchanged; e.g. 100 MB to 70 MB returns -31,457,280.
        int prevCacheMax = account.getCacheMax();
        if (prevCacheMax != newCacheMax) {
            // The setter is given the configured max size, so the stored value may differ from the
            // request; rereading it keeps the returned delta equal to what was stored.
            account.setCacheMax(newCacheMax, config.getMaxSize());
            newCacheMax = account.getCacheMax(); // detect if it changed
            ((AccountStore) storage).updateAccount(account);
            LOG.info("Account {} CacheMax from {} to {}", account.getUrl(), prevCacheMax, newCacheMax);
            // Without measured sizes, the recorded size is capped at the new max so the next pass
            // sees it in bounds; with them, an over-size cache is cleared for the account's uid
            // with no excluded keys.
            if (!fetchSizes) {
                if (account.getCacheSize() > (long)newCacheMax * (1024*1024)) {
                    account.setCacheSize((long)newCacheMax * (1024 * 1024));
                }
            }
            if (fetchSizes && account.getCacheSize() > (long)newCacheMax * (1024*1024)) {
                accountCache.clearUidCache(accountStore, account.getUid(), new HashSet<>());
            }
        }
        // The long cast keeps large MB differences from overflowing int.
        return (long)(newCacheMax - prevCacheMax) * (1024 * 1024);
    }

    public final boolean isRankLogDue() {
        // True once the configured interval has passed since lastRankLog.
        return lastRankLog < System.currentTimeMillis() - config.getDynamicCacheRankedAccountLogIntervalMS();
    }

    public final long addAccounts(long amountToGrow, List<StampedValue> topList, long newAccountSize, Map<String, Integer> accountIndexMap, long freshnessCutoff, boolean permitCreate) {
        // Adds accounts for fresh top sites not yet present, charging newAccountSize for each;
        // e.g. 250 MB with 100 MB accounts adds at most two, since a third would reach 300 MB.
        long delta = 0;
        for (int i = 0; i < topList.size(); ++i) {
            // Sites first seen before the freshness cutoff are skipped.
            if (topList.get(i).createdAtMillis > freshnessCutoff) {
                String url = "http://" + topList.get(i).value + "/";
                if (!accountIndexMap.containsKey(url)) {
                    // Breaks instead of continuing, so the first site that does not fit ends the
                    // scan.
                    if (delta + newAccountSize > amountToGrow) {
                        break;
                    } else {
                        // get accounts to be added
                        try {
                            AccountStore storeApi = (AccountStore) storage;
                            Account[] results = null;
                            ArrayList<Account> accountStore = new ArrayList<>();
                            try {
                                results = storeApi.accountManager.findAllByUrl(url);

                            } catch (Exception exception) {
                                AccountStore.LOGGER.warn("Error adding incoming Account to store", exception);
                                // A lookup failure is logged and rethrown unchecked, so it escapes
                                // dynamicAllocate, which only catches SQLException.
                                throw new RuntimeException(exception);
                            }
                            Collections.addAll(accountStore, results);

                            if (accountStore.size() > 0) {
                                // An existing record is re-enabled at the default size; delta is
                                // charged the full newAccountSize, not the change
                                // setAccountCacheMax reports.
                                Account account = accountStore.get(0);
                                // accommodate previously disabled accounts
                                LOG.info("Enabling account: {}", account.getUrl());
                                account.setEnabled(true);
                                setAccountCacheMax(account, (int) (newAccountSize / (1024 * 1024)));
                                ((AccountStore) storage).updateAccount(account);
                                delta += newAccountSize;
                            } else if (permitCreate) {
                                LOG.info("Creating account: {}",  topList.get(i).value);
                                // Creation happens only when permitCreate is true, which only the
                                // all-accounts-fit branch passes.
                                AccountHelper.createAccount(url, true, null, storage);
                                delta += newAccountSize;
                            }
                            // Counted only when an account was enabled or created.
                            if (accountStore.size() > 0 || permitCreate) {
                                ++addedCount;
                            }
                        } catch (
                                MalformedURLException e) {
                            // ignore
                        }
                    }
                }
            }
        }
        return delta;
    }

    /**
     * Admits an account between passes only if the last target leaves room for its full cacheMax;
     * e.g. target 500 MB and allocated 450 MB admit a 40 MB account, raising allocated to 490 MB,
     * but refuse a 60 MB one. A null account is ignored.
     */
    public void enableAccount(Account account) {
        if (account != null && (targetSize.get() - allocatedSize.get() >= (long)account.getCacheMax() * (1024 * 1024))) {
            // only enable when space is available
            if (!account.isEnabled()) {
                LOG.warn("Enabling: {}", account.getUrl());
            }
            allocatedSize.addAndGet((long)account.getCacheMax() * (1024 * 1024));
            account.setEnabled(true);
            ((AccountStore) storage).updateAccount(account);
            ((AccountStore) storage).refreshIfUpdated();
        }
    }
}
