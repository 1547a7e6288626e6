package app.network.captiveprobe;

import app.preferences.Transformer;

/**
 * Runs the wrapped function with a null argument
 */
public class CallbackRunner implements Runnable {
    /**
     * Raw type so any transformer can be wrapped, as long as it accepts a null argument.
     */
    public final Transformer callback;

    public CallbackRunner(Transformer callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // The return value of the transformer is discarded.
        callback.func(null);
    }
}
