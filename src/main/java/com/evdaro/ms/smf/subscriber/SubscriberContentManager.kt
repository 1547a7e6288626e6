/*
 * Declares four subscriber content operations: price quote, purchase, refund and subscription
 * cancellation. Each comes in two forms. One takes an OAuthToken the caller already holds and may
 * also throw RecoverableAuthException. The other takes client credentials and does not declare
 * that exception. The companion hands out instances built by SubscriberContentManagerImpl,
 * optionally tied to a subscription id.
 */
package com.evdaro.ms.smf.subscriber

import android.content.Context
import com.evdaro.ms.smf.exceptions.GenericErrorException
import com.evdaro.ms.smf.exceptions.MissingParameterException
import com.evdaro.ms.smf.exceptions.RecoverableAuthException
import com.evdaro.ms.smf.exceptions.UnrecoverableAuthException
import com.evdaro.ms.smf.oauth.OAuthToken

interface SubscriberContentManager {

    /**
     * In the token form, RecoverableAuthException reaches the caller. In
     * SubscriberContentManagerImpl, the credential overload catches it instead, refreshes the
     * token once and retries.
     */
    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class)
    fun getPriceQuote(token: OAuthToken, mso: String, productId: String, retrievalToken: String?): PriceQuote?

    @Throws(UnrecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class)
    fun getPriceQuote(clientId: String, clientSecret: String, mso: String, productId: String, retrievalToken: String?): PriceQuote?

    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class)
    fun purchase(token: OAuthToken, mso: String, info: PurchaseRequest): PurchaseInfo?

    @Throws(UnrecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class)
    fun purchase(clientId: String, clientSecret: String, mso: String, info: PurchaseRequest): PurchaseInfo?

    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class)
    fun refund(token: OAuthToken, mso: String, productId: String, refundCode: String, refundDesc: String): RefundInfo?

    @Throws(UnrecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class)
    fun refund(clientId: String, clientSecret: String, mso: String, productId: String, refundCode: String, refundDesc: String): RefundInfo?

    @Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class)
    fun cancelSubscription(token: OAuthToken, mso: String, productId: String): String?

    @Throws(UnrecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class)
    fun cancelSubscription(clientId: String, clientSecret: String, mso: String, productId: String): String?

    companion object {
        const val CONTENT_TYPE_STREAMABLE = "STREAMABLE"

        // Passes null as the subscription id, so requests carry no smf_subscription_id and only
        // need client API level 2 or higher.
        fun get(context: Context): SubscriberContentManager? {
            return SubscriberContentManagerImpl[context, null]
        }

        // A non-null subscriptionId makes every request throw GenericErrorException unless the
        // client API level is at least 18.
        fun get(context: Context, subscriptionId: Int?): SubscriberContentManager? {
            return SubscriberContentManagerImpl[context, subscriptionId]
        }
    }
}
