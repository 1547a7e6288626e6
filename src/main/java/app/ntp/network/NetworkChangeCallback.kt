package app.ntp.network

import android.net.ConnectivityManager
import android.net.Network
import com.valsaro.asdkcommons.ntp.NetworkTime
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import f.g.b.network.NetworkMonitor

/**
 * NetworkChangeCallback:
 * - Captures the network time once a network becomes available.
 *
 * @param time NetworkTime instance whose time gets captured
 */
class NetworkChangeCallback(@JvmField val time: NetworkTime) : ConnectivityManager.NetworkCallback() {

    /**
     * When a network becomes available, schedules the time capture
     * while holding the NetworkTime lock, then unregisters this callback.
     *
     * @param network Current network available
     */
    override fun onAvailable(network: Network) {
        // Once the count is above zero, later onAvailable calls return at once.
        if (time.callbackCount > 0) {
            // previously network change callback already executed..
            return
        }
        AsdkLog.v("Network state change -> onAvailable")
        if (!NetworkMonitor.getInstance(AsdkContextProvider.getContext()).isNetworkAvailable()) {
            return
        }
        AsdkLog.v("network is available, try to captureTime")
        // The capture holds the monitor of time, so other code locking on the same instance cannot
        // run alongside it.
        synchronized(time) {
            AsdkLog.v("making the remote call when network change " + "-> captureTimeOnNetworkChange()")
            time.captureTimeOnNetworkChange()
        }
        AsdkLog.v("unregisterNetworkCallback")
        // Unregistering a callback that is not registered throws IllegalArgumentException, which
        // is ignored here so the count still goes up.
        try {
            NetworkMonitor.getInstance(AsdkContextProvider.getContext()).connectivityManager.unregisterNetworkCallback(this)
        } catch (e: IllegalArgumentException) {
            // Handle the exception to avoid crash..
        }
        // The count rises only after a capture attempt; an early return for no network leaves it
        // unchanged, so a later call can try again.
        time.callbackCount++

    }

}
