/*
 * Holds repeat-response byte and count totals for one acctUid.
 */
package usage.stats;

import app.util.text.TextBuilders;

public class RepeatResponseStats {

    public int acctUid = 0;


    public long repeatResponseTotalBytes = 0L, repeatResponseTotalCount = 0L;

    public RepeatResponseStats() {

    }

    /**
     * Identity is acctUid alone, so two objects with the same acctUid are equal whatever their
     * totals; the super call keeps an object equal to itself.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof RepeatResponseStats && ((RepeatResponseStats)o).acctUid == acctUid || super.equals(o);
    }

    /**
     * Uses acctUid as the hash, which stays consistent with equals.
     */
    @Override
    public int hashCode() {
        return acctUid;
    }

    @Override
    public String toString() {

        return TextBuilders.newStringBuilder("acctUid=")
                .append(acctUid)
                .append(", repeatResponseTotalBytes=")
                .append(repeatResponseTotalBytes)
                .append(", repeatResponseTotalCount=")
                .append(repeatResponseTotalCount)
                .toString();

    }
}
