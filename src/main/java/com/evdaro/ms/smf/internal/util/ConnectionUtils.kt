package com.evdaro.ms.smf.internal.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.ProxyInfo

/**
 * The proxy the system applies to the default network, or null when there is none.
 */
fun getProxy(context: Context): ProxyInfo? =
    (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)?.defaultProxy
