package com.evdaro.ms.smf.subscriber

/**
 * Contains information about the account/subscription.
 *
 * @property subscriptionId The subscription id of the account.
 * @property subscriptionDuration Duration of the subscription.
 */
class SubscriptionInfo(
        val subscriptionId: String,
        val subscriptionDuration: Int
)
