/*
 * Side-effect consumer that logs when no network is available for the NetworkTime's context; it
 * ignores its argument and only logs, leaving the stream untouched.
 */
package sntp.sync;

import f.g.b.network.NetworkMonitor;

import com.valsaro.commonssdk.ntp.NetworkTime;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import io.reactivex.functions.Consumer;

public class NetworkCheckConsumer implements Consumer {

    public final NetworkTime networkTime;

    public NetworkCheckConsumer(final NetworkTime networkTime) {
        this.networkTime = networkTime;
    }

    @Override
    public void accept(final Object timeInfo) throws Exception {
        if (!NetworkMonitor.getInstance(networkTime.context).isNetworkAvailable()) {
            AsdkLog.v("fetchNetworkTime: NO NETWORK");
        }
    }
}
