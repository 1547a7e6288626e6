/*
 * Mutable holder of four Long millisecond times for a phase: start, end, reminder and install; the
 * constructor overwrites the zero defaults, null included.
 */
package app.preferences;

public class PhaseTimes {
    public Long startMillis = 0l;
    public Long endMillis = 0l;
    public Long reminderMillis = 0l;
    public Long installMillis = 0l;

    public PhaseTimes(Long startTime, Long endTime, Long reminderTime, Long installTime) {
        super();
        this.startMillis = startTime;
        this.endMillis = endTime;
        this.reminderMillis = reminderTime;
        this.installMillis = installTime;
    }
}
