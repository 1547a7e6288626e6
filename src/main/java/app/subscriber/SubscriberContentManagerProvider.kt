/*
 * Returns the SubscriberContentManager that SubscriberContentManager.get supplies for the given
 * Context.
 */
package app.subscriber

import android.content.Context
import com.evdaro.ms.smf.subscriber.SubscriberContentManager

fun getSubscriberContentManager(context: Context) =
    SubscriberContentManager.get(context)
