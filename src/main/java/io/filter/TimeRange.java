/*
 * Mutable pair of longs with no checks, so rangeStart may exceed rangeEnd.
 */
package io.filter;

public class TimeRange {
    public long rangeStart;
    public long rangeEnd;
}
