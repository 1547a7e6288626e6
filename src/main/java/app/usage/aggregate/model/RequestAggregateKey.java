/*
 * Serves as the finer grouping key for DomainStatistic records. The constructor copies twenty-one
 * values from a statistic, reducing the timestamp to start of day. equals and hashCode cover all
 * twenty-one, so records agreeing on every one of them accumulate into the same
 * AggregatedStatistic in StatAggregator's keyedStats or timedKeyedStats. All key fields are final,
 * so the hash cached on first use stays valid for the life of the key. toString gives a
 * log-friendly dump that includes the cached hash.
 */
package app.usage.aggregate.model;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.datausage.Utils;

import app.datausage.model.DomainStatistic;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import app.util.text.TextBuilders;

/**
 * Adding a key field means updating the constructor, equals, hashCode and toString together. If
 * equals and hashCode disagree, lookups will miss.
 */
public class RequestAggregateKey {

    /**
     * Many fields take statistic values under different names. For example, connectionSubType
     * comes from operator here, whereas DomainAggregateKey takes its connectionSubType from
     * networkName.
     */
    public final String domain;
    public final String statSource;
    public final String statSourceName;
    public final String refererDomain;
    public final boolean tunnelled;
    public final String operatingMode;
    public final boolean domainCached;
    public final ConnectionType connectionType;
    public final String connectionSubType;
    public final int optimizationLevel;
    public final String serverRegionHost;
    public final int serverRegionPort;
    public final long timestamp;
    public final boolean cacheable;
    public final boolean bytesInFromNetworkChunkedProcessed;
    public final int videoThrottleRate;
    public final int protectionLevel;
    public final long networkAccessPointId;
    public final ConnectionType activeNetwork;
    public final int signalLevel;
    public final int bondMode;
    /**
     * Null until hashCode first runs. It is safe to cache because every other field is final.
     */
    public Integer hashCache;

    /**
     * Unlike DomainAggregateKey, this constructor keeps accountUrl unchanged and does not hash the
     * resource, and it reads no field that could throw on null. statistic itself must be non-null.
     */
    public RequestAggregateKey(final DomainStatistic statistic) {
        this.domain = statistic.domain;
        this.statSource = statistic.accountUid;
        this.statSourceName = statistic.accountUrl;
        this.refererDomain = statistic.user;
        this.tunnelled = statistic.isPrimary;
        this.operatingMode = statistic.category;
        this.domainCached = statistic.isOnline;
        this.connectionType = statistic.connectionType;
        this.connectionSubType = statistic.operator;
        this.optimizationLevel = statistic.signalStrength;
        this.serverRegionHost = statistic.networkName;
        this.serverRegionPort = statistic.linkSpeed;
        // Reduced to start of day, so records from different times that reduce to the same value
        // still merge, provided every other field matches.
        this.timestamp = Utils.startOfDayMillis(statistic.timestamp);
        this.cacheable = statistic.isSecure;
        // Taken from isFromCache.
        this.bytesInFromNetworkChunkedProcessed = statistic.isFromCache;
        this.videoThrottleRate = statistic.priority;
        this.protectionLevel = statistic.slotIndex;
        this.networkAccessPointId = statistic.limitBytes;
        // Comes from fallbackConnectionType, kept separate from connectionType; both take part in
        // equality.
        this.activeNetwork = statistic.fallbackConnectionType;
        // Taken from the statistic's sampleCount.
        this.signalLevel = statistic.sampleCount;
        this.bondMode = statistic.bondModeOrdinal;
    }

    /**
     * The getters expose the key fields read-only, so consumers of the aggregation maps can
     * rebuild each group's dimensions.
     */
    public ConnectionType getActiveNetwork() {
        return activeNetwork;
    }

    public int getBondMode() {
        return bondMode;
    }

    public String getConnectionSubType() {
        return connectionSubType;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public String getDomain() {
        return domain;
    }

    public long getNetworkAccessPointId() {
        return networkAccessPointId;
    }

    public String getOperatingMode() {
        return operatingMode;
    }

    public int getOptimizationLevel() {
        return optimizationLevel;
    }

    public int getProtectionLevel() {
        return protectionLevel;
    }

    public String getRefererDomain() {
        return refererDomain;
    }

    public String getServerRegionHost() {
        return serverRegionHost;
    }

    public int getServerRegionPort() {
        return serverRegionPort;
    }

    public int getSignalLevel() {
        return signalLevel;
    }

    public String getStatSource() {
        return statSource;
    }

    public String getStatSourceName() {
        return statSourceName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getVideoThrottleRate() {
        return videoThrottleRate;
    }

    public boolean isBytesInFromNetworkChunkedProcessed() {
        return bytesInFromNetworkChunkedProcessed;
    }

    public boolean isCacheable() {
        return cacheable;
    }

    public boolean isDomainCached() {
        return domainCached;
    }

    public boolean isTunnelled() {
        return tunnelled;
    }

    /**
     * Checks in this order: null, then identity, then exact class. The field comparison runs only
     * for two RequestAggregateKey instances.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // An exact class match means a subclass never equals this key, which keeps equals
        // symmetric.
        if (obj.getClass() != RequestAggregateKey.class) {
            return false;
        }

        final RequestAggregateKey statAggregateKey = (RequestAggregateKey) obj;
        // Each append compares one field pair, treating two nulls as equal. The field order
        // matches hashCode.
        final EqualsBuilder equalsBuilder = new EqualsBuilder();
        equalsBuilder.append(this.domain, statAggregateKey.domain);
        equalsBuilder.append(this.statSource, statAggregateKey.statSource);
        equalsBuilder.append(this.statSourceName, statAggregateKey.statSourceName);
        equalsBuilder.append(this.refererDomain, statAggregateKey.refererDomain);
        equalsBuilder.append(this.tunnelled, statAggregateKey.tunnelled);
        equalsBuilder.append(this.operatingMode, statAggregateKey.operatingMode);
        equalsBuilder.append(this.domainCached, statAggregateKey.domainCached);
        equalsBuilder.append(this.connectionType, statAggregateKey.connectionType);
        equalsBuilder.append(this.connectionSubType, statAggregateKey.connectionSubType);
        equalsBuilder.append(this.optimizationLevel, statAggregateKey.optimizationLevel);
        equalsBuilder.append(this.serverRegionHost, statAggregateKey.serverRegionHost);
        equalsBuilder.append(this.serverRegionPort, statAggregateKey.serverRegionPort);
        equalsBuilder.append(this.timestamp, statAggregateKey.timestamp);
        equalsBuilder.append(this.cacheable, statAggregateKey.cacheable);
        equalsBuilder.append(this.bytesInFromNetworkChunkedProcessed, statAggregateKey.bytesInFromNetworkChunkedProcessed);
        equalsBuilder.append(this.videoThrottleRate, statAggregateKey.videoThrottleRate);
        equalsBuilder.append(this.protectionLevel, statAggregateKey.protectionLevel);
        equalsBuilder.append(this.networkAccessPointId, statAggregateKey.networkAccessPointId);
        equalsBuilder.append(this.activeNetwork, statAggregateKey.activeNetwork);
        equalsBuilder.append(this.signalLevel, statAggregateKey.signalLevel);
        equalsBuilder.append(this.bondMode, statAggregateKey.bondMode);
        return equalsBuilder.isEquals();
    }

    @Override
    public int hashCode() {
        // Builds the hash once from all twenty-one fields using the seeds 17 and 37, then stores
        // it in hashCache.
        if (this.hashCache == null) {
            final HashCodeBuilder hashCodeBuilder = new HashCodeBuilder(17, 37);
            hashCodeBuilder.append(this.domain);
            hashCodeBuilder.append(this.statSource);
            hashCodeBuilder.append(this.statSourceName);
            hashCodeBuilder.append(this.refererDomain);
            hashCodeBuilder.append(this.tunnelled);
            hashCodeBuilder.append(this.operatingMode);
            hashCodeBuilder.append(this.domainCached);
            hashCodeBuilder.append(this.connectionType);
            hashCodeBuilder.append(this.connectionSubType);
            hashCodeBuilder.append(this.optimizationLevel);
            hashCodeBuilder.append(this.serverRegionHost);
            hashCodeBuilder.append(this.serverRegionPort);
            hashCodeBuilder.append(this.timestamp);
            hashCodeBuilder.append(this.cacheable);
            hashCodeBuilder.append(this.bytesInFromNetworkChunkedProcessed);
            hashCodeBuilder.append(this.videoThrottleRate);
            hashCodeBuilder.append(this.protectionLevel);
            hashCodeBuilder.append(this.networkAccessPointId);
            hashCodeBuilder.append(this.activeNetwork);
            hashCodeBuilder.append(this.signalLevel);
            hashCodeBuilder.append(this.bondMode);
            this.hashCache = hashCodeBuilder.toHashCode();
        }
        return this.hashCache;
    }

    /**
     * Reads hashCache directly, so the output shows "null" until hashCode has been called.
     * Printing a key does not compute its hash.
     */
    @Override
    public String toString() {
        // The label is RequestStatisticAggregateKey, not the class name, so log searches must use
        // that text.
        return TextBuilders.newStringBuilder("RequestStatisticAggregateKey{")
                .append("domain='").append(domain).append('\'')
                .append(", statSource='").append(statSource).append('\'')
                .append(", statSourceName='").append(statSourceName).append('\'')
                .append(", refererDomain='").append(refererDomain).append('\'')
                .append(", isTunnelled=").append(tunnelled)
                .append(", operatingMode='").append(operatingMode).append('\'')
                .append(", isDomainCached=").append(domainCached)
                .append(", connectionType=").append(connectionType)
                .append(", connectionSubType='").append(connectionSubType).append('\'')
                .append(", optimizationLevel=").append(optimizationLevel)
                .append(", serverRegionHost='").append(serverRegionHost).append('\'')
                .append(", serverRegionPort=").append(serverRegionPort)
                .append(", timestamp=").append(timestamp)
                .append(", cacheable=").append(cacheable)
                .append(", bytesInFromNetworkChunkedProcessed=").append(bytesInFromNetworkChunkedProcessed)
                .append(", videoThrottleRate=").append(videoThrottleRate)
                .append(", protectionLevel=").append(protectionLevel)
                .append(", networkAccessPointId=").append(networkAccessPointId)
                .append(", activeNetwork=").append(activeNetwork)
                .append(", signalLevel=").append(signalLevel)
                .append(", bondMode=").append(bondMode)
                .append(", hashCode=").append(hashCache)
                .append('}').toString();
    }
}
