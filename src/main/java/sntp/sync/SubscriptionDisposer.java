/*
 * Disposes the NetworkTime's active subscription, if there is one, and clears the reference; the
 * argument is ignored, and a repeat call finds null and does nothing.
 */
package sntp.sync;

import com.valsaro.commonssdk.ntp.NetworkTime;

import io.reactivex.functions.Consumer;

public class SubscriptionDisposer implements Consumer {
    public final NetworkTime networkTime;

    public SubscriptionDisposer(final NetworkTime networkTime) {
        this.networkTime = networkTime;
    }

    @Override
    public void accept(final Object ignore) throws Exception {
        if (networkTime.disposable != null && !networkTime.disposable.isDisposed()) {
            networkTime.disposable.dispose();
        }
        networkTime.disposable = null;
    }
}
