package app.core.lang.builder;

import java.util.Arrays;

/**
 * Compares fields pair by pair; isEquals stays true only while every pair appended is equal.
 */
public class EqualsBuilder {

    public boolean isEquals = true;

    public EqualsBuilder appendEquals(Object lhs, Object rhs) {
        if (isEquals && lhs != rhs) {
            isEquals = lhs != null && rhs != null && Arrays.deepEquals(new Object[] {lhs}, new Object[] {rhs});
        }
        return this;
    }

    public EqualsBuilder appendArrayEquals(Object[] lhs, Object[] rhs) {
        if (isEquals && lhs != rhs) {
            isEquals = Arrays.deepEquals(lhs, rhs);
        }
        return this;
    }
}
