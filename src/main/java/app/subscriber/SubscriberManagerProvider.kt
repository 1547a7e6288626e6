/*
 * Returns the SubscriberManager that SubscriberManager.get supplies for the given Context.
 */
package app.subscriber

import android.content.Context
import com.evdaro.ms.smf.subscriber.SubscriberManager

fun getSubscriberManager(context: Context) =
    SubscriberManager.get(context)
