/*
 * Supplies a TelecomManager on each invocation, using the application context and the subscription
 * id impl holds at that moment.
 */
package com.evdaro.ms.smf.subscriber

import android.content.Context
import com.evdaro.ms.smf.telecom.TelecomManager

internal class TelecomManagerProvider(private val context: Context, private val impl: SubscriberManagerImpl) : () -> TelecomManager {
    override operator fun invoke() = TelecomManager.get(context.applicationContext, impl.subscriptionId)
}
