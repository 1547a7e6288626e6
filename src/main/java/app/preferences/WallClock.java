/*
 * Implements Clock with system wall-clock time in epoch milliseconds.
 */
package app.preferences;

public class WallClock implements Clock {

    @Override
    public long now() {
        return System.currentTimeMillis();
    }
}
