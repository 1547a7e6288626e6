/*
 * Declares the carrier billing operations (purchase, refund and eligibility check). Each comes in
 * two forms: one takes client credentials and the implementation fetches a token itself, the other
 * takes an OAuth token the caller already holds. The companion's get functions return the
 * implementation, optionally bound to a subscription id.
 */
package com.evdaro.ms.smf.subscriber

import android.content.Context
import com.evdaro.ms.smf.exceptions.GenericErrorException
import com.evdaro.ms.smf.exceptions.MissingParameterException
import com.evdaro.ms.smf.exceptions.RecoverableAuthException
import com.evdaro.ms.smf.exceptions.UnrecoverableAuthException
import com.evdaro.ms.smf.oauth.OAuthToken

interface CarrierBillingManager {
	/**
	 * Unlike the token overloads, the credential overloads do not declare
	 * RecoverableAuthException, because the implementation handles it internally and returns null
	 * instead.
	 */
	@Throws(UnrecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class)
	fun purchase(
		clientId: String,
		clientSecret: String,
		request: CarrierPurchaseRequest
	): CarrierPurchaseInfo?

	@Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class)
	fun purchase(token: OAuthToken, request: CarrierPurchaseRequest): CarrierPurchaseInfo?
	@Throws(UnrecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class)
	fun refund(
		clientId: String,
		clientSecret: String,
		request: CarrierRefundRequest
	): CarrierRefundInfo?

	@Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class)
	fun refund(token: OAuthToken, request: CarrierRefundRequest): CarrierRefundInfo?
	@Throws(UnrecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class)
	fun verifyEligibility(
		clientId: String,
		clientSecret: String,
		request: EligibilityRequest
	): EligibilityInfo?

	@Throws(UnrecoverableAuthException::class, RecoverableAuthException::class, MissingParameterException::class, GenericErrorException::class)
	fun verifyEligibility(token: OAuthToken, request: EligibilityRequest): EligibilityInfo?

	companion object {

		// Passing null binds no subscription id, so no smf_subscription_id entry is ever sent.
		fun get(context: Context): CarrierBillingManager = CarrierBillingManagerImpl.get(context, null)

		// A non-null subscriptionId makes every billing call throw GenericErrorException when the
		// client API level is below 18.
		fun get(
				context: Context ,
				subscriptionId : Int?
		): CarrierBillingManager = CarrierBillingManagerImpl.get(context , subscriptionId)
	}
}
