package app.core.lang.builder;

import java.util.Arrays;

/**
 * Builds a hash code from the fields appended, each one as total = total * multiplier + hash.
 */
public class HashCodeBuilder {

    public final int multiplier;
    public int total;

    public HashCodeBuilder(int initial, int multiplier) {
        this.total = initial;
        this.multiplier = multiplier;
    }

    public HashCodeBuilder appendInt(int value) {
        total = total * multiplier + value;
        return this;
    }

    public HashCodeBuilder append(int value) {
        return appendInt(value);
    }

    public HashCodeBuilder append(Object value) {
        return appendObject(value);
    }

    public HashCodeBuilder appendObject(Object value) {
        if (value instanceof Object[]) {
            return appendArray((Object[]) value);
        }
        if (value instanceof byte[]) {
            return appendData((byte[]) value);
        }
        return appendInt(value == null ? 0 : value.hashCode());
    }

    public HashCodeBuilder appendData(byte[] data) {
        return appendInt(data == null ? 0 : Arrays.hashCode(data));
    }

    public HashCodeBuilder appendArray(Object[] values) {
        if (values == null) {
            return appendInt(0);
        }
        for (Object value : values) {
            appendObject(value);
        }
        return this;
    }
}
