/*
 * Captures seven connection properties of a SessionStats snapshot as final fields, so that two
 * sessions can be compared by value and used as hash keys. equals and hashCode read the same seven
 * fields; a field added to one must be added to the other, or equal signatures could hash
 * differently.
 */
package agent.console;

import com.velledex.agent.messaging.model.ConnectionType;

import app.core.lang.builder.EqualsBuilder;
import app.core.lang.builder.HashCodeBuilder;
import usage.stats.SessionStats;

/**
 * Session properties compared by the equals and hashcode methods. Add attributes
 * as necessary and follow the pattern in the equals and hashcode methods to widen this.
 */
public class StatSignature
{

    // -------------------------------------------------------------------------

    public final ConnectionType connectionType;

    public final String networkName;

    public final boolean roaming;

    public final String carrier;

    public final ConnectionType previousConnectionType;

    public final int signalStrength;

    public final int signalQuality;

    // -------------------------------------------------------------------------

    public StatSignature(SessionStats params)
    {
        // Values are taken once at construction, so later reassignments of the SessionStats fields
        // do not alter this signature.
        connectionType = params.connectionType;
        this.networkName = params.networkName;
        this.roaming = params.roaming;
        this.carrier = params.carrier;
        this.previousConnectionType = params.previousConnectionType;
        this.signalStrength = params.signalStrength;
        this.signalQuality = params.signalQuality;
    }

    // -------------------------------------------------------------------------

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }

        if (obj == this)
        {
            return true;
        }

        // This is an exact class match, so a subclass instance is never equal to a StatSignature,
        // even with identical fields.
        if (obj.getClass() != StatSignature.class)
        {
            return false;
        }

        final StatSignature rhs = (StatSignature) obj;

        // Each pair is folded into the builder in turn, and the result is read from isEquals after
        // all seven have been appended.
        final EqualsBuilder eb = new EqualsBuilder();

        eb.appendEquals(connectionType, rhs.connectionType);
        eb.appendEquals(networkName, rhs.networkName);
        eb.appendEquals(roaming, rhs.roaming);
        eb.appendEquals(carrier, rhs.carrier);
        eb.appendEquals(previousConnectionType, rhs.previousConnectionType);
        eb.appendEquals(signalStrength, rhs.signalStrength);
        eb.appendEquals(signalQuality, rhs.signalQuality);

        return eb.isEquals;
    } // equals method

    // -------------------------------------------------------------------------

    public int hashCode()
    {
        // Appends exactly the fields that equals compares, so equal signatures produce equal
        // totals.
        final HashCodeBuilder hcb = new HashCodeBuilder(17, 37);

        hcb.append(connectionType);
        hcb.append(networkName);
        hcb.append(roaming);
        hcb.append(carrier);
        hcb.append(previousConnectionType);
        hcb.append(signalStrength);
        hcb.append(signalQuality);

        return hcb.total;
    } // hashCode method

} // StatSignature class
