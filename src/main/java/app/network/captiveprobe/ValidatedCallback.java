package app.network.captiveprobe;

import app.preferences.Callback;

/**
 * Called when the origin answers 304 to a revalidation. ConditionalCacheRequest itself swaps in
 * the stored copy; the handler only records it.
 */
public class ValidatedCallback implements Callback<Void> {
    public final PassThroughHandler handler;

    public ValidatedCallback(PassThroughHandler handler) {
        this.handler = handler;
    }

    @Override
    public void callback(Void passedValue) {
        handler.logger.debug("Cached response validated (304): {}", handler);
    }
}
