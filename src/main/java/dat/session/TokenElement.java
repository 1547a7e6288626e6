/*
 * Immutable pair of non-null name and value strings with value-based equality: two elements are
 * equal when both name and value match, the hash combines both fields, and toString prints both.
 */
package dat.session;

import app.util.text.TextBuilders;
import kotlin.jvm.internal.Intrinsics;

public final class TokenElement {

    public final String name;
    public final String value;

    public TokenElement(String name, String value) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(value, "value");
        this.name = name;
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TokenElement)) {
            return false;
        }
        TokenElement other = (TokenElement) obj;
        if (!Intrinsics.areEqual(this.name, other.name)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.value, other.value)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        String str = this.name;
        int hashCode2 = str != null ? str.hashCode() : 0;
        String str2 = this.value;
        int hashCode3 = str2 != null ? str2.hashCode() : 0;
        // Combines as 31*hash(name)+hash(value), so name "a" (hash 97) and value "b" (hash 98)
        // give 97*31+98 = 3105.
        return (hashCode2 * 31) + hashCode3;
    }

    @Override
    public String toString() {
        return TextBuilders.concatFiveStrings("TokenElement(name=", this.name, ", value=", this.value, ")");
    }
}
