/*
 * Holds one session's statistics as flat, mutable public fields: identity and network attributes,
 * many long counters, and per-domain columns, many of which have a lastPost counterpart. Add
 * methods add a delta to one field, and set methods replace one. The class derives and checks
 * nothing, so each value is whatever its callers last wrote. The static logger is shared by every
 * instance.
 */
package usage.stats;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

public class SessionStats {

    /**
     * One logger for the whole class, created when the class loads.
     */
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(SessionStats.class.getName());

    public int retries;
    public String ipAddress, tag, note, name, source;
    public long totalOut, totalIn;
    /**
     * Starts at 0; every other numeric field starts at Java's default zero, and every reference at
     * null.
     */
    public long id = 0L;
    /**
     * connectionType and lastConnectionType, declared further down, have separate setters, and
     * neither is derived from the other.
     */
    public ConnectionType connectionType;

    public long weight;
    public long gapCount, zeroCount, sendCount, volume;
    public long retryCount, rowsRead;
    public long kbCount;
    
    public long writeCount, uploadCount;
    public long readBytes, flushCount, idCount, headerBytes;
    public long hostId, pingId, lagCount;
    public long tempCount, missCount, hitCount;

    public long cacheHits, bytesIn, yieldCount;
    public long keepAlives, errorCount, chunkCount;

    public long latency, extraBytes;
    /**
     * An int, unlike most counters here, so addPendingCount overflows sooner than the long adders.
     */
    public int pendingCount;
    public long valueCount, viewCount, offsetCount, lostCount;

    public long sessionCount, jitter,  sleepCount;

    public long idTotal, limit, hopCount, skipTotal;

    /**
     * unitCount, yieldLimit, level, tryCount and zoneIndex have plain setters, and writeErrors
     * accumulates through addWriteErrors; the rest are assigned as fields.
     */
    public int writeErrors, level, exitCode, unitCount, yieldLimit, rowLimit, tryCount, zoneIndex;

    public long pings, intervalMs;

    public long cacheMisses, packetCount, packetErrors, cacheBytes;
    public long pendingOps, zoneCount, delayTotal, timeCount, audits, elapsed;

    public ConnectionType lastConnectionType;

    public long pendingBytes;

    public long rate, diffCount;

    public long junkBytes;

    /**
     * Both flags start false and change only through setActive, setClosed or direct assignment;
     * nothing ties one to the other.
     */
    public boolean active;
    public boolean closed;

    public String key;

    public String region;

    public long liveCount;

    public long durationTotal;

    public String label;

    public long gapTotal;

    public long extra;

    public long durationMs;
    
    public String category;

    // The per-domain statistics row that DomainTotalStatisticDao and ConnectionStatsMapper store.
    public String connectionSubType, domain, operatingMode, serverRegionHost, statSource, statSourceName;
    public ConnectionType activeNetwork;
    /**
     * Per-domain flags, false until set.
     */
    public boolean tunnelled, domainCached;
    /**
     * Primitive columns, so an absent value cannot be told from 0, unlike the boxed columns of
     * BaseUsageRecord.
     */
    public int bondMode, doubletapWinners, lastPostDoubletapWinners, optimizationLevel, protectionLevel,
            requestsThrottled, lastPostRequestsThrottled, serverRegionPort, signalLevel, videoThrottleRate;
    /**
     * Each lastPost field sits beside the current value it shares a name with; the class never
     * copies one into the other.
     */
    public long attemptPostToMmcDate, bytesInCachable, bytesInEncrypted, bytesInFromCache,
            bytesInFromNetworkChunkedProcessed, bytesInNonEncrypted, bytesInTotal, bytesOutCachable,
            bytesOutEncrypted, bytesOutFromCache, bytesOutNonEncrypted, bytesOutTotal,
            compressedContentLengthFromNetwork, compressedRequestsLargerThanOriginal, compressedRequestsTotal,
            connections, createDate, doubletappedConnections, dtSwitches, durationMillis, durationMillisFromCache,
            forwardedRequestsTotal, lastPostBytesInCachable, lastPostBytesInEncrypted, lastPostBytesInFromCache,
            lastPostBytesInFromNetworkChunkedProcessed, lastPostBytesInNonEncrypted, lastPostBytesInTotal,
            lastPostBytesOutCachable, lastPostBytesOutEncrypted, lastPostBytesOutFromCache,
            lastPostBytesOutNonEncrypted, lastPostBytesOutTotal, lastPostCompressedContentLengthFromNetwork,
            lastPostCompressedRequestsLargerThanOriginal, lastPostCompressedRequestsTotal, lastPostConnections,
            lastPostDoubletappedConnections, lastPostDtSwitches, lastPostDurationMillis,
            lastPostDurationMillisFromCache, lastPostForwardedRequestsTotal, lastPostLbThresholdDiff,
            lastPostOpenConnectionsCount, lastPostOpenConnectionsDuration,
            lastPostOriginalContentLengthFromNetwork, lastPostRequestsCachable, lastPostRequestsServedFromCache,
            lastPostRequestsTotal, lastPostResponsesChunkedProcessed, lastPostVideoSavings, lbThresholdDiff,
            networkAccessPointId, openConnectionsCount, openConnectionsDuration, originalContentLengthFromNetwork,
            postToMmcDate, requestsCachable, requestsServedFromCache, requestsTotal, responsesChunkedProcessed,
            updateDate, videoSavings;

    // The session properties that StatSignature compares.
    public String networkName, carrier;
    /**
     * roaming starts false and previousConnectionType null until written.
     */
    public boolean roaming;
    public ConnectionType previousConnectionType;
    /**
     * Both start at 0, and nothing here bounds their range.
     */
    public int signalStrength, signalQuality;

    /**
     * Adds to the int pendingCount; a negative count lowers it.
     */
    public void addPendingCount(int count) {
        this.pendingCount += count;
    }

    public void addBytesOut(long bytes) {
        this.extra += bytes;
    }

    public void addCacheBytes(long bytes) {
        this.cacheBytes += bytes;
    }

    public void setLastConnectionType(ConnectionType connectionType) {
        this.lastConnectionType = connectionType;
    }

    public void setZoneIndex(int zoneIndex) {
        this.zoneIndex = zoneIndex;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public void setLimit(long limit) {
        this.limit = limit;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public void setUnitCount(int unitCount) {
        this.unitCount = unitCount;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setYieldLimit(int yieldLimit) {
        this.yieldLimit = yieldLimit;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setTryCount(int tryCount) {
        this.tryCount = tryCount;
    }

    /**
     * Each add method from here on adds its argument to the one field it names, so repeated calls
     * accumulate.
     */
    public void addTotalOut(long bytes) {
        this.totalOut += bytes;
    }

    public void addDurationMs(long duration) {
        this.durationMs += duration;
    }

    public void addSessionCount(long count) {
        this.sessionCount += count;
    }

    public void addTempCount(long count) {
        this.tempCount += count;
    }

    public void addRetryCount(long count) {
        this.retryCount += count;
    }

    public void addPendingBytes(long bytes) {
        this.pendingBytes += bytes;
    }

    public void addTotalIn(long bytes) {
        this.totalIn += bytes;
    }

    /**
     * Writes requestCount, which is declared after these methods; where a field is declared does
     * not limit access from methods.
     */
    public void addRequestCount(long count) {
        this.requestCount += count;
    }

    public void addRowsRead(long bytes) {
        this.rowsRead += bytes;
    }

    public void addPacketCount(long count) {
        this.packetCount += count;
    }

    public void addPendingOps(long count) {
        this.pendingOps += count;
    }

    public void addGapCount(long count) {
        this.gapCount += count;
    }

    public void addIdTotal(long total) {
        this.idTotal += total;
    }

    public void addHitCount(long count) {
        this.hitCount += count;
    }

    public void addErrorCount(long count) {
        this.errorCount += count;
    }

    /**
     * writeErrors is an int, so the sum wraps on overflow rather than widening.
     */
    public void addWriteErrors(int count) {
        this.writeErrors += count;
    }

    public void addWeight(long weight) {
        this.weight += weight;
    }

    public void addPacketErrors(long count) {
        this.packetErrors += count;
    }

    public void addCacheHits(long count) {
        this.cacheHits += count;
    }

    public void addBytesIn(long bytes) {
        this.bytesIn += bytes;
    }

    public void addJunkBytes(long bytes) {
        this.junkBytes += bytes;
    }

    public void addCacheMisses(long count) {
        this.cacheMisses += count;
    }

    /**
     * Starts at 0, like the other counters; addRequestCount is its only writer in this class.
     */
    public long requestCount;
    
    public void addFlushCount(long count) {
        this.flushCount += count;
    }

    public void addUploadCount(long count) {
        this.uploadCount += count;
    }

    public void addVolume(long count) {
        this.volume += count;
    }

    public void addDelayTotal(long delay) {
        this.delayTotal += delay;
    }

}
