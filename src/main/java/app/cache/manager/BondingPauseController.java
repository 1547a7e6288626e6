/*
 * Holds the state that TeardownDelayTask uses for a delayed bonding teardown: the logger, the
 * session that performs the teardown, the reevaluator that decides whether to keep deferring, and
 * a pause flag guarded by lock. Its event handler does nothing.
 */
package app.cache.manager;

import org.slf4j.Logger;

import app.preferences.BooleanFlag;
import app.preferences.Transformer;

public class BondingPauseController extends app.cache.manager.ConnectionContext {
    public interface PauseState {
        public static class PauseResult {
            public final boolean deferred;

            public PauseResult(boolean deferred) {
                this.deferred = deferred;
            }
        }
    }

    public interface Host {
    }

    public final Logger logger;
    public final app.cache.manager.BondingPauseController.Host host;
    public final app.cache.manager.BondingPauseController.PauseState bondingSession;
    public final Transformer<Void, Boolean> reevaluator;
    /**
     * Guards paused. TeardownDelayTask reads the flag under this lock before tearing down.
     */
    public final java.lang.Object lock = new java.lang.Object();
    public boolean paused = false;
    /**
     * Cleared by TeardownDelayTask when it finishes.
     */
    public java.lang.Thread thread;

    public BondingPauseController(final Logger logger, final app.cache.manager.BondingPauseController.Host host, final app.cache.manager.BondingPauseController.PauseState bondingSession, final Transformer<Void, Boolean> reevaluator) {
        this.logger = logger;
        this.host = host;
        this.bondingSession = bondingSession;
        this.reevaluator = reevaluator;
    }

    @Override
    public void handleEvent(final BooleanFlag flag) {
    }
}
