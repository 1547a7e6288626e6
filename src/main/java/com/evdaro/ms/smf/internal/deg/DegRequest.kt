package com.evdaro.ms.smf.internal.deg

import logging.TreeLogger
import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.util.Base64
import com.evdaro.ms.smf.Preferences
import com.evdaro.ms.smf.app.Application
import com.evdaro.ms.smf.app.DegNotificationListener
import com.evdaro.ms.smf.internal.deg.EAP.EapAkaPacket
import com.evdaro.ms.smf.internal.http.HttpRequest
import com.evdaro.ms.smf.internal.http.HttpResponse
import com.evdaro.ms.smf.internal.util.Carrier
import com.evdaro.ms.smf.internal.util.bytesToHexString
import com.evdaro.ms.smf.internal.util.hmac
import com.evdaro.ms.smf.internal.util.logException
import org.json.JSONException
import org.json.JSONObject
import java.nio.ByteBuffer

/**
 *
 * Handles the request and response from DEG.
 *
 */
@Suppress("TooManyFunctions")
class DegRequest
/**
 * Instances are created only by requestConfiguration, which passes the cached hostname as the base
 * URL.
 */
private constructor(
    private val context: Context,
    private val url: String?
) {

    // Mutable state shared by one sendDegRequest loop. sendInternal fills in response, parser and
    // the retry fields, and the loop reads them to choose the next pass. The retry fields become
    // the next pass's parameters and headers.
    class RequestState {
        var url: String? = null
        var parameters: Bundle? = null
        var headers: HashMap<String, MutableList<String>>? = null
        var response: HttpResponse? = null
        var parser: DegXmlParser? = null
        var retry = false
        var retryParameters: Bundle? = null
        var retryHeaders: HashMap<String, MutableList<String>>? = null
    }

    private fun sendInternal(state: RequestState, subscriptionId: Int?) {
        val preferences = Preferences[context]
        val carrier = Carrier[context, subscriptionId]

        // Create an EAP packet Identity response
        val imsi = carrier.lteImsi
        if (imsi.isEmpty()) {
            TreeLogger.info("sendInternal(): Could not retrieve the IMSI")
            state.response = null
            state.parser = null
            return
        }

        // The MCC is the first three IMSI digits and the MNC is the next three. padStart adds one
        // leading '0' to a 15-digit IMSI.
        val mnc = imsi.substring(3, 6)
        val mcc = imsi.substring(0, 3)
        // Pad the IMSI to 16 characters with '0's
        val userName = "${imsi.padStart(16, '0')}@nai.epc.mnc$mnc.mcc$mcc" + ".3gppnetwork.org"

        val parameters = Bundle()
        // The caller's Bundle is copied, so adding the token or identity does not change
        // state.parameters.
        if (state.parameters?.isEmpty == false) {
            parameters.putAll(state.parameters)
        }

        if (!parameters.containsKey(EAP_RELAY_PACKET_KEY)) {
            var useEap = false
            val degToken = preferences.degToken
            val degTokenIssued = preferences.degTokenIssued
            val degTokenExpiresSeconds = preferences.getDegTokenExpires()
            val degTokenExpiresMilliseconds = degTokenExpiresSeconds * 1000
            // The token is issued in milliseconds and its expiry is in seconds. For example,
            // issued 1,000,000 with expires 3600 is valid until 4,600,000 ms.
            val valid = !degToken.isNullOrEmpty() && System.currentTimeMillis() < degTokenIssued + degTokenExpiresMilliseconds

            if (!valid) {
                useEap = true
                TreeLogger.debug("sendInternal(): Using EAP because token expired, issued=%s, expires=%s", degTokenIssued, degTokenExpiresMilliseconds)
            }

            if (useEap) {
                parameters.putString(IMSI_EAP_KEY, EAP.createIdentityRequest(userName))
            } else {
                // Since it is not `null` or `empty` we know that we should use it, yes we know
                // `degToken` is not `null` because otherwise we wouldn't be in this clause
                TreeLogger.debug("sendInternal(): Using token")
                parameters.putString(TOKEN_KEY, degToken)
            }
        }
        // A null URL returns before any request, leaving response null, so the caller gives up.
        val request = HttpRequest(context, state.url ?: return, subscriptionId)
        // Only the EAP relay answer is sent as a JSON POST body. The identity request and token
        // requests go as GET query parameters.
        if (parameters.containsKey(EAP_RELAY_PACKET_KEY)) { // POST
            request.method = "POST"
            request.addHeader("Content-Type", "application/json")
            val body = JSONObject().put(EAP_RELAY_PACKET_KEY, parameters[EAP_RELAY_PACKET_KEY])
            request.setBody(body.toString())
        } else { // GET
            request.method = "GET"
            request.addQueryParameters(parameters)
        }

        // Returning here also leaves response null, which ends the caller's loop with null.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (connectivityManager == null) {
            return
        }
        // Without capabilities on the active network (Q and above), or without a connected network
        // (older versions), the request is sent over the cellular network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val activeNetwork = connectivityManager.activeNetwork ?: return
            // No capabilities for the active network: send over the cellular network
            if (connectivityManager.getNetworkCapabilities(activeNetwork) == null) {
                request.useOta = true
            }
        } else {
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            if (activeNetworkInfo == null || !activeNetworkInfo.isConnected) {
                request.useOta = true
            }
        }
        state.headers?.let { request.addHeaders(it) }
        state.response = request.send()
        if (state.response == null) {
            TreeLogger.info("sendInternal(): Response was null")
            state.response = null
            state.parser = null
            return
        } else if (!state.response!!.isSuccessful) {
            TreeLogger.info("sendInternal(): HTTP error code: %s", state.response?.code)
            return
        }

        state.parser = DegXmlParser(context)
        if (!state.parser!!.parse(state.response?.body)) {
            TreeLogger.info("sendInternal(): Response was unable to be parsed")
        }
        // Runs even when parsing failed, so a token in the body is still stored.
        setTokenIfExists(state.parser!!)

        // A body without an EAP challenge is the final answer. The response and parser stay set,
        // and retry stays false.
        val eapAkaChallenge = parseEapAkaChallenge(state.response?.body) ?: return

        val eapChallenge = Base64.decode(eapAkaChallenge, Base64.NO_WRAP)

        // This is the challenge that the USIM will need without the preceeding hex id
        TreeLogger.debug("sendInternal(): Challenge found: %s", eapChallenge.bytesToHexString())
        val eapPacket = EapAkaPacket.parse(eapChallenge)
        if (eapPacket == null) {
            TreeLogger.info("sendInternal(): Unable to properly parse challenge")
            state.response = null
            state.parser = null
            return
        }

        val usimChallenge = try {
            createUsimChallenge(eapPacket, true)
        } catch (t: Exception) {
            TreeLogger.error(t, "sendInternal(): Required: %s Failed to obtain challenges", "1174")
            logException(TAG, t, "1174")
            null
        }

        if (usimChallenge.isNullOrEmpty()) {
            TreeLogger.info("sendInternal(): DEG sent an empty challenge")
            state.response = null
            state.parser = null
            return
        }

        TreeLogger.debug("sendInternal(): USIM Challenge: %s", usimChallenge)

        var usimChallengeResponse = carrier.getUsimChallengeResponse(usimChallenge)

        // An empty USIM answer is retried once with the same challenge hex-encoded. If that also
        // fails, createEapAkaChallengeResponse returns null and the request is abandoned.
        if (usimChallengeResponse.isNullOrEmpty()) {
            TreeLogger.debug("sendInternal(): Base64-encoding might have failed, trying hex encoding")

            // Try making the request again with hex
            val usimChallengeHex = createUsimChallenge(eapPacket, false)

            TreeLogger.debug("sendInternal(): USIM Challenge: %s", usimChallengeHex)

            usimChallengeResponse = carrier.getUsimChallengeResponse(usimChallengeHex)
        }

        val eapAkaChallengeResponse = try {
            createEapAkaChallengeResponse(userName, eapPacket, usimChallengeResponse)
        } catch (t: Exception) {
            TreeLogger.error(t, "sendDegRequestInternal(): Required: %s Problem creating EAP-AKA response", "1175")
            logException(TAG, t, "1175")
            null
        }

        if (eapAkaChallengeResponse.isNullOrEmpty()) {
            TreeLogger.info("sendDegRequestInternal(): No EAP-AKA Challenge was able to be created")
            state.response = null
            state.parser = null
            return
        }

        TreeLogger.debug("sendDegRequestInternal(): Challenge response: %s", eapAkaChallengeResponse)

        // Setting retry makes sendDegRequest resend at once with the relay packet added. The
        // presence of that key turns the next request into a POST and skips the token or identity
        // step.
        state.retry = true
        state.retryParameters = Bundle()
        if (state.parameters?.isEmpty == false) {
            state.retryParameters?.putAll(state.parameters)
        }
        state.retryParameters?.putString(EAP_RELAY_PACKET_KEY, eapAkaChallengeResponse)

        // The cookie from the challenge response is sent back on the second request, so the server
        // can tie the answer to its challenge.
        val cookie = state.response?.getHeaderValue("Set-Cookie")
        TreeLogger.debug("sendInternal(): cookie=%s", cookie.toString())
        state.retryHeaders = HashMap()
        if (cookie != null) {
            state.retryHeaders?.set("Cookie", mutableListOf(cookie))
        }

        // Now we can attempt to do the request again and hope to get a 200
    }

    private fun sendDegRequest(
        parameters: Bundle?,
        subscriptionId: Int?
    ): DegXmlParser? {
        val state = RequestState()
        state.url = url
        state.parameters = parameters

        var retries = 0

        // Each 511, 409 or EAP round trip counts as a retry. The loop stops once retries exceeds
        // maxRetries, so at most six requests are sent.
        do {
            sendInternal(state, subscriptionId)
            if (state.response == null) {
                TreeLogger.info("sendDegRequest(): Response came back empty")
                return null
            }

            if (state.retry) {
                // Use those parameters from before to do a secondary request (only if using eap-relay-packet)
                state.parameters = state.retryParameters
                state.headers = state.retryHeaders
                // Now we can clear all the fields

                state.response = null
                state.parser = null
                state.retryParameters = null
                state.retryHeaders = null
                state.retry = false

                retries++
                continue
            } else if (state.response?.code == 511) {
                TreeLogger.info("sendDegRequest(): Token has expired, let's reattempt with EAP-AKA")
                // The token didn't work, so let's clear out the preference and reattempt with EAP-AKA
                val preferences = Preferences[context]
                preferences.degToken = ""
                preferences.setDegTokenExpiresAndIssued("", "")

                // Now we can clear all this stuff out
                state.retry = false
                state.retryParameters = null
                state.retryHeaders = null
                state.response = null
                state.parser = null

                retries++
                continue
            } else if (state.response?.code == 409) {
                TreeLogger.info("sendDegRequest(): Friendly device name taken, clearing it")
                // Dropping EAP_ID from the parameters makes the next request go without it.
                state.parameters?.remove(EAP_ID_KEY)

                state.retry = false
                state.retryParameters = null
                state.retryHeaders = null
                state.response = null
                state.parser = null

                retries++
                continue
            }

            break
        } while (retries <= maxRetries)

        if (retries > maxRetries) {
            TreeLogger.info("sendDegRequest(): Max retries reached!")
        }

        // Reached after a break or after running out of retries. Only a successful final response
        // returns its parser.
        if (!(state.response?.isSuccessful ?: false) || state.response == null) {
            TreeLogger.info("sendDegRequest(): http response came back bad: %s", state.response?.code)
            return null
        }
        return state.parser
    }

    // A token is stored only when both the token and its validity are present. The issued time is
    // now, in milliseconds, and the validity is kept in seconds.
    private fun setTokenIfExists(parser: DegXmlParser) {
        val token = parser.getCharacteristicParm("TOKEN", null, "token")
        val validitySeconds = parser.getCharacteristicParm("TOKEN", null, "validity")
        if (!token.isNullOrEmpty() && !validitySeconds.isNullOrEmpty()) {
            TreeLogger.debug("setTokenIfExists(): Setting the new DEG token, valid for: %s", validitySeconds)
            val preferences = Preferences[context]
            preferences.degToken = token
            preferences.setDegTokenExpiresAndIssued(System.currentTimeMillis().toString(), validitySeconds)
        }
    }

    companion object {
        private val TAG = "SMF_" + "DegRequest"
        private const val maxRetries: Int = 5

        private const val EAP_RELAY_PACKET_KEY = "eap-relay-packet"
        private const val EAP_ID_KEY = "EAP_ID"
        private const val IMSI_EAP_KEY = "IMSI_EAP"
        private const val TERMINAL_ID_KEY = "terminal_id"
        private const val TERMINAL_MODEL_KEY = "terminal_model"
        private const val TERMINAL_SW_VERSION_KEY = "terminal_sw_version"
        private const val TOKEN_KEY = "token"
        private const val VERS_KEY = "vers"
        private const val PROVISIONING_VERSION_KEY = "provisioning_version"
        private const val APP_ID_KEY = "AppID"
        private const val ENTITLEMENT_VERSION_KEY = "entitlement_version"
        private const val TERMINAL_VENDOR_KEY = "terminal_vendor"

        private const val DEFAULT_VALIDITY_SECONDS = 82_800L // 23 hours

        /**
         * Requests the configuration of a service from DEG.
         * If there is an existing valid configuration already cached, then it is returned
         * instead of requesting a new one.
         *
         * @param name The name of the service.
         * @param force will always get new config data from DEG.
         * @return [DegXmlParser] of the response, a return value of `null` means there was an error.
         */
        @SuppressLint("WrongConstant")
        fun requestConfiguration(
            context: Context,
            name: String,
            force: Boolean,
            subscriptionId: Int?
        ): DegXmlParser? {
            if (name.isEmpty()) {
                TreeLogger.debug("requestConfiguration(): Service name was empty")
                return null
            }

            val preferences = Preferences[context]
            val carrier = Carrier[context, subscriptionId]

            val parser = DegXmlParser(context)

            val imsi = carrier.lteImsi
            val mdn = carrier.cdmaMdn

            var vers: String? = null
            // Previously stored response for this service
            val existingResponse = preferences.getDegServiceResponse(name)
            if (existingResponse.isEmpty()) {
                TreeLogger.debug("requestConfiguration(): No existing service response to pull from")
            } else if (!force) {
                // In the case a response exists we have to verify that the IMSI and MDN match up or not
                val previousImsi = preferences.degImsi
                val previousMdn = preferences.degMdn
                TreeLogger.debug(
                    "requestConfiguration(): Comparing previous_imsi=%s, current_imsi=%s and previous_mdn=%s, current_mdn=%s",
                    previousImsi, imsi, previousMdn, mdn
                )
                // A cached response is reused only if both IMSI and MDN are non-empty and
                // unchanged since it was stored, and it still parses.
                if (imsi.isNotEmpty() && imsi == previousImsi && mdn.isNotEmpty() && mdn == previousMdn && parser.parse(existingResponse)) {
                    val topLevelAppsId = parser.getCharacteristicParm("APPLICATION", name, APP_ID_KEY)
                    // The cached XML must belong to the requested service, checked through its
                    // AppID.
                    if (topLevelAppsId == name) {
                        TreeLogger.debug("requestConfiguration(): Checking existing configuration")
                        val validitySeconds = parser.getCharacteristicParm("VERS", null, "validity")
                        vers = parser.getCharacteristicParm("VERS", null, "version")

                        try {
                            // Fall back to the default validity when none is given
                            val timeout = if (!validitySeconds.isNullOrEmpty()) validitySeconds.toLong() else DEFAULT_VALIDITY_SECONDS
                            val issuedTimeMilliseconds = preferences.getDegServiceResponseIssued(name)
                            val timeoutMilliseconds = timeout * 1000
                            if (System.currentTimeMillis() < issuedTimeMilliseconds + timeoutMilliseconds) {
                                TreeLogger.debug("requestConfiguration(): Using an existing service config because it is still valid")
                                return parser
                            }
                        } catch (t: NumberFormatException) {
                            TreeLogger.error(t, "requestConfiguration(): Required: %s Existing data needs to be refreshed", "1173")
                            logException(TAG, t, "1173")
                        }
                    } else {
                        TreeLogger.info("requestConfiguration(): Found an existing configuration but it was a mismatch for service name: %s", topLevelAppsId)
                    }
                }
            }

            val userName: String

            val lteImsi = carrier.lteImsi
            if (lteImsi.length < 6) {
                TreeLogger.info("requestConfiguration(): Could not retrieve the IMSI")
                return null
            }
            val mnc = lteImsi.substring(3, 6)
            val mcc = lteImsi.substring(0, 3)
            // Pad the IMSI to 16 characters with '0's
            val phoneNumber = "${lteImsi.padStart(16, '0')}@nai.epc.mnc$mnc.mcc$mcc" + ".3gppnetwork.org"
            userName = phoneNumber

            val deviceId = if (carrier.imei.isNotEmpty()) carrier.imei else carrier.meid
            if (userName.isEmpty() || deviceId.isEmpty()) {
                TreeLogger.info("requestConfiguration(): Failed to retrieve device ID or sip username")
                return null
            }

            if (!carrier.isSubscriptionPresent()) {
                TreeLogger.debug("requestConfiguration(): Device is not active, no need to check for configuration just yet")
                return null
            }

            val parameters = Bundle()
            parameters.putString(EAP_ID_KEY, userName)
            parameters.putString(TERMINAL_ID_KEY, deviceId)
            parameters.putString(PROVISIONING_VERSION_KEY, "5.0")
            parameters.putString(APP_ID_KEY, "VoWiFi")
            parameters.putString(ENTITLEMENT_VERSION_KEY, "6.0")
            // "0" is sent when there is no usable cached version, including when force is set or
            // the cache is empty.
            parameters.putString(VERS_KEY, if (vers.isNullOrEmpty()) "0" else vers)

            // The same 10-character cap is applied to both the model and the OS release.
            val maxModelLength = 10
            var model = Build.MODEL
            if (model.length > maxModelLength) {
                model = model.substring(0, maxModelLength)
            }
            parameters.putString(TERMINAL_MODEL_KEY, model)

            var version = Build.VERSION.RELEASE
            if (version.length > maxModelLength) {
                version = version.substring(0, maxModelLength)
            }
            parameters.putString(TERMINAL_SW_VERSION_KEY, version)

            parameters.putString(TERMINAL_VENDOR_KEY, Build.MANUFACTURER)

            val url = preferences.degScHostname

            val request = DegRequest(context, url)
            val degParser = request.sendDegRequest(parameters, subscriptionId) ?: return null

            // At this point everything is good and we just need to store the returned XML
            preferences.degImsi = imsi
            preferences.degMdn = mdn
            preferences.setDegServiceResponse(name, degParser.getOriginalXml())
            // Notifying the listener is optional. Without an Application or a registered provider,
            // the parser is still returned and the data stays stored.
            val application = context.applicationContext as? Application ?: return degParser
            val degNotificationListener = application.getSystemService(
                "smf_deg_provider"
            ) as DegNotificationListener? ?: return degParser

            // An unreadable or missing validity falls back to 23 hours here, as on the cache path.
            val validitySeconds = try {
                val versValiditySeconds = degParser.getCharacteristicParm("VERS", null, "validity")
                if (!versValiditySeconds.isNullOrEmpty()) versValiditySeconds.toLong() else DEFAULT_VALIDITY_SECONDS
            } catch (ex: NumberFormatException) { DEFAULT_VALIDITY_SECONDS }
            degNotificationListener.onNewConfiguration(name, preferences.getDegServiceResponseIssued(name), validitySeconds)

            return degParser
        }

        /**
         * Parses the EAP-AKA Challenge that we received from the EAP Packet exchange and returns the
         * challenge (RAND and AUTN) for the USIM.
         * @param eapPacket The EAP-AKA Challenge received from EAP packet exchange with DEG
         * @param base64Encoded Whether the result is Base64 encoded instead of hex encoded
         * @return The USIM challenge, Base64 or hex encoded
         */
        private fun createUsimChallenge(eapPacket: EapAkaPacket, base64Encoded: Boolean): String? {
            TreeLogger.debug("createUsimChallenge(): Parsed EAP packet = %s", eapPacket)
            // Only an EAP request of type 23 (EAP-AKA) with subtype 1 (AKA-Challenge) produces a
            // USIM challenge. Anything else returns null, and sendInternal then treats it as an
            // empty challenge.
            if (eapPacket.isRequest && eapPacket.isType(23)) {
                if (!eapPacket.isSubtype(1)) {
                    TreeLogger.info("createUsimChallenge(): Subtype was not AKA-Challenge")
                    return null
                }

                val attributes = eapPacket.attributes
                // Attributes are looked up by type: 1 is AT_RAND and 2 is AT_AUTN. A missing
                // attribute aborts with null.
                val attRand = attributes[1]
                if (attRand == null) {
                    TreeLogger.info("createUsimChallenge(): AT_RAND not present")
                    return null
                }
                // The first two bytes of the attribute data are left out, and the copy runs up to
                // dataLen.
                val rand = attRand.data.copyOfRange(2, attRand.dataLen)
                TreeLogger.debug("createUsimChallenge(): AT_RAND = %s", rand.bytesToHexString())

                val attAutn = attributes[2]
                if (attAutn == null) {
                    TreeLogger.info("createUsimChallenge(): AT_AUTN not present")
                    return null
                }
                val autn = attAutn.data.copyOfRange(2, attAutn.dataLen)
                TreeLogger.debug("createUsimChallenge(): AT_AUTN = %s", autn.bytesToHexString())

                // RAND + AUTN + 2 bytes for the lengths
                val byteBuffer = ByteBuffer.allocate(rand.size + autn.size + 2)
                    .put(rand.size.toByte())
                    .put(rand)
                    .put(autn.size.toByte())
                    .put(autn)
                return if (base64Encoded) Base64.encodeToString(byteBuffer.array(), Base64.NO_WRAP) else byteBuffer.array().bytesToHexString()
            } else {
                TreeLogger.info("createUsimChallenge(): Code or type were not set correctly")
                return null
            }
        }

        /**
         * Parses the body of the EAP-Relay challenge and returns the base64 encoded bytes of the EAP
         * packet encoded in the response.
         * @param responseBody This is expected to be a JSON string with the key "eap-relay-packet".
         * @return base64 encoded EAP-AKA packet
         */
        private fun parseEapAkaChallenge(responseBody: String?): String? {
            // Returns null for an empty body, for non-JSON, or for JSON without the relay packet
            // key. Any of these means no further EAP round.
            if (responseBody.isNullOrEmpty()) {
                return null
            }

            return try {
                // Retrieve the EAP packet challenge with ids and lengths included
                val challengeJson = JSONObject(responseBody)
                val challenge = challengeJson.optString(EAP_RELAY_PACKET_KEY)
                if (challenge.isEmpty()) {
                    TreeLogger.info("parseEapAkaChallenge(): Challenge was not present in response")
                    return null
                }

                TreeLogger.debug("parseEapAkaChallenge(): challenge = %s", challenge)
                challenge
            } catch (jsonException: JSONException) {
                null
            }
        }

        /**
         * Create an EAP-AKA challenge response for the EAP-Relay
         * @param userName The IMSI identity
         * @param challenge The parsed EAP-AKA challenge request
         * @param usimChallengeResponseB64 Base64 encoded response retrieved from USIM using USIM challenge
         * @return base64 encoded response to be sent back to DEG
         */
        private fun createEapAkaChallengeResponse(
            userName: String,
            challenge: EapAkaPacket,
            usimChallengeResponseB64: String?
        ): String? {
            if (userName.isEmpty() || usimChallengeResponseB64.isNullOrEmpty()) {
                TreeLogger.info("createEapAkaChallengeResponse(): IMSI identity or usim challenge response was empty")
                return null
            }

            // The decoded answer must be non-empty before its first byte is read as the tag.
            val usimChallengeResponse = Base64.decode(usimChallengeResponseB64, Base64.NO_WRAP)
            if (usimChallengeResponse == null || usimChallengeResponse.isEmpty()) {
                TreeLogger.info("createEapAkaChallengeResponse(): Decoded usim challenge response had issues")
                return null
            }

            TreeLogger.debug(
                "createEapAkaChallengeResponse(): Decoded USIM challenge response of %s bytes",
                usimChallengeResponse.size
            )

            // The USIM response's first byte selects the branch. The shown comments give 0xDB as a
            // successful authentication and 0xDC as a resynchronisation or failure. Any other tag
            // gets a generic failure packet.
            if (usimChallengeResponse[0] == 0xDB.toByte()) {
                // Compute MAC with (`userName` + `usimChallengeResponse`) and host key
                // The `usimChallengeResponse` is DB + resLen + resLen bytes 0x00-0xFF

                // Do a small validation check
                if (usimChallengeResponse.size < 2) {
                    TreeLogger.info("createEapAkaChallengeResponse(): Something was wrong with length of usim challenge response when attempting to find res length")
                    return null
                }

                // The second byte holds the RES length. The check below keeps copyOfRange within
                // the array.
                var resLen = usimChallengeResponse[1].toInt()
                TreeLogger.debug("createEapAkaChallengeResponse(): RES length: %s", resLen)

                // At least 2 + resLen bytes are needed. For example, resLen 8 needs 10 bytes.
                if (usimChallengeResponse.size < resLen + 2) {
                    TreeLogger.info("createEapAkaChallengeResponse(): Something was wrong with length of usim challenge response when attempting to find res")
                    return null
                }

                val res = usimChallengeResponse.copyOfRange(2, resLen + 2)

                val paddingNeeded = res.size % 4
                val resPadded = if (paddingNeeded > 0) {
                    TreeLogger.debug("createEapAkaChallengeResponse(): Attempting to pad with padding of: %s", paddingNeeded)
                    val paddedSize = res.size + paddingNeeded
                    val buffer = ByteArray(paddedSize)
                    res.copyInto(buffer)
                    for (i in res.size until paddedSize) {
                        buffer[i] = 0
                    }
                    resLen += paddingNeeded
                    buffer
                } else res

                TreeLogger.debug("createEapAkaChallengeResponse(): RES after padding (if necessary): %s", resPadded.bytesToHexString())

                // K_aut is the key of the HMAC-SHA1 computed over the entire EAP packet
                // This is used to check the integrity of EAP
                val kAut = EAP.generateKAutKey(userName, usimChallengeResponse)
                if (kAut == null) {
                    TreeLogger.info("createEapAkaChallengeResponse(): MAC key came back empty")
                    return null
                }
                TreeLogger.debug("createEapAkaChallengeResponse(): MAC key calculated")

                // Calculate the length manually: EAP-AKA header (8), AT_RES header (4), RES and AT_MAC (20)
                val eapAkaChallengeResponseLen = resLen + 4 + 28
                val eapAkaChallengeResponseIntermediateBuffer = ByteBuffer.allocate(eapAkaChallengeResponseLen)
                    .put(2) // Code: Response = 2
                    .put(challenge.eapHeader.identifier.toByte()) // ID: Taken from challenge request
                    .putShort(eapAkaChallengeResponseLen.toShort()) // Length: the entire packet
                    .put(0x17) // Type: EAP-AKA
                    .put(1) // Subtype: AKA-Challenge
                    .putShort(0x0000) // Reserved

                // For an 8-byte RES, the attribute length is (8 + 4) / 4 = 3 units and the bit
                // length is 8 * 8 = 64.
                eapAkaChallengeResponseIntermediateBuffer
                    .put(3) // Type: AT_RES = 3
                    .put(((resPadded.size + 4) / 4).toByte()) // Length: in 4-byte units
                    .putShort(((resPadded.size - paddingNeeded) * 8).toShort()) // RES Length: Length in bits
                    .put(resPadded) // This must be padded out or result in errors

                // The MAC is computed over the whole packet with the AT_MAC value zeroed. This
                // first buffer exists only to feed the HMAC.
                val mac = ByteArray(16)
                // Fill the mac with zeroes
                mac.fill(0x0)

                eapAkaChallengeResponseIntermediateBuffer
                    .put(11) // Type: AT_MAC = 11
                    .put(5) // Length: 5 * 4 bytes (type, length, 2 reserved bytes, 16 bytes mac)
                    .putShort(0x0000) // 2 reserved bytes
                    .put(mac) // This is fill with 16 bytes of zeroes

                TreeLogger.debug(
                    "createEapAkaChallengeResponse(): Payload going in for HMAC SHA1: %s",
                    eapAkaChallengeResponseIntermediateBuffer.array().bytesToHexString()
                )

                // HMAC-SHA1 yields 20 bytes, but the AT_MAC value field holds 16, so the result is
                // cut to its first 16 bytes.
                val finalMac = hmac("HmacSHA1", kAut, eapAkaChallengeResponseIntermediateBuffer.array())
                TreeLogger.debug("createEapAkaChallengeResponse(): MAC: %s", finalMac.bytesToHexString())

                val truncatedMac = finalMac.copyOfRange(0, 16)
                TreeLogger.debug("createEapAkaChallengeResponse(): Truncated MAC: %s", truncatedMac.bytesToHexString())

                // Add the now properly computed mac to the response
                val eapAkaChallengeResponseBuffer = ByteBuffer.allocate(eapAkaChallengeResponseLen)
                    .put(2) // Code: Response = 2
                    .put(challenge.eapHeader.identifier.toByte()) // ID: Taken from challenge request
                    .putShort(eapAkaChallengeResponseLen.toShort()) // Length: the entire packet
                    .put(0x17) // Type: EAP-AKA
                    .put(1) // Subtype: AKA-Challenge
                    .putShort(0x0000) // Reserved

                eapAkaChallengeResponseBuffer
                    .put(3) // Type: AT_RES = 3
                    .put(((resPadded.size + 4) / 4).toByte()) // Length: in 4-byte units
                    .putShort(((resPadded.size - paddingNeeded) * 8).toShort()) // RES Length: Length in bits
                    .put(resPadded) // This must be padded out or result in errors

                eapAkaChallengeResponseBuffer
                    .put(11) // Type: AT_MAC = 11
                    .put(5) // Length: 5 * 4 bytes (type, length, 2 reserved bytes, 16 bytes mac)
                    .putShort(0x0000) // 2 reserved bytes
                    .put(truncatedMac) // Truncated but properly computed MAC

                TreeLogger.debug("createEapAkaChallengeResponse(): EAP packet we're responding with: %s", EapAkaPacket.parse(eapAkaChallengeResponseBuffer.array()))

                // Set it back to Base64 to send over the air
                return Base64.encodeToString(eapAkaChallengeResponseBuffer.array(), Base64.NO_WRAP)
            } else if (usimChallengeResponse[0] == 0xDC.toByte()) { // resynch or fail
                // The `usimChallengeResponse` is DC + AUTSLen + AUTSLen bytes 0x00-0xFF
                if (usimChallengeResponse.size < 2) {
                    TreeLogger.info("createEapAkaChallengeResponse(): AT_AUTS could not be parsed on sync failure because couldn't read AUTS length")
                    return null
                }

                // Same layout as the 0xDB branch: a tag byte, a length byte, then AUTS.
                val autsLen = usimChallengeResponse[1].toInt()

                if (usimChallengeResponse.size < autsLen + 2) {
                    TreeLogger.info("createEapAkaChallengeResponse(): AT_AUTS could not be parsed on sync failure because couldn't read AUTS")
                    return null
                }

                val auts = usimChallengeResponse.copyOfRange(2, autsLen + 2)
                // The packet size is 2 + AUTS size + 8. For example, a 14-byte AUTS gives 24
                // bytes.
                val eapChallengeResponseLen = 2 + auts.size + 8
                val eapChallengeResponse = ByteBuffer.allocate(eapChallengeResponseLen)
                    .put(2)
                    .put(challenge.eapHeader.identifier.toByte())
                    .putShort(eapChallengeResponseLen.toShort())
                    .put(0x17) // Type EAP-AKA
                    .put(4) // Subtype: AKA-Synchronization-Failure
                    .putShort(0)
                    .put(4) // Type: AT_AUTS
                    .put(4) // Attribute size (set in 4-byte increments)
                    .put(auts) // Actual AUTS
                    .array()

                return Base64.encodeToString(eapChallengeResponse, Base64.NO_WRAP)
            } else {
                TreeLogger.info("createEapAkaChallengeResponse(): Didn't recognize the tag, so sending back an error")
                val failedEapResponseBuffer = ByteBuffer.allocate(12)
                    .put(2) // Code: Response = 2
                    .put(challenge.eapHeader.identifier.toByte()) // ID: Taken from the parsed packet
                    .putShort(11) // Length
                    .put(23) // Type: EAP-AKA = 23
                    .put(14) // Subtype: 14
                    .putShort(0) // Reserved

                failedEapResponseBuffer
                    .put(22) // Attribute type: 22
                    .put(1) // Length of this particular attribute = 1 * 4 = 4 bytes total
                    .putShort(0) // No indications of success or failure only indicate general failure
                    .array()

                return Base64.encodeToString(failedEapResponseBuffer.array(), Base64.NO_WRAP)
            }
        }
    }
}
