/*
 * Holds a per-instance lock object and an initialized flag, both volatile so updates are visible
 * across threads.
 */
package app.lifecycle;

import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

public class StateHolder {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(StateHolder.class.getSimpleName());

    public volatile Object lock;
    public volatile boolean initialized = false;

    public StateHolder() {
        lock = new Object();
    }
}
