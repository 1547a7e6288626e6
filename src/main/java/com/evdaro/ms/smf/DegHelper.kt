package com.evdaro.ms.smf

import android.content.Context
import android.os.Bundle
import com.evdaro.ms.smf.oauth.OAuthToken
import org.json.JSONException
import org.json.JSONObject
import logging.TreeLogger

/**
 * This helper class is responsible facilitating the exchange of data between the DegManager and the API service implementation.
 */
@Suppress("unused", "MemberVisibilityCanBePrivate")
class DegHelper private constructor(c: Context) : BaseHelper(c.applicationContext) {

    /**
     * Helper class for DEG service.
     *
     * @param data data to use in getting message bundle.
     * @param oToken token to make request.
     * @return return message data from service.
     */
    private fun sendDegMessage(oToken: OAuthToken?, transaction: Int, data: Bundle?): JSONObject? {
        // Obtain a message for the DEG message category.
        val message = mConnector.obtainMessage(2)

        // Create a bundle to use for the message.
        val messageData = Bundle()
        // Every message carries the transaction id so the service can tell which DEG request it
        // is; keys from the caller's bundle are added afterwards.
        messageData.putInt("smf_transaction_id", transaction)

        // Check if we got a token to provide to the service to use in it's request.
        if (oToken != null) {
            messageData.putString("smf_oauth_token", oToken.toJsonString())
        }

        // Check if we got any additional data to tag onto the bundle.
        if (data != null && !data.isEmpty) {
            // putAll runs last, so a caller's bundle that uses the same keys overwrites the
            // transaction id and the token.
            messageData.putAll(data)
        }

        // Save the bundle to the message to be sent.
        message.data = messageData

        // Send the message to the service and get what it has to react to the request.
        return mConnector.send(message)
    }

    /**
     * Gets the service configuration for the given service.
     *
     * @param oToken       Token needed from manager to make request.
     * @param serviceName  Used to determine the service we need to get.
     * @param force        Indicates if we need to go to the network or if we can just use the on board cache.
     * @param subscription Subscription ID to use in the case where multiple OAuth Tokens are used (i.e. multiple subscriptions on the same device are used).
     * @return JSON with service configuration.
     */
    fun getServiceConfiguration(oToken: OAuthToken?, serviceName: String, force: Boolean, subscription: Int? = null): JSONObject? {
        // Create a data Bundle to use for the message.
        val data = Bundle()
        data.putString(EXTRA_SERVICE_NAME, serviceName)
        data.putBoolean(EXTRA_FORCE, force)

        // The subscription key is only added when one is given, so single-subscription callers
        // send no subscription id.
        if (subscription != null) {
            data.putInt("smf_subscription_id", subscription)
        }

        return sendDegMessage(oToken, TRANSACTION_QUERY_SERVICE_CONFIGURATION, data)
    }

    /**
     * Gets the Wi-Fi calling entitlement from the VoWiFi service configuration.
     *
     * @param oToken       OAuth Token needed to make request.
     * @param force        Indicates if we need to go to the network or if we can just use the on board cache.
     * @param subscription Subscription ID to use in the case where multiple OAuth Tokens are used (i.e. multiple subscriptions on the same device are used).
     * @return Returns the entitlement status code of the call.
     */
    fun getWifiCallingEntitlement(oToken: OAuthToken?, force: Boolean, subscription: Int? = null): Int {
        // Result codes: 0 entitled with address and terms accepted, 1 entitled but address or
        // terms pending, 2 not entitled, -1 and -2 mapped from service errors 6 and 5, -3 no
        // response, unparsable response or any other error.
        val response = getServiceConfiguration(oToken, SERVICE_CONFIGURATION_VOWIFI, force, subscription)

        return when {
            // Check if we didn't get a response from our request...
            response == null -> -3

            // If we got an error response then map the first error code...
            SmfContract.Responses.ErrorResponse.isErrorResponse(response) -> when (SmfContract.Responses.ErrorResponse.fromJsonObject(response)?.errors?.firstOrNull()?.code) {
                // Only the first error in the response decides the result; any later errors are
                // ignored.
                5 -> -2
                6 -> -1
                10 -> 2
                // Generic error response.
                else -> -3
            }

            // Everything should be a good.
            else -> try {
                // Pull out the configuration JSON object.
                val configuration = response.getJSONObject(SERVICE_CONFIGURATION_VOWIFI)

                // Parse out the required status values.
                val status = configuration.getInt("EntitlementStatus")
                // A missing key throws JSONException, so a partial VoWiFi object gives -3 instead
                // of a partial status.
                val addrStatus = configuration.getInt("AddrStatus")
                val tcStatus = configuration.getInt("TC_Status")

                // Dump the status values we got to the log.
                TreeLogger.debug("getWifiCallingEntitlement(): status=%s, addrStatus=%s, tcStatus=%s", status, addrStatus, tcStatus)

                // Check what the service gave us for an entitlement status.
                if (status == 0) {
                    // Entitled, the address and terms status decide the result.
                    if (addrStatus == 1 && tcStatus == 1) {
                        // Both flags must equal 1; for example addrStatus=1 with tcStatus=0 gives
                        // 1.
                        0
                    } else {
                        1
                    }
                } else {
                    // Any other status means not entitled.
                    2
                }
            } catch (e: JSONException) {
                TreeLogger.error(e, "Failed to get vowifi status")
                -3
            }
        }
    }

    /**
     * Double-checked locking on the volatile INSTANCE field creates at most one helper per
     * process; the context from the first call is the one used by the connector.
     */
    companion object {
        /**
         * Extra element for the message to the service (DEG GET SERVICE CONFIGURATION transaction). Transporting the service name
         * to query the service configuration for. Key associated with value is "service_name".
         */
        const val EXTRA_SERVICE_NAME = "service_name"

        /**
         * Extra element for the message to the service (DEG GET SERVICE CONFIGURATION transaction). Transporting whether or not the
         * request should be forcibly sent to the server not taking cache configuration into account. Key associated with value is "force".
         */
        const val EXTRA_FORCE = "force"

        /**
         * Transaction used to query a service's configuration. Key associated with value is 1.
         */
        const val TRANSACTION_QUERY_SERVICE_CONFIGURATION = 1

        /**
         * Transaction used to query the autentication to the network. Key associated with value is 2.
         */
        const val TRANSACTION_QUERY_NETWORK_AUTHENTICATION = 2

        /**
         * Service configuration field representing the vowifi (voice over wi-fi) configuration. Key associated with value is "VoWiFi".
         */
        const val SERVICE_CONFIGURATION_VOWIFI = "VoWiFi"

        /**
         * Singleton instance used by the class.
         */
        @Volatile
        private var INSTANCE: DegHelper? = null

        /**
         * Provides an instance of the DegHelper.
         *
         * @param context Context to use by the service's connector.
         * @return Instance of the DegHelper.
         */
        fun get(context: Context): DegHelper {
            return INSTANCE ?: synchronized(this) {
                return INSTANCE ?: DegHelper(context).also { INSTANCE = it }
            }
        }
    }
}
