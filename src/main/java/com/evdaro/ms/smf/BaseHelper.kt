package com.evdaro.ms.smf

import android.content.Context

/**
 * This abstract class is responsible facilitating the exchange of data between any helper class and the API service implementation.
 * Helper classes derive from this class and use its connector to send messages to the service.
 */
abstract class BaseHelper internal constructor(context: Context) {
    /**
     * The connector used by instances of this class to send messages to the API Service.
     */
    internal val mConnector: ServiceConnector = ServiceConnector.get(context.applicationContext)
}
