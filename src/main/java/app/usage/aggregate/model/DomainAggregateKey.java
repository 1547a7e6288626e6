/*
 * Groups DomainStatistic records into per-source buckets. The constructor copies thirteen values
 * from a statistic into key fields: it reduces the timestamp through Utils.startOfDayMillis, and
 * it trims, lowercases, normalises and hashes the resource string. equals and hashCode cover
 * exactly those thirteen fields, so two records with matching values share one HashMap entry.
 * StatAggregator uses this key for its perSourceStats map. The hash is built once and then cached.
 */
package app.usage.aggregate.model;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.datausage.Utils;

import app.datausage.model.DomainStatistic;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import app.preferences.HashUtils;

public class DomainAggregateKey {

    public final String domain;
    public final String statSource;
    public final String normalizedSourceName;
    public final boolean tunnelled;
    public final String operatingMode;
    public final boolean domainCached;
    public final ConnectionType connectionType;
    public final int optimizationLevel;
    public final String connectionSubType;
    public int serverRegionPort;
    public final long timestamp;
    public final boolean cacheable;
    public long networkAccessPointId;
    /**
     * Stays null until the first hashCode call and then holds the result. serverRegionPort and
     * networkAccessPointId are not final, and changing either after hashing would leave the cached
     * value stale and strand the key in its map.
     */
    public Integer hashCache = null;

    public DomainAggregateKey(final DomainStatistic statistic) {
        this.domain = statistic.domain;
        this.statSource = statistic.accountUid;
        // Because of the trim and lowercase, resources such as " Foo " and "foo" produce the same
        // key. A null resource throws NullPointerException at trim.
        this.normalizedSourceName = HashUtils.getMd5Hash(HashUtils.normalize(statistic.resource.trim().toLowerCase()));
        this.tunnelled = statistic.isPrimary;
        this.operatingMode = statistic.category;
        this.domainCached = statistic.isOnline;
        this.connectionType = statistic.connectionType;
        this.optimizationLevel = statistic.signalStrength;
        this.connectionSubType = statistic.networkName;
        this.serverRegionPort = statistic.linkSpeed;
        // Records whose timestamps reduce to the same start-of-day value fall into one bucket.
        this.timestamp = Utils.startOfDayMillis(statistic.timestamp);
        this.cacheable = statistic.isSecure;
        this.networkAccessPointId = statistic.limitBytes;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // Uses an exact class check rather than instanceof, so a subclass instance is never equal.
        // This keeps equals symmetric.
        if (obj.getClass() != DomainAggregateKey.class) {
            return false;
        }

        final DomainAggregateKey statAggregateKey = (DomainAggregateKey) obj;
        // EqualsBuilder compares each pair with null handling. The list must stay in step with
        // hashCode, or equal keys could hash apart.
        final EqualsBuilder equalsBuilder = new EqualsBuilder();
        equalsBuilder.append(this.domain, statAggregateKey.domain);
        equalsBuilder.append(this.statSource, statAggregateKey.statSource);
        equalsBuilder.append(this.normalizedSourceName, statAggregateKey.normalizedSourceName);
        equalsBuilder.append(this.tunnelled, statAggregateKey.tunnelled);
        equalsBuilder.append(this.operatingMode, statAggregateKey.operatingMode);
        equalsBuilder.append(this.domainCached, statAggregateKey.domainCached);
        equalsBuilder.append(this.connectionType, statAggregateKey.connectionType);
        equalsBuilder.append(this.optimizationLevel, statAggregateKey.optimizationLevel);
        equalsBuilder.append(this.connectionSubType, statAggregateKey.connectionSubType);
        equalsBuilder.append(this.serverRegionPort, statAggregateKey.serverRegionPort);
        equalsBuilder.append(this.timestamp, statAggregateKey.timestamp);
        equalsBuilder.append(this.cacheable, statAggregateKey.cacheable);
        equalsBuilder.append(this.networkAccessPointId, statAggregateKey.networkAccessPointId);
        return equalsBuilder.isEquals();
    }

    @Override
    public int hashCode() {
        // The builder runs only once per instance, with the same fields in the same order as
        // equals.
        if (this.hashCache == null) {
            final HashCodeBuilder hashCodeBuilder = new HashCodeBuilder(17, 37);
            hashCodeBuilder.append(this.domain);
            hashCodeBuilder.append(this.statSource);
            hashCodeBuilder.append(this.normalizedSourceName);
            hashCodeBuilder.append(this.tunnelled);
            hashCodeBuilder.append(this.operatingMode);
            hashCodeBuilder.append(this.domainCached);
            hashCodeBuilder.append(this.connectionType);
            hashCodeBuilder.append(this.optimizationLevel);
            hashCodeBuilder.append(this.connectionSubType);
            hashCodeBuilder.append(this.serverRegionPort);
            hashCodeBuilder.append(this.timestamp);
            hashCodeBuilder.append(this.cacheable);
            hashCodeBuilder.append(this.networkAccessPointId);
            this.hashCache = hashCodeBuilder.toHashCode();
        }
        return this.hashCache;
    }
}
