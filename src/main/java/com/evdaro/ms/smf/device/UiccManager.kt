package com.evdaro.ms.smf.device

import android.content.Context

interface UiccManager {

    /**
     *  Will start polling UICC card for payloads if necessary and allowed.
     *
     *  @return `true` if successful, `false` otherwise. Will return `false` if [Context] is null.
     *  @throws SecurityException if not invoked from SMF client
     */
    @Throws(SecurityException::class)
    fun startPollingForPayload(): Boolean

    /**
     * Returns `true` if the device supports SIM OTA.
     *
     * @return `true` if device supports SIM OTA. `false` otherwise.
     * @throws SecurityException if not invoked from SMF client
     */
    fun isSimOtaSupported(): Boolean


    companion object {

        /**
         * Same as calling get with a null subscriptionId.
         */
        fun get(context: Context): UiccManager {
            return UiccManagerImpl.get(context, null)
        }

        /**
         * Both overloads go through UiccManagerImpl.get.
         */
        fun get(context: Context, subscriptionId: Int?): UiccManager {
            return UiccManagerImpl.get(context, subscriptionId)
        }
    }
}
