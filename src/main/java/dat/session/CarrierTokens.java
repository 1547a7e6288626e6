/*
 * A value class with no fields. equals accepts any CarrierTokens instance, hashCode is constant to
 * match, and toString always prints carrierTokenInfo as null.
 */
package dat.session;

import kotlin.jvm.internal.Intrinsics;

/**
 * Holds no state; all instances compare equal.
 */
public final class CarrierTokens {

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof CarrierTokens)) {
            return false;
        }
            if (!Intrinsics.areEqual((Object) null, (Object) null)) {
                return false;
            }

            return true;
    }

    @Override
    public int hashCode() {
        // A constant hash keeps equal instances consistent with equals, which treats every
        // instance as equal.
        return 0;
    }

    @Override
    public String toString() {
        return (new StringBuilder(256)).append("CarrierTokens(carrierTokenInfo=").append((Object) null).append(")").toString();
    }
}
