/*
 * Describes a network connection by its type, a subtype string and a security label, and decides
 * whether it counts as secure. Both constructors reject a null type or security value and store a
 * null subtype as an empty string, so the fields read later are non-null except the mutable
 * detail. Equality and hashing use the same four fields, detail included, while the text form
 * leaves detail out.
 */
package app.preferences;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.WifiSecuritySubType;
import com.velledex.utilities.WifiSecurityType;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import java.util.Objects;

public class ConnectionInfo {

    public final ConnectionType connectionType;
    public final String subType;
    public final String securityType;
    public String detail;

    /**
     * The enum's string form is stored, so an instance built here equals one built from the same
     * text through the String constructor.
     */
    public ConnectionInfo(ConnectionType connectionType, String subType, WifiSecuritySubType securitySubType) {
        Objects.requireNonNull(connectionType, "ConnectionType cannot be null.");
        subType = subType == null ? "" : subType;
        Objects.requireNonNull(securitySubType, "WifiSecuritySubType cannot be null.");

        this.connectionType = connectionType;
        this.subType = subType;
        this.securityType = securitySubType.toString();
    }

    public ConnectionInfo(ConnectionType connectionType, String subType, String securityType) {
        Objects.requireNonNull(connectionType, "ConnectionType cannot be null.");
        subType = subType == null ? "" : subType;
        Objects.requireNonNull(securityType, "SecurityType cannot be null.");

        this.connectionType = connectionType;
        this.subType = subType;
        this.securityType = securityType;
    }

    /**
     * A connection of type NONE with empty subtype; isSecure returns true for it.
     */
    public ConnectionInfo() {
        this.connectionType = ConnectionType.NONE;
        this.subType = "";
        this.securityType = WifiSecuritySubType.NOT_APPLICABLE.toString();
    }

    /**
     * Only a WIFI connection whose subType text equals NON_SECURED's string is insecure;
     * securityType is not consulted, so WIFI with subtype "" is secure.
     */
    public boolean isSecure() {
        // Anything other than WiFi flagged as non-secured is considered secure.

        boolean isSecure = true;
        if (connectionType == ConnectionType.WIFI) {
            String subType;
            subType = this.subType == null ? "" : this.subType;
            if (subType.equals(WifiSecurityType.NON_SECURED.toString())) {
                isSecure = false;}
        }

        return isSecure;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o)
            return true;

        // Exact class comparison, so an instance of a subclass never equals a plain
        // ConnectionInfo.
        if (o == null || ConnectionInfo.class != o.getClass())
            return false;

        final ConnectionInfo that = (ConnectionInfo) o;

        EqualsBuilder equalsBuilder = new EqualsBuilder();
        equalsBuilder.append(connectionType, that.connectionType);
        equalsBuilder.append(subType, that.subType);
        equalsBuilder.append(securityType, that.securityType);
        // detail is mutable yet part of equals and hashCode; changing it after the object is
        // stored in a hash set or map key leaves it unfindable there.
        equalsBuilder.append(detail, that.detail);
        return equalsBuilder.isEquals();
    }

    @Override
    public int hashCode() {

        HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
        hashCodeBuilder.append(connectionType);
        hashCodeBuilder.append(subType);
        hashCodeBuilder.append(securityType);
        hashCodeBuilder.append(detail);
        return hashCodeBuilder.toHashCode();
    }

    @Override
    public String toString() {
        // detail is omitted from the text form.
        return new StringBuilder("ConnectionTypeInfo: connectionType=").append(connectionType).append(" subType=").append(subType).append(" isSecure=").append(isSecure()).append(" securityType=").append(securityType).toString();
    }
}
