package app.preferences;

/**
 * Clock backed by the system wall time.
 */
public class SystemClock2 implements Clock {

    @Override
    public long now() {
        return System.currentTimeMillis();
    }
}
