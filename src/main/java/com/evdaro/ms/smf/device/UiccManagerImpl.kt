/*
 * Gives UiccManager callers a SIM OTA support check and UICC payload polling, and hands both to a
 * Carrier built for the given subscription. Each public call first resolves the application
 * context from a weak reference and returns false if it has been cleared. It then throws
 * SecurityException unless the app's package name equals the framework client package reported by
 * PackageUtils.
 */
package com.evdaro.ms.smf.device

import android.content.Context
import com.evdaro.ms.smf.internal.util.Carrier
import com.evdaro.ms.smf.internal.util.PackageUtils
import java.lang.ref.WeakReference

internal class UiccManagerImpl private constructor(context: Context, subscriptionId: Int?) : UiccManager {

    private val carrier: Carrier = Carrier.get(context.applicationContext, subscriptionId)

    /**
     * Held weakly so this object does not keep the context alive; both calls return false once it
     * is gone.
     */
    private var contextRef: WeakReference<Context>? = null

    init {
        contextRef = WeakReference(context.applicationContext)
    }

    @Throws(SecurityException::class)
    override fun startPollingForPayload(): Boolean {
        val context: Context? = contextRef?.get()

        if (context == null) {
            return false
        }

        // Only allow the SMF client
        val pm = PackageUtils.getFrameworkClientPackage(context)
        // A null or empty client package also throws, so the check never passes when no client
        // package is reported.
        if (pm.isNullOrEmpty() || pm != context.packageName) {
            throw SecurityException("Must be SMF client")
        }
        return carrier.startUiccPolling()
    }

    override fun isSimOtaSupported(): Boolean {
        val context: Context? = contextRef?.get()

        if (context == null) {
            return false
        }

        // Only allow the SMF client
        val pm = PackageUtils.getFrameworkClientPackage(context)
        if (pm.isNullOrEmpty() || pm != context.packageName) {
            throw SecurityException("Must be SMF client")
        }
        return carrier.isSimOtaSupported()
    }

    companion object {

        fun get(context: Context, subscriptionId: Int?): UiccManagerImpl {
            return instance ?: synchronized(this) {
                instance ?: UiccManagerImpl(context, subscriptionId).also {
                    instance?.contextRef = WeakReference(context)
                }
            }
        }

        @Volatile
        private var instance: UiccManagerImpl? = null
    }
}
