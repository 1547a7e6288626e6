package app.di.vpn;

import app.preferences.Transformer;

/**
 * Runs the safe-DNS setup function again after a failed attempt.
 */
public class SafeDnsRetryTask implements Runnable {
    public final Transformer<Void, Boolean> makeSafeDnsReadyFn;

    public SafeDnsRetryTask(Transformer<Void, Boolean> makeSafeDnsReadyFn) {
        this.makeSafeDnsReadyFn = makeSafeDnsReadyFn;
    }

    @Override
    public void run() {
        makeSafeDnsReadyFn.func(null);
    }
}
