/*
 * Type tags that PreferenceValue checks before returning one of its typed fields.
 */
package com.velledex.utilities;

public enum PreferenceType {
    Boolean,
    Int,
    Long,
    Float,
    String,
    StringSet;
}
