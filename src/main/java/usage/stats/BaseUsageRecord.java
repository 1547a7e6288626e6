/*
 * Holds one usage record and implements UsageRecord over public fields. Add methods add a delta to
 * the current value, while setters, which only this concrete class offers, replace it. Boxed
 * statistics columns are returned as stored. getTotalBytes and getSavings combine several fields,
 * and getDate and the two session counts turn a null column into zero. Equality compares category,
 * label and createdAt; MonthlyUsage reuses these fields but compares createdAt by calendar month.
 */
package usage.stats;

import com.velledex.agent.messaging.model.ConnectionType;

public class BaseUsageRecord implements UsageRecord {

    /**
     * Starts at 0 and has no setter, so only a direct field assignment changes it.
     */
    public long id = 0L;

    public long startTime;

    public int rank, count;

    /**
     * category and label take part in equals, which calls equals on this record's values, so they
     * must be set before the record is compared.
     */
    public String category, label;

    public String name;

    public long pendingOps;

    /**
     * baseBytes is the first term of getTotalBytes; duration and rowsRead only accumulate through
     * their add methods.
     */
    public long baseBytes, duration, rowsRead;

    /**
     * tempBytes is the last term of getTotalBytes; totalInBytes, totalOutBytes and bytesOut are
     * separate tallies that getTotalBytes leaves out.
     */
    public long totalInBytes, totalOutBytes, bytesOut, tempBytes, weight;

    public int sessionCount;

    public int retryCount, volume, uploadCount;

    public long yieldBytes, extraBytes;

    /**
     * connectionType and lastConnectionType are independent, each replaced by its own setter and
     * never derived from the other.
     */
    public ConnectionType connectionType;

    public long createdAt;

    /**
     * getTotalBytes uses acceptedBytes minus skippedBytes, counted only when positive.
     */
    public long acceptedBytes, skippedBytes;

    public ConnectionType lastConnectionType;

    // The statistics row columns; null where a query did not select them.
    public Long bytesFromCacheTotal, bytesInEncrypted, bytesInNonEncrypted, bytesOutEncrypted,
            bytesOutNonEncrypted, bytesTotal, cachedRequestTime, compressedContentLengthFromNetwork,
            createDate, nonCachedRequestTime, originalContentLengthFromNetwork, requestsTotal,
            securedWifiSessionCount, unsecuredWifiSessionCount, videoSavings;
    /**
     * Unlike several Long columns, these Integer columns have no zero-defaulting accessor, so
     * their getters can return null.
     */
    public Integer doubletapWinners, optimizationLevel, protectionLevel, requestsThrottled, serverRegionPort, videoThrottleRate;
    public String refererDomain, serverRegionHost, statSource;
    public ConnectionType activeNetwork;

    /**
     * Leaves every field at its default, numbers 0 and references null.
     */
    public BaseUsageRecord() {

    }

    /**
     * Like every add method here, adds the argument to the running value; a negative argument
     * lowers it, and long overflow wraps silently.
     */
    @Override
    public void addTotalOutBytes(long _bytes) {
        totalOutBytes += _bytes;
    }

    @Override
    public long getCreatedAt() {
        return createdAt;
    }

    @Override
    public void addDuration(long _duration) {

        duration += _duration;
    }

    @Override
    public long getTotalInBytes() {
        return totalInBytes;
    }

    /**
     * Sums baseBytes, the accepted-minus-skipped difference floored at zero, and tempBytes;
     * _bytes0 is assigned inside the condition so the difference is computed once. Example: base
     * 100, accepted 50, skipped 80, temp 20 gives 100 + 0 + 20 = 120; with skipped 30 it gives 100
     * + 20 + 20 = 140.
     */
    @Override
    public long getTotalBytes() {
        long _bytes0;

        return baseBytes + ((_bytes0 = (acceptedBytes - skippedBytes)) <= 0L ? 0L : _bytes0) + tempBytes;
    }

    /**
     * Adds to startTime instead of replacing it, so calls with 5 and then 7 leave it 12 higher.
     */
    @Override
    public void addStartTime(long _time) {

        startTime += _time;
    }

    @Override
    public void addSessionCount(int _count) {

        sessionCount += _count;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getWeight() {
        return weight;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public long getTempBytes() {
        return tempBytes;
    }

    @Override
    public void addRowsRead(long _rows) {

        rowsRead += _rows;
    }

    @Override
    public long getTotalOutBytes() {
        return totalOutBytes;
    }

    @Override
    public int getUploadCount() {
        return uploadCount;
    }

    /**
     * This method and the setters below are not in UsageRecord, so callers need a BaseUsageRecord
     * reference to reach them.
     */
    public void addRetryCount(int _count) {

        retryCount += _count;
    }

    public void addExtraBytes(long _bytes) {

        extraBytes += _bytes;
    }

    public void addYieldBytes(long _bytes) {

        yieldBytes += _bytes;
    }

    public void setLastConnectionType(ConnectionType _type) {
        lastConnectionType = _type;
    }

    public void setConnectionType(ConnectionType _type) {
        connectionType = _type;
    }

    /**
     * createdAt is part of the equality key, so changing it changes which records this one equals.
     */
    public void setCreatedAt(long _createdAt) {
        createdAt = _createdAt;
    }

    public void setCount(int _count) {
        count = _count;
    }

    public void setVolume(int _volume) {
        volume = _volume;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRank(int _rank) {
        rank = _rank;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public void setUploadCount(int _count) {
        uploadCount = _count;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public long getBytesOut() {
        return bytesOut;
    }

    @Override
    public int getVolume() {
        return volume;
    }

    @Override
    public void addPendingOps(long _ops) {
        pendingOps += _ops;
    }

    /**
     * Matches any BaseUsageRecord, subclasses included, with equal category and label and the same
     * createdAt to the millisecond. A null category or label on this record throws
     * NullPointerException, while nulls on the other record just give false.
     */
    @Override
    public boolean equals(Object o) {
        BaseUsageRecord ur;
        return o instanceof BaseUsageRecord && category.equals((ur = (BaseUsageRecord)o).category) && label.equals(ur.label) &&
                createdAt == ur.createdAt;
    }

    @Override
    public long getAcceptedBytes() {
        return acceptedBytes;
    }

    @Override
    public long getPendingOps() {
        return pendingOps;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void addAcceptedBytes(long _bytes) {

        acceptedBytes += _bytes;
    }

    @Override
    public int getRank() {
        return rank;
    }

    @Override
    public void addBaseBytes(long _bytes) {
        baseBytes += _bytes;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getCategory() {
        return category;
    }

    @Override
    public long getBaseBytes() {
        return baseBytes;
    }

    @Override
    public long getExtraBytes() {
        return extraBytes;
    }

    @Override
    public long getRowsRead() {
        return rowsRead;
    }

    @Override
    public void addBytesOut(long _bytes) {
        bytesOut += _bytes;
    }

    @Override
    public void addTotalInBytes(long _bytes) {

        totalInBytes += _bytes;
    }

    @Override
    public ConnectionType getLastConnectionType() {

        return lastConnectionType;
    }

    @Override
    public int getSessionCount() {
        return sessionCount;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public void addTempBytes(long _bytes) {
        tempBytes += _bytes;
    }

    @Override
    public void addWeight(long _weight) {
        weight += _weight;
    }

    @Override
    public int getRetryCount() {
        return retryCount;
    }

    @Override
    public long getSkippedBytes() {
        return skippedBytes;
    }

    @Override
    public void addSkippedBytes(long _bytes) {
        skippedBytes += _bytes;
    }

    @Override
    public long getYieldBytes() {
        return yieldBytes;
    }

    @Override
    public ConnectionType getActiveNetwork() {
        return activeNetwork;
    }

    @Override
    public Long getBytesFromCacheTotal() {
        return bytesFromCacheTotal;
    }

    @Override
    public Long getBytesInEncrypted() {
        return bytesInEncrypted;
    }

    @Override
    public Long getBytesInNonEncrypted() {
        return bytesInNonEncrypted;
    }

    @Override
    public Long getBytesOutEncrypted() {
        return bytesOutEncrypted;
    }

    @Override
    public Long getBytesOutNonEncrypted() {
        return bytesOutNonEncrypted;
    }

    @Override
    public Long getBytesTotal() {
        return bytesTotal;
    }

    /**
     * Nulls count as zero, and so does a negative compression difference. Example: cache 10,
     * original 100, compressed 120, video 5 gives 10 + 0 + 5 = 15; with compressed 60 it gives 10
     * + 40 + 5 = 55.
     */
    @Override
    public long getSavings() {
        // A compression that made the content larger saves nothing, as in AcctDomain.
        return (bytesFromCacheTotal == null ? 0L : bytesFromCacheTotal)
                + Math.max(0L, (originalContentLengthFromNetwork == null ? 0L : originalContentLengthFromNetwork)
                        - (compressedContentLengthFromNetwork == null ? 0L : compressedContentLengthFromNetwork))
                + (videoSavings == null ? 0L : videoSavings);
    }

    @Override
    public Long getCachedRequestTime() {
        return cachedRequestTime;
    }

    @Override
    public Long getCompressedContentLengthFromNetwork() {
        return compressedContentLengthFromNetwork;
    }

    @Override
    public Long getCreateDate() {
        return createDate;
    }

    @Override
    public Integer getDoubletapWinners() {
        return doubletapWinners;
    }

    @Override
    public Long getNonCachedRequestTime() {
        return nonCachedRequestTime;
    }

    @Override
    public Integer getOptimizationLevel() {
        return optimizationLevel;
    }

    @Override
    public Long getOriginalContentLengthFromNetwork() {
        return originalContentLengthFromNetwork;
    }

    @Override
    public Integer getProtectionLevel() {
        return protectionLevel;
    }

    @Override
    public String getRefererDomain() {
        return refererDomain;
    }

    @Override
    public Integer getRequestsThrottled() {
        return requestsThrottled;
    }

    @Override
    public Long getRequestsTotal() {
        return requestsTotal;
    }

    @Override
    public Long getSecuredWifiSessionCount() {
        return securedWifiSessionCount;
    }

    @Override
    public String getServerRegionHost() {
        return serverRegionHost;
    }

    @Override
    public Integer getServerRegionPort() {
        return serverRegionPort;
    }

    @Override
    public String getStatSource() {
        return statSource;
    }

    @Override
    public Long getUnsecuredWifiSessionCount() {
        return unsecuredWifiSessionCount;
    }

    @Override
    public Long getVideoSavings() {
        return videoSavings;
    }

    @Override
    public Integer getVideoThrottleRate() {
        return videoThrottleRate;
    }

    /**
     * Primitive form of getCreateDate: a null createDate comes back as 0, so an absent date looks
     * like epoch zero.
     */
    @Override
    public long getDate() {
        return createDate == null ? 0L : createDate;
    }

    /**
     * The secured count and, below, the unsecured count follow the same null-to-zero rule.
     */
    @Override
    public long getSecuredCount() {
        return securedWifiSessionCount == null ? 0L : securedWifiSessionCount;
    }

    @Override
    public long getUnsecuredCount() {
        return unsecuredWifiSessionCount == null ? 0L : unsecuredWifiSessionCount;
    }

}
