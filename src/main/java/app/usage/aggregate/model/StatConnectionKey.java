/*
 * Groups by three values: domain, timestamp reduced to start of day, and connection type. equals
 * and hashCode cover only those three, and the hash is cached on first use. All three fields are
 * final, so the cached hash stays valid.
 */
package app.usage.aggregate.model;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.datausage.Utils;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class StatConnectionKey {

    public final String domain;
    public final long timestamp;
    public final ConnectionType connectionType;
    public Integer hashCache = null;

    public StatConnectionKey(
            final String domain,
            final long timestamp,
            final ConnectionType connectionType, final String statSourceName) {
        this.domain = domain;
        // Timestamps that Utils.startOfDayMillis maps to the same value produce equal keys.
        this.timestamp = Utils.startOfDayMillis(timestamp);

        this.connectionType = connectionType;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public String getDomain() {
        return domain;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // An exact class match means a subclass instance never compares equal.
        if (obj.getClass() != StatConnectionKey.class) {
            return false;
        }

        final StatConnectionKey statAggregateKey = (StatConnectionKey) obj;
        final EqualsBuilder equalsBuilder = new EqualsBuilder();
        equalsBuilder.append(this.domain, statAggregateKey.domain);
        equalsBuilder.append(this.timestamp, statAggregateKey.timestamp);
        equalsBuilder.append(this.connectionType, statAggregateKey.connectionType);
        return equalsBuilder.isEquals();
    }

    @Override
    public int hashCode() {
        // Computed once and stored in hashCache. It uses the same three fields, in the same order,
        // as equals.
        if (this.hashCache == null) {
            final HashCodeBuilder hashCodeBuilder = new HashCodeBuilder(17, 37);
            hashCodeBuilder.append(this.domain);
            hashCodeBuilder.append(this.timestamp);
            hashCodeBuilder.append(this.connectionType);
            this.hashCache = hashCodeBuilder.toHashCode();
        }
        return this.hashCache;
    }
}
