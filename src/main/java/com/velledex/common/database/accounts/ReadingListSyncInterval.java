package com.velledex.common.database.accounts;

import java.util.concurrent.TimeUnit;

//Interval values
public enum ReadingListSyncInterval {
    HOURLY(TimeUnit.HOURS, 1),
    DAILY(TimeUnit.DAYS, 1),
    WEEKLY(TimeUnit.DAYS, 7);
    private TimeUnit factorUnit;
    private int factor;

    ReadingListSyncInterval(TimeUnit factorUnit, int factor) {
        this.factorUnit = factorUnit;
        this.factor = factor;
    }

    /**
     * Convert the given number of intervals to the given unit.
     *
     * @param unit the unit to convert to
     * @param duration the number of intervals
     * @return the converted duration
     */
    public long convert(TimeUnit unit, long duration) {
        // The product factor * duration is computed in long, so WEEKLY with 3 intervals to hours
        // is 3 * 7 = 21 days, giving 504; conversion to a coarser unit truncates.
        return unit.convert(this.factor * duration, this.factorUnit);
    }
}
