/*
 * Records which IP families a network supports and which are currently active, and compares two
 * such records. Support is fixed at construction, while the active flags can change later through
 * the setters.
 */
package app.dns;

import app.util.text.TextBuilders;

public class SupportedAddressFamilies {
    public final boolean ipv4Supported;
    public final boolean ipv6Supported;
    public boolean ipv4Active;
    public boolean ipv6Active;

    public SupportedAddressFamilies(boolean ipv4Supported, boolean ipv6Supported, boolean ipv4Active, boolean ipv6Active) {
        this.ipv4Supported = ipv4Supported;
        this.ipv6Supported = ipv6Supported;
        this.ipv4Active = ipv4Active;
        this.ipv6Active = ipv6Active;
    }

    public boolean isBetterThan(SupportedAddressFamilies other) {
        // True when this side has an active, supported family that the other side does not support
        // at all. For example, IPv4 supported and active here against IPv4 unsupported there gives
        // true; if both sides support IPv4 and neither supports IPv6, the result is false whatever
        // the other side's active flags are.
        return (ipv4Supported && ipv4Active && !other.ipv4Supported)
                || (ipv6Supported && ipv6Active && !other.ipv6Supported);
    }
    public void setIpv4Active(boolean ipv4Active) {
        this.ipv4Active = ipv4Active;
    }
    public void setIpv6Active(boolean ipv6Active) {
        this.ipv6Active = ipv6Active;
    }
    public boolean getIpv4Active() {
        return this.ipv4Active;
    }
    public boolean getIpv6Active() {
        return this.ipv6Active;
    }


    @Override
    public String toString() {
        // Only the supported flags are printed, not the active ones.
        return TextBuilders.newStringBuilder("SupportedAddressFamilies: ipv4=")
                .append(ipv4Supported)
                .append(" ipv6=")
                .append(ipv6Supported)
                .toString();
    }
}
