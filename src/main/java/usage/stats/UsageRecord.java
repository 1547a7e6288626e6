/*
 * Declares what callers can read from and add to one usage record: accessors for its tallies,
 * identity and statistics columns, and add methods that take a delta. It declares no setters, so
 * through this type a record's values change only by the deltas passed in. Columns that may be
 * absent come back boxed; getDate, getSecuredCount and getUnsecuredCount give primitive forms of
 * three of them.
 */
package usage.stats;

import com.velledex.agent.messaging.model.ConnectionType;

public interface UsageRecord {

    /**
     * Each add method takes a delta to add to the current value, not a replacement.
     */
    void addTotalOutBytes(long _bytes);

    long getCreatedAt();

    void addDuration(long _duration);

    long getTotalInBytes();

    /**
     * Not derived from the in and out totals; BaseUsageRecord builds it from base, accepted,
     * skipped and temp bytes.
     */
    long getTotalBytes();

    void addStartTime(long _time);

    void addSessionCount(int _count);

    String getName();

    long getWeight();

    long getStartTime();

    long getTempBytes();

    void addRowsRead(long _rows);

    long getTotalOutBytes();

    int getUploadCount();

    ConnectionType getConnectionType();

    int getCount();

    long getBytesOut();

    int getVolume();

    void addPendingOps(long _ops);

    long getAcceptedBytes();

    long getPendingOps();

    long getId();

    void addAcceptedBytes(long _bytes);

    int getRank();

    void addBaseBytes(long _bytes);

    String getLabel();

    String getCategory();

    long getBaseBytes();

    long getExtraBytes();

    long getRowsRead();

    void addBytesOut(long _bytes);

    void addTotalInBytes(long _bytes);

    ConnectionType getLastConnectionType();

    int getSessionCount();

    long getDuration();

    void addTempBytes(long _bytes);

    void addWeight(long _weight);

    int getRetryCount();

    long getSkippedBytes();

    void addSkippedBytes(long _bytes);

    long getYieldBytes();

    // The statistics row columns (user_statistics, monthly_statistics).
    ConnectionType getActiveNetwork();

    Long getBytesFromCacheTotal();

    Long getBytesInEncrypted();

    Long getBytesInNonEncrypted();

    Long getBytesOutEncrypted();

    Long getBytesOutNonEncrypted();

    Long getBytesTotal();

    /**
     * The record's savings: bytes from the cache plus the compression and video savings, as
     * AcctDomain.getTotalSavings sums them for a domain.
     */
    long getSavings();

    Long getCachedRequestTime();

    Long getCompressedContentLengthFromNetwork();

    Long getCreateDate();

    Integer getDoubletapWinners();

    Long getNonCachedRequestTime();

    Integer getOptimizationLevel();

    Long getOriginalContentLengthFromNetwork();

    Integer getProtectionLevel();

    String getRefererDomain();

    Integer getRequestsThrottled();

    Long getRequestsTotal();

    Long getSecuredWifiSessionCount();

    String getServerRegionHost();

    Integer getServerRegionPort();

    String getStatSource();

    Long getUnsecuredWifiSessionCount();

    Long getVideoSavings();

    Integer getVideoThrottleRate();

    /**
     * In BaseUsageRecord this is 0 when getCreateDate is null.
     */
    long getDate();

    long getSecuredCount();

    long getUnsecuredCount();

}
