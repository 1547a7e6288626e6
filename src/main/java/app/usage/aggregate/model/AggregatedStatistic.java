/*
 * Keeps a mutable running total over a stream of DomainStatistic records. accumulate is the only
 * method that changes state: each call adds one record's numeric values to the long and int totals
 * and increments a counter for each flag that is set. The getters read those totals back without
 * resetting them. Nothing here is synchronized, so StatAggregator holds the owning map's lock
 * while it calls accumulate.
 */
package app.usage.aggregate.model;

import com.velledex.utilities.logging.MoboLogger;

import app.datausage.model.DomainStatistic;
import app.util.text.TextBuilders;

import java.util.Date;

import org.slf4j.Logger;

/**
 * An aggregated view of Domain Statistics.
 */
public class AggregatedStatistic {

    /**
     * Used only by accumulate, to log each computed duration at debug level.
     */
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(AggregatedStatistic.class.getName());

    /**
     * Every total starts at zero, so a new instance reads as an empty aggregate until the first
     * accumulate call.
     */
    public long bytesSent = 0;
    public long bytesReceived = 0;
    public long setupTime = 0;
    public long responseTime = 0;
    /**
     * Incremented once per accumulate call, so it equals the number of records folded in, dated or
     * not.
     */
    public int requestCount = 0;
    /**
     * Counts only records that have both a start and an end date, so an average duration must
     * divide durationTotal by this count, not by requestCount.
     */
    public int durationCount = 0;
    public long durationTotal = 0;
    public int nonZeroCount = 0;
    public long bytesIn = 0;
    public long bytesOut = 0;
    /**
     * Sums the larger of txBytes and rxBytes for each record; it is not a maximum across records.
     * For example, (tx 5, rx 3) and (tx 2, rx 9) give 5 + 9 = 14.
     */
    public long maxTransferTime = 0;
    public long sumTransferTime = 0;
    public long chunkBytes = 0;
    public long networkBytes = 0;
    public long cachedBytes = 0;
    public long throttleTime = 0;
    public int cacheHitCount = 0;
    public int tunnelCount = 0;
    public int slowCount = 0;
    public int retryCount = 0;
    public long signalSum = 0;
    public int bondSum = 0;
    public long networkAccessSum = 0;
    public long pendingTime = 0;
    public int secureCount = 0;
    public int priorityCount = 0;
    /**
     * Adds each record's retryCount, rather than counting calls.
     */
    public int sampleCount = 0;

    public int bondCount = 0;
    public int overflowCount = 0;

    public AggregatedStatistic() {
    }


    /**
     * Returns the running sum of each record's txErrors.
     */
    public long getThrottleTime() {
        return throttleTime;
    }

    /**
     * The statistic must be non-null. Each field of the statistic feeds one total, under a
     * different name; for example, setupTime sums sentBytes.
     */
    public void accumulate(final DomainStatistic statistic) {
        this.bytesSent += statistic.sentPackets;
        this.bytesReceived += statistic.receivedPackets;
        this.setupTime += statistic.sentBytes;
        this.responseTime += statistic.receivedBytes;

        this.requestCount++;

        if (statistic.isVpn) {
            this.secureCount++;
        }

        if (statistic.receivedPackets > 0) {
            nonZeroCount++;
        }

        // A duration is added only when both dates are set. For example, a start at 1000 ms and an
        // end at 4500 ms add 3500 to durationTotal. An end date earlier than the start date adds a
        // negative value.
        if (statistic.startDate != null) {
            final Date endDate = statistic.endDate;
            if (endDate != null) {
                this.durationCount++;

                final long duration = endDate.getTime() - statistic.startDate.getTime();
                this.durationTotal += duration;

                LOG.debug(TextBuilders.newStringBuilder("IntermediateStatisticAggregated: ")
                    .append(statistic.domain)
                    .append(" Duration: ")
                    .append(duration)
                    .toString());
            }
        }

        this.bytesIn += statistic.idleTime;
        this.bytesOut += statistic.activeTime;
        this.maxTransferTime += statistic.txBytes > statistic.rxBytes ? statistic.txBytes : statistic.rxBytes;
        this.sumTransferTime += statistic.txBytes;

        if (statistic.isRoamingAllowed) {
            tunnelCount++;
        }
        if (statistic.isMetered) {
            cacheHitCount++;
        }
        // Needs a positive rxBytes, so (tx 10, rx 4) counts but (tx 10, rx 0) does not, even
        // though tx is larger.
        if (statistic.rxBytes > 0 && statistic.txBytes > statistic.rxBytes) {
            slowCount++;
        }

        this.chunkBytes += statistic.rxPackets;
        this.networkBytes += statistic.txPackets;
        this.cachedBytes += statistic.rxErrors;
        this.throttleTime += statistic.txErrors;
        this.retryCount += statistic.usageLevel;

        // bondSum is an int, while the other sums in this group are longs.
        this.signalSum += statistic.peakBytes;
        this.bondSum += statistic.priority;
        this.networkAccessSum += statistic.totalBytes;
        this.pendingTime += statistic.freeBytes;

        if (statistic.isBondingEnabled) {
            priorityCount++;
        }

        sampleCount += statistic.retryCount;

        if (statistic.isSynced) {
            bondCount++;
        }

        if (statistic.isDirty) {
            overflowCount++;
        }
    }

    /**
     * Returns the running sum of rxPackets.
     */
    public long getChunkBytes() {
        return chunkBytes;
    }

    public long getBytesReceived() {
        return bytesReceived;
    }

    public long getBytesSent() {
        return bytesSent;
    }

    public long getCachedBytes() {
        return cachedBytes;
    }

    public long getNetworkBytes() {
        return networkBytes;
    }

    public long getResponseTime() {
        return responseTime;
    }

    public long getSetupTime() {
        return setupTime;
    }

    public long getSumTransferTime() {
        return sumTransferTime;
    }

    public int getCacheHitCount() {
        return cacheHitCount;
    }

    public int getSlowCount() {
        return slowCount;
    }

    public int getBondCount() {
        return bondCount;
    }

    public int getPriorityCount() {
        return priorityCount;
    }

    public int getSecureCount() {
        return secureCount;
    }

    public int getOverflowCount() {
        return overflowCount;
    }

    public long getBytesIn() {
        return bytesIn;
    }

    public long getBytesOut() {
        return bytesOut;
    }

    public int getTunnelCount() {
        return tunnelCount;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    /**
     * Returns the sum of per-record maxima described on the field.
     */
    public long getMaxTransferTime() {
        return maxTransferTime;
    }

    public int getRequestCount() {
        return requestCount;
    }

    public int getNonZeroCount() {
        return nonZeroCount;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public long getNetworkAccessSum() {
        return networkAccessSum;
    }

    public long getPendingTime() {
        return pendingTime;
    }

    public long getSignalSum() {
        return signalSum;
    }
}
