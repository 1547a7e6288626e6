package com.velledex.manager.datausage;

import com.velledex.cache.domainblacklist.DomainBlacklist;
import com.velledex.common.config.GlobalConfig;
import com.velledex.manager.datausage.intermediate.DataUsageIntermediateStorage;
import com.velledex.utilities.logging.MoboLogger;

import agent.commands.TaskHost;
import app.agent.QuotaTracker;
import app.cache.sqlstore.DomainBlacklistDao;
import app.cache.sqlstore.DomainStatisticDao;
import app.cache.sqlstore.DomainStatisticDao2;
import app.cache.sqlstore.ResourceStatisticDao;
import app.client.Index;
import app.client.MailStore;
import app.client.MessageTable;
import app.client.Reader2;
import app.client.SchemaTable;
import app.usage.aggregate.model.AggregatedStatistic;
import app.usage.aggregate.model.DomainAggregateKey;
import app.usage.aggregate.model.RequestAggregateKey;
import usage.stats.SessionStats;
import usage.stats.StampedValue;
import usage.stats.UsageRow;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;

/**
 * The savings statistics pass: moves what DataUsageAggregatorIntermediate collected per domain
 * (DataUsageIntermediateStorage) into the data-usage database (domain_statistic rows, resource
 * statistics, daily cached bytes), counts the items Safe Web blocked, and names the top sites
 * whose resources are tracked. Wired by the cache manager's configureDataUsageAggregator.
 */
public enum DataUsageAggregator {
    INSTANCE;

    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(DataUsageAggregator.class.getSimpleName());

    /** Statistics are kept per app (set from the stats-by-app setting). */
    public static volatile boolean statsByApp;

    private Index dailyDomainCachedBytesDataSource;
    private MessageTable domainStatisticDataSource;
    private Reader2 trackedResourceDataSource;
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
        return ((DomainStatisticDao2) domainStatisticDataSource).getSummaries(limit);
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
            for (Map.Entry<RequestAggregateKey, List<AggregatedStatistic>> e
                    : intermediateStorage.fetchClearDomainAggregatedStats().entrySet()) {
                AggregatedStatistic sum = sum(e.getValue());
                addToDomainStatistic(e.getKey(), sum, false);
                if (dailyDomainCachedBytesDataSource != null && sum.cachedBytes > 0) {
                    ((DomainStatisticDao) dailyDomainCachedBytesDataSource).insertStat(e.getKey().domain,
                            e.getKey().timestamp, sum.cachedBytes, e.getKey().connectionType);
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

    private static AggregatedStatistic sum(List<AggregatedStatistic> stats) {
        AggregatedStatistic total = new AggregatedStatistic();
        for (AggregatedStatistic s : stats) {
            total.requestCount += s.requestCount;
            total.bytesIn += s.bytesIn;
            total.bytesOut += s.bytesOut;
            total.cachedBytes += s.cachedBytes;
            total.chunkBytes += s.chunkBytes;
            total.cacheHitCount += s.cacheHitCount;
            total.durationTotal += s.durationTotal;
            total.durationCount += s.durationCount;
        }
        return total;
    }

    /** Adds the totals to the domain_statistic row of the same key, or makes that row. */
    private void addToDomainStatistic(RequestAggregateKey key, AggregatedStatistic sum, boolean openConnections)
            throws SQLException {
        DomainStatisticDao2 dao = (DomainStatisticDao2) domainStatisticDataSource;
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
            row.openConnectionsCount += sum.requestCount;
            row.openConnectionsDuration += sum.durationTotal;
        } else {
            row.requestsTotal += sum.requestCount;
            row.bytesInTotal += sum.bytesIn;
            row.bytesOutTotal += sum.bytesOut;
            row.bytesOutFromCache += sum.cachedBytes;
            row.requestsServedFromCache += sum.cacheHitCount;
            row.durationMillis += sum.durationTotal;
            if (key.cacheable) {
                row.requestsCachable += sum.requestCount;
                row.bytesInCachable += sum.bytesIn;
                row.bytesOutCachable += sum.bytesOut;
            }
            if (key.bytesInFromNetworkChunkedProcessed) {
                row.responsesChunkedProcessed += sum.requestCount;
                row.bytesInFromNetworkChunkedProcessed += sum.chunkBytes;
            }
            if (key.tunnelled) {
                row.bytesInEncrypted += sum.bytesIn;
                row.bytesOutEncrypted += sum.bytesOut;
            } else {
                row.bytesInNonEncrypted += sum.bytesIn;
                row.bytesOutNonEncrypted += sum.bytesOut;
            }
        }
        if (isNew) {
            dao.insertStatistic(row);
        } else {
            dao.updateStatistic(row);
        }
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
        UsageRow row = dao.findResource(key.domain, key.statSource);
        if (row == null) {
            dao.insertResourceStat(key.domain, key.statSource, sum.requestCount, sum.bytesIn, sum.bytesOut, now);
        } else {
            dao.updateResourceStat(key.domain, key.statSource, row.count + sum.requestCount,
                    row.bytesIn + sum.bytesIn, row.bytesOut + sum.bytesOut, now);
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

    public void setTrackedResourceDataSource(Reader2 trackedResourceDataSource) {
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
