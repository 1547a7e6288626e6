package com.valsaro.asdkcommons.ntp

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider

/**
 * The state of the device's network, read through the SDK's context.
 */
object NetworkUtils {
    /**
     * True when the active network is Wi-Fi.
     */
    @JvmStatic
    fun isWifiConnected(): Boolean {
        val cm = AsdkContextProvider.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }
}
