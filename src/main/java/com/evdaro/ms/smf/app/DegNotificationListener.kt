package com.evdaro.ms.smf.app

/**
 * Told when a DEG (device entitlement gateway) exchange asks the user to act.
 */
interface DegNotificationListener {
    /**
     * A new configuration for a DEG service was stored.
     *
     * @param name the service name
     * @param issued when the configuration was stored, in milliseconds
     * @param validitySeconds how long it stays valid
     */
    fun onNewConfiguration(name: String, issued: Long, validitySeconds: Long)
}
