package com.velledex.manager.datausage;

import com.velledex.cache.domainblacklist.DomainBlacklist;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.datausage.Utils;
import com.velledex.manager.datausage.intermediate.DataUsageIntermediateStorage;
import com.velledex.utilities.logging.MoboLogger;

import agent.commands.TaskHost;
import app.agent.QuotaTracker;
import app.cache.sqlstore.BaseDao;
import app.cache.sqlstore.DomainBlacklistDao;
import app.cache.sqlstore.DomainStatisticDao;
import app.cache.sqlstore.DomainTotalStatisticDao;
import app.cache.sqlstore.ResourceStatisticDao;
import app.client.Index;
import app.client.MailStore;
import app.client.MessageTable;
import app.client.ResourceStatisticReader;
import app.client.SchemaTable;
import app.usage.aggregate.model.AggregatedStatistic;
import app.usage.aggregate.model.DomainAggregateKey;
import app.usage.aggregate.model.RequestAggregateKey;
import usage.stats.BaseUsageRecord;
import usage.stats.SessionStats;
import usage.stats.StampedValue;
import usage.stats.UsageRecord;
import usage.stats.UsageRow;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;

/**
 * The savings statistics pass: moves what DataUsageAggregatorIntermediate collected per domain
 * (DataUsageIntermediateStorage) into the data-usage database (domain_statistic rows, resource
 * statistics, daily cached bytes, the day's user_statistics rows, which move into monthly_statistics
 * once past the statistics cutoff), counts the items Safe Web blocked, and names the top sites
 * whose resources are tracked. Wired by the cache manager's configureDataUsageAggregator.
 */
public enum DataUsageAggregator {
    INSTANCE;

    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(DataUsageAggregator.class.getSimpleName());

    /** Statistics are kept per app (set from the stats-by-app setting). */
    public static volatile boolean statsByApp;

    private Index dailyDomainCachedBytesDataSource;
    private MessageTable domainStatisticDataSource;
    private ResourceStatisticReader trackedResourceDataSource;
    private MailStore userStatisticsDataSource;
    private MailStore monthlyStatisticDataSource;
    private DataUsageIntermediateStorage intermediateStorage;
    private DataUsageAggregatorIntermediate aggregatorIntermediate;
    private GlobalConfig globalConfig;
    private TaskHost accountStore;
    private DomainBlacklist domainBlacklist;
    private QuotaTracker serverQuotaManager;
    private SchemaTable domainBlacklistDataSource;
    private final AtomicInteger pendingBlockedItems = new AtomicInteger();
    private volatile boolean terminated;
    private final ReentrantLock passLock = new ReentrantLock();

    /**
     * Counts blocked requests for the Safe Web counter (blocked_items, one row a day). Counts
     * made before the blacklist store is wired are kept and written with the next count.
     */
    public void incrementBlockedItems(int count) {
        int pending = pendingBlockedItems.addAndGet(count);
        SchemaTable store = domainBlacklistDataSource;
        if (store == null || pending <= 0) {
            return;
        }
        pending = pendingBlockedItems.getAndSet(0);
        try {
            ((DomainBlacklistDao) store).addBlockedCount(pending);
        } catch (SQLException e) {
            pendingBlockedItems.addAndGet(pending);
            LOGGER.warn("Unable to record blocked items", e);
        }
    }

    /** The domains with the most traffic, as many as resource tracking follows. */
    public List<StampedValue> getTopSites() throws SQLException {
        int limit = globalConfig == null ? 10 : globalConfig.getDataUsageResourceTrackingTopSiteLimit();
        ((BaseDao) domainStatisticDataSource).openDatabase();
        return ((DomainTotalStatisticDao) domainStatisticDataSource).getSummaries(limit);
    }

    /**
     * Writes the intermediate results to the database and clears them; answers how many domain,
     * resource and open-connection entries were written.
     */
    public int[] aggregate() {
        int[] counts = new int[3];
        if (terminated || intermediateStorage == null || domainStatisticDataSource == null) {
            LOGGER.warn("Aggregator not configured or terminated, skipping");
            return counts;
        }
        passLock.lock();
        try {
            // the stores are opened here, as every other user of them opens them
            for (Object store : new Object[] {domainStatisticDataSource, dailyDomainCachedBytesDataSource,
                    trackedResourceDataSource, userStatisticsDataSource, monthlyStatisticDataSource}) {
                if (store != null) {
                    ((BaseDao) store).openDatabase();
                }
            }
            for (Map.Entry<RequestAggregateKey, List<AggregatedStatistic>> e
                    : intermediateStorage.fetchClearDomainAggregatedStats().entrySet()) {
                AggregatedStatistic sum = sum(e.getValue());
                addToDomainStatistic(e.getKey(), sum, false);
                if (userStatisticsDataSource != null) {
                    addToUserStatistic(e.getKey(), sum);
                }
                if (dailyDomainCachedBytesDataSource != null && sum.bytesReceived > 0) {
                    ((DomainStatisticDao) dailyDomainCachedBytesDataSource).insertStat(e.getKey().domain,
                            e.getKey().timestamp, sum.bytesReceived, e.getKey().connectionType);
                }
                counts[0]++;
            }
            for (Map.Entry<DomainAggregateKey, List<AggregatedStatistic>> e
                    : intermediateStorage.fetchClearResourceAggregatedStats().entrySet()) {
                if (trackedResourceDataSource != null) {
                    addToResourceStatistic(e.getKey(), sum(e.getValue()));
                    counts[1]++;
                }
            }
            for (Map.Entry<RequestAggregateKey, List<AggregatedStatistic>> e
                    : intermediateStorage.fetchClearOpenConnectionAggregatedStats().entrySet()) {
                addToDomainStatistic(e.getKey(), sum(e.getValue()), true);
                counts[2]++;
            }
            if (userStatisticsDataSource != null && monthlyStatisticDataSource != null
                    && monthlyStatisticDataSource.isEmpty()) {
                moveToMonthlyStatistics();
            }
            incrementBlockedItems(0);
            if (aggregatorIntermediate != null) {
                aggregatorIntermediate.updateTopSites(getTopSites());
            }
        } catch (SQLException e) {
            LOGGER.error("Database error while aggregating", e);
        } finally {
            passLock.unlock();
        }
        return counts;
    }

    /**
     * Adds up the statistics of one key. The fields hold what AggregatedStatistic.accumulate fills
     * them with from the proxy's DomainStatistic (read as DataUsageStatsGatherer.collectAggregatedDomains
     * reads them): bytesSent/bytesReceived the bytes in from the network/cache, setupTime/responseTime
     * the bytes out to the network/from the cache, bytesIn/bytesOut the request time (not)/(from the)
     * cache, chunkBytes/networkBytes the encrypted bytes in/out, cachedBytes/throttleTime the
     * non-encrypted ones, nonZeroCount the requests served from the cache, maxTransferTime/
     * sumTransferTime the original/compressed content length, cacheHitCount the compressed requests,
     * tunnelCount the forwarded ones, slowCount those compressed larger than the original, retryCount
     * the throttled ones, signalSum the video savings, priorityCount the double-tap winners.
     */
    private static AggregatedStatistic sum(List<AggregatedStatistic> stats) {
        AggregatedStatistic total = new AggregatedStatistic();
        for (AggregatedStatistic s : stats) {
            total.requestCount += s.requestCount;
            total.bytesSent += s.bytesSent;
            total.bytesReceived += s.bytesReceived;
            total.setupTime += s.setupTime;
            total.responseTime += s.responseTime;
            total.bytesIn += s.bytesIn;
            total.bytesOut += s.bytesOut;
            total.chunkBytes += s.chunkBytes;
            total.networkBytes += s.networkBytes;
            total.cachedBytes += s.cachedBytes;
            total.throttleTime += s.throttleTime;
            total.nonZeroCount += s.nonZeroCount;
            total.maxTransferTime += s.maxTransferTime;
            total.sumTransferTime += s.sumTransferTime;
            total.cacheHitCount += s.cacheHitCount;
            total.tunnelCount += s.tunnelCount;
            total.slowCount += s.slowCount;
            total.retryCount += s.retryCount;
            total.signalSum += s.signalSum;
            total.priorityCount += s.priorityCount;
            total.durationTotal += s.durationTotal;
            total.durationCount += s.durationCount;
        }
        return total;
    }

    /** Adds the totals to the domain_statistic row of the same key, or makes that row. */
    private void addToDomainStatistic(RequestAggregateKey key, AggregatedStatistic sum, boolean openConnections)
            throws SQLException {
        DomainTotalStatisticDao dao = (DomainTotalStatisticDao) domainStatisticDataSource;
        SessionStats row = null;
        for (SessionStats candidate : dao.getByDomain(key.domain)) {
            if (sameKey(candidate, key)) {
                row = candidate;
                break;
            }
        }
        boolean isNew = row == null;
        if (isNew) {
            row = new SessionStats();
            row.domain = key.domain;
            row.statSource = key.statSource;
            row.statSourceName = key.statSourceName;
            row.tunnelled = key.tunnelled;
            row.operatingMode = key.operatingMode;
            row.domainCached = key.domainCached;
            row.connectionType = key.connectionType;
            row.connectionSubType = key.connectionSubType;
            row.optimizationLevel = key.optimizationLevel;
            row.serverRegionHost = key.serverRegionHost;
            row.serverRegionPort = key.serverRegionPort;
            row.videoThrottleRate = key.videoThrottleRate;
            row.protectionLevel = key.protectionLevel;
            row.networkAccessPointId = key.networkAccessPointId;
            row.activeNetwork = key.activeNetwork;
            row.signalLevel = key.signalLevel;
            row.bondMode = key.bondMode;
            row.createDate = System.currentTimeMillis();
        }
        if (openConnections) {
            row.openConnectionsCount += sum.durationCount;
            row.openConnectionsDuration += sum.durationTotal;
        } else {
            long bytesIn = sum.bytesSent + sum.bytesReceived;
            long bytesOut = sum.setupTime + sum.responseTime;
            row.requestsTotal += sum.requestCount;
            row.bytesInTotal += bytesIn;
            row.bytesOutTotal += bytesOut;
            row.bytesInFromCache += sum.bytesReceived;
            row.bytesOutFromCache += sum.responseTime;
            row.requestsServedFromCache += sum.nonZeroCount;
            row.durationMillis += sum.bytesIn;
            row.durationMillisFromCache += sum.bytesOut;
            row.bytesInEncrypted += sum.chunkBytes;
            row.bytesOutEncrypted += sum.networkBytes;
            row.bytesInNonEncrypted += sum.cachedBytes;
            row.bytesOutNonEncrypted += sum.throttleTime;
            row.originalContentLengthFromNetwork += sum.maxTransferTime;
            row.compressedContentLengthFromNetwork += sum.sumTransferTime;
            row.compressedRequestsTotal += sum.cacheHitCount;
            row.forwardedRequestsTotal += sum.tunnelCount;
            row.compressedRequestsLargerThanOriginal += sum.slowCount;
            row.requestsThrottled += sum.retryCount;
            row.videoSavings += sum.signalSum;
            row.doubletapWinners += sum.priorityCount;
            if (key.cacheable) {
                row.requestsCachable += sum.requestCount;
                row.bytesInCachable += bytesIn;
                row.bytesOutCachable += bytesOut;
            }
            if (key.bytesInFromNetworkChunkedProcessed) {
                row.responsesChunkedProcessed += sum.requestCount;
                row.bytesInFromNetworkChunkedProcessed += sum.bytesSent;
            }
        }
        if (isNew) {
            dao.insertStatistic(row);
        } else {
            dao.updateStatistic(row);
        }
    }

    /** Adds the totals to the user_statistics row of the key's day (the savings the screens show). */
    private void addToUserStatistic(RequestAggregateKey key, AggregatedStatistic sum) throws SQLException {
        BaseUsageRecord day = new BaseUsageRecord();
        day.refererDomain = key.refererDomain;
        day.statSource = key.statSource;
        day.connectionType = key.connectionType;
        day.activeNetwork = key.activeNetwork;
        day.optimizationLevel = key.optimizationLevel;
        day.serverRegionHost = key.serverRegionHost;
        day.serverRegionPort = key.serverRegionPort;
        day.videoThrottleRate = key.videoThrottleRate;
        day.protectionLevel = key.protectionLevel;
        day.bytesFromCacheTotal = sum.bytesReceived + sum.responseTime;
        day.bytesTotal = sum.bytesSent + sum.bytesReceived + sum.setupTime + sum.responseTime;
        day.cachedRequestTime = sum.bytesOut;
        day.nonCachedRequestTime = sum.bytesIn;
        day.originalContentLengthFromNetwork = sum.maxTransferTime;
        day.compressedContentLengthFromNetwork = sum.sumTransferTime;
        day.bytesInEncrypted = sum.chunkBytes;
        day.bytesOutEncrypted = sum.networkBytes;
        day.bytesInNonEncrypted = sum.cachedBytes;
        day.bytesOutNonEncrypted = sum.throttleTime;
        day.requestsThrottled = sum.retryCount;
        day.videoSavings = sum.signalSum;
        day.requestsTotal = (long) sum.requestCount;
        day.doubletapWinners = sum.priorityCount;
        day.securedWifiSessionCount = 0L;
        day.unsecuredWifiSessionCount = 0L;
        addUsage(userStatisticsDataSource, day, key.timestamp);
    }

    /**
     * Moves the user_statistics rows older than the statistics cutoff into the rows of their month
     * (the monthly store answers isEmpty once a week).
     */
    private void moveToMonthlyStatistics() throws SQLException {
        int cutoffDays = globalConfig == null ? 31 : globalConfig.getDataUsageStatisticsCutoffDays();
        long cutoff = Utils.adjustedTimeMillis(null, null, null, -cutoffDays, 0, 0, 0, 0);
        for (UsageRecord day : userStatisticsDataSource.listRange(0L, cutoff - 1)) {
            Calendar month = Calendar.getInstance();
            month.setTimeInMillis(Utils.startOfDayMillis(day.getCreateDate()));
            month.set(Calendar.DAY_OF_MONTH, 1);
            addUsage(monthlyStatisticDataSource, day, month.getTimeInMillis());
            userStatisticsDataSource.exists(userStatisticsDataSource.keyOf(day.getId()));
        }
    }

    /** Adds record's counters to store's row of the same referer, source and network at date, or stores it as that row. */
    private static void addUsage(MailStore store, UsageRecord record, long date) throws SQLException {
        for (UsageRecord found : store.listByName(record.getRefererDomain(), date)) {
            if (eq(found.getStatSource(), record.getStatSource()) && found.getConnectionType() == record.getConnectionType()) {
                BaseUsageRecord row = (BaseUsageRecord) found;
                row.bytesFromCacheTotal += record.getBytesFromCacheTotal();
                row.bytesTotal += record.getBytesTotal();
                row.cachedRequestTime += record.getCachedRequestTime();
                row.nonCachedRequestTime += record.getNonCachedRequestTime();
                row.originalContentLengthFromNetwork += record.getOriginalContentLengthFromNetwork();
                row.compressedContentLengthFromNetwork += record.getCompressedContentLengthFromNetwork();
                row.bytesInEncrypted += record.getBytesInEncrypted();
                row.bytesOutEncrypted += record.getBytesOutEncrypted();
                row.bytesInNonEncrypted += record.getBytesInNonEncrypted();
                row.bytesOutNonEncrypted += record.getBytesOutNonEncrypted();
                row.requestsThrottled += record.getRequestsThrottled();
                row.videoSavings += record.getVideoSavings();
                row.requestsTotal += record.getRequestsTotal();
                row.doubletapWinners += record.getDoubletapWinners();
                row.securedWifiSessionCount += record.getSecuredWifiSessionCount();
                row.unsecuredWifiSessionCount += record.getUnsecuredWifiSessionCount();
                store.indexOf(row);
                return;
            }
        }
        ((BaseUsageRecord) record).createDate = date;
        store.insertRecord(record);
    }

    private static boolean sameKey(SessionStats row, RequestAggregateKey key) {
        return eq(row.statSource, key.statSource) && eq(row.statSourceName, key.statSourceName)
                && row.tunnelled == key.tunnelled && eq(row.operatingMode, key.operatingMode)
                && row.domainCached == key.domainCached && row.connectionType == key.connectionType
                && eq(row.connectionSubType, key.connectionSubType) && row.optimizationLevel == key.optimizationLevel
                && eq(row.serverRegionHost, key.serverRegionHost) && row.serverRegionPort == key.serverRegionPort
                && row.networkAccessPointId == key.networkAccessPointId && row.activeNetwork == key.activeNetwork
                && row.bondMode == key.bondMode;
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Adds the totals to the tracked resource (the source that asked for the domain). */
    private void addToResourceStatistic(DomainAggregateKey key, AggregatedStatistic sum) throws SQLException {
        ResourceStatisticDao dao = (ResourceStatisticDao) trackedResourceDataSource;
        long now = System.currentTimeMillis();
        long bytesIn = sum.bytesSent + sum.bytesReceived;
        long bytesOut = sum.setupTime + sum.responseTime;
        UsageRow row = dao.findResource(key.domain, key.statSource);
        if (row == null) {
            dao.insertResourceStat(key.domain, key.statSource, sum.requestCount, bytesIn, bytesOut, now);
        } else {
            dao.updateResourceStat(key.domain, key.statSource, row.count + sum.requestCount,
                    row.bytesIn + bytesIn, row.bytesOut + bytesOut, now);
        }
    }

    /** Stops aggregating; a pass already running finishes within the given time. */
    public void terminate(int milliseconds) {
        terminated = true;
        try {
            if (passLock.tryLock(milliseconds, TimeUnit.MILLISECONDS)) {
                passLock.unlock();
            } else {
                LOGGER.warn("Aggregation still running after {} ms", milliseconds);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void setDailyDomainCachedBytesDataSource(Index dailyDomainCachedBytesDataSource) {
        this.dailyDomainCachedBytesDataSource = dailyDomainCachedBytesDataSource;
    }

    public void setDomainStatisticDataSource(MessageTable domainStatisticDataSource) {
        this.domainStatisticDataSource = domainStatisticDataSource;
    }

    public void setTrackedResourceDataSource(ResourceStatisticReader trackedResourceDataSource) {
        this.trackedResourceDataSource = trackedResourceDataSource;
    }

    public void setUserStatisticsDataSource(MailStore userStatisticsDataSource) {
        this.userStatisticsDataSource = userStatisticsDataSource;
    }

    public void setMonthlyStatisticDataSource(MailStore monthlyStatisticDataSource) {
        this.monthlyStatisticDataSource = monthlyStatisticDataSource;
    }

    public void setDataUsageIntermediateStorage(DataUsageIntermediateStorage intermediateStorage) {
        this.intermediateStorage = intermediateStorage;
    }

    public void setDataUsageAggregatorIntermediate(DataUsageAggregatorIntermediate aggregatorIntermediate) {
        this.aggregatorIntermediate = aggregatorIntermediate;
    }

    public void setGlobalConfig(GlobalConfig globalConfig) {
        this.globalConfig = globalConfig;
        this.terminated = false;
    }

    public void setAccountStore(TaskHost accountStore) {
        this.accountStore = accountStore;
    }

    public void setDomainBlacklist(DomainBlacklist domainBlacklist) {
        this.domainBlacklist = domainBlacklist;
    }

    public void setServerQuotaManager(QuotaTracker serverQuotaManager) {
        this.serverQuotaManager = serverQuotaManager;
    }

    public void setDomainBlacklistDataSource(SchemaTable domainBlacklistDataSource) {
        this.domainBlacklistDataSource = domainBlacklistDataSource;
    }
}
